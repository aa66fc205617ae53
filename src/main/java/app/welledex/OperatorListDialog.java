/*
 * Shows the operator list as an AlertDialog whose host activity must implement
 * LiveOperatorListener. onCreateDialog inflates the view, lays out the container and asks
 * ClientPeer for the list. setOperators later installs the adapter for the returned vector.
 * Picking an operator sends an invitation for that operator's nick, notifies the listener and
 * dismisses the dialog.
 */
package app.welledex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Vector;

import app.adapter.OperatorListAdapter;
import app.controller.AssistanceActions;
import app.controller.ClientPeer;
import net.calrinex.liveoperator.R;
import net.calrinex.liveoperator.viewer.LiveOperatorListener;
import net.calrinex.liveoperator.viewer.LvcCanvasActivity;

public class OperatorListDialog extends DialogFragment implements AdapterView.OnItemClickListener 
{
	private ListView listView = null;
	private Vector operators = null;
	private LiveOperatorListener listener;
	private View dialogView = null;
	private RelativeLayout listContainer = null;

	private void hideListContainer()
	{
		listContainer.setVisibility(View.GONE);		
	}

	/**
	 * With no operators, whether the vector is null or empty, the container is centred vertically
	 * and the no-operators text is shown. Otherwise the container is pinned to the parent's bottom
	 * and the text is hidden. Passing 0 as the rule subject clears the opposite rule, so switching
	 * cases never leaves both rules active. In both cases it is centred horizontally and made
	 * visible.
	 */
	private void updateLayout()
	{
		TextView txtNoOpr = (TextView)dialogView.findViewById(R.id.txtNoOprAvailable);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)listContainer.getLayoutParams();
		
		if ( operators == null || operators.size() <= 0 )
		{
			rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			txtNoOpr.setVisibility(View.VISIBLE);
		}
		else
		{
			rlp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			txtNoOpr.setVisibility(View.GONE);
		}

		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		listContainer.setLayoutParams(rlp);
		listContainer.setVisibility(View.VISIBLE);	
	}

	/**
	 * Hides the container and installs a new adapter. listener is cast to LvcCanvasActivity for
	 * the adapter, so the host must also be that class, or a ClassCastException follows.
	 * txtOperatorList is shown only for an empty vector.
	 */
	public void setOperators(Vector operators)
	{
		this.operators = operators;
		hideListContainer();
		// operators.size() is read just below, so a null vector throws here.
		listView.setAdapter(new OperatorListAdapter((LvcCanvasActivity)listener, operators));
		((TextView)dialogView.findViewById(R.id.txtOperatorList)).setVisibility(operators.size() == 0 ? View.VISIBLE : View.GONE);
	}
	
	public OperatorListDialog() {}
	
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	
    	try
    	{
    		listener = (LiveOperatorListener)activity;
    	}
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement LiveOperatorListener");
        }   
    }    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	dialogView = getActivity().getLayoutInflater().inflate(R.layout.operator_list, null);
        
    	// listView and listContainer are assigned here, so setOperators and updateLayout only work
    	// after the dialog has been created.
    	listView = (ListView)dialogView.findViewById(R.id.listOperators);		
    	listView.setOnItemClickListener(this);
    	
    	listContainer  = (RelativeLayout)dialogView.findViewById(R.id.listContainer);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.popupTextCallExpert);
        builder.setView(dialogView);
               
        AssistanceActions chatService = ClientPeer.getInstance();
        if ( chatService != null )
        {
        	// On first creation operators is still null, so the empty layout is shown until a list
        	// arrives. Both this layout step and the request are skipped when ClientPeer has no
        	// instance.
        	updateLayout();
        	chatService.requestOperatorList(true);
        }
        
        // Create the AlertDialog object and return it
        return builder.create();
    }
	
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// Each operator is a Hashtable whose "nick" entry is the invitation target. Without a
		// ClientPeer instance the tap does nothing and the dialog stays open.
		Hashtable operator = (Hashtable)operators.elementAt(position);
		
		AssistanceActions chatService = ClientPeer.getInstance();
        
        if ( chatService != null )
        {
        	chatService.inviteOperator("", (String)operator.get("nick"));
        	// The listener is notified before dismiss, while the dialog is still attached.
        	listener.onOperatorSelected();
        	dismiss();
        }
   	}	
}

/*
 * onCreateView inflates the operator_list layout. onActivityCreated finds the list and its
 * container, shows the empty layout and asks ClientPeer for operators. setOperators installs the
 * adapter once the operators arrive. Selecting an operator records it as chat partner. It then
 * passes the operator's nick, contact name, image URL and status from its Hashtable as extras.
 */
package app.welledex;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Vector;

import app.adapter.OperatorListAdapter;
import app.controller.AssistanceActions;
import app.controller.ClientPeer;
import net.calrinex.liveoperator.WelleDexActivity;
import net.calrinex.liveoperator.R;

/**
 * Full-screen list of operators; choosing one opens WelleDexActivity with the operator's
 * details as extras.
 */
public class OperatorListFragment extends BaseFragment implements AdapterView.OnItemClickListener 
{
	private AssistanceActions chatService = null;
	private ListView listView = null;
	private Vector operators = null;
	private View rootView = null;
	private RelativeLayout listContainer = null;

	/**
	 * Hidden by setOperators; only updateLayout makes the container visible again.
	 */
	private void hideListContainer()
	{
		listContainer.setVisibility(View.GONE);		
	}

	/**
	 * The CENTER_VERTICAL and ALIGN_PARENT_BOTTOM rules are toggled as a pair. Rule value 0
	 * removes a rule, so an empty list centres the container and a non-empty list docks it at the
	 * bottom. CENTER_HORIZONTAL is added in both cases.
	 */
	private void updateLayout()
	{
		TextView txtNoOpr = (TextView)rootView.findViewById(R.id.txtNoOprAvailable);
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
	 * Requires onActivityCreated to have assigned listView. An empty vector shows txtOperatorList,
	 * and a non-empty one hides it. A null vector throws on the size call.
	 */
	public void setOperators(Vector operators)
	{
		this.operators = operators;
		hideListContainer();
		listView.setAdapter(new OperatorListAdapter(getActivity(), operators));
		((TextView)rootView.findViewById(R.id.txtOperatorList)).setVisibility(operators.size() == 0 ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The list is looked up through getView() while the container comes from rootView, so both views
		// must exist when onActivityCreated runs.
		listView = (ListView)getView().findViewById(R.id.listOperators);		
    	listView.setOnItemClickListener(this);
    	
    	listContainer  = (RelativeLayout)rootView.findViewById(R.id.listContainer);
    	
		chatService = ClientPeer.getInstance();
        
        // Without a ClientPeer instance no list is requested and the container keeps the
        // visibility it was inflated with.
        if ( chatService != null )
        {
        	// operators is still null here, so this always selects the empty layout.
        	updateLayout();
        	chatService.requestOperatorList(true);
        }
		
		super.onActivityCreated(savedInstanceState);  
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	rootView = inflater.inflate(R.layout.operator_list, container, false);

		return rootView;
    }
	
	@SuppressWarnings("rawtypes")
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		Hashtable operator = (Hashtable)operators.elementAt(position);
        
		// chatService may be null if getInstance returned null in onActivityCreated, in which case this throws.
		chatService.setChatPartner((String)operator.get("nick"));

		Intent mIntent = new Intent(getActivity(), WelleDexActivity.class);
		// The Hashtable's "nick", "contactname", "imageurl" and "status" entries become the extras
		// ChatFragment reads back. The status stays a string and is parsed with Integer.parseInt
		// there.
		mIntent.putExtra("OperatorNick", (String)operator.get("nick"));
		mIntent.putExtra("OperatorContactName", (String)operator.get("contactname"));
		mIntent.putExtra("OperatorImageUrl", (String)operator.get("imageurl"));        	
		mIntent.putExtra("OperatorStatus", (String)operator.get("status"));        						
		startActivity(mIntent);
   	}	
}

/*
 * Lists the user's contacts. onActivityCreated wires the list view, asks ClientPeer for the
 * contact list and cancels notification 1000. The list is filled later, when setContacts is called
 * with the result. Tapping a contact makes it the chat partner and starts WelleDexActivity with
 * the contact's nick, contact name, image URL and status as extras.
 */
package app.welledex;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import app.adapter.ContactListAdapter;
import app.controller.AssistanceActions;
import app.controller.ClientPeer;
import net.calrinex.liveoperator.WelleDexActivity;
import net.calrinex.liveoperator.R;
import net.calrinex.liveoperator.peer.data.ChatMsg;

public class ContactListFragment extends BaseFragment implements AdapterView.OnItemClickListener 
{
	protected AssistanceActions chatService = null;
	private ListView listView = null;
	private Vector contacts = null;
	private View rootView = null;

	/**
	 * Needs onActivityCreated to have run first, because listView is assigned there. An empty
	 * vector shows the no-contacts text and a non-empty one hides it. The vector is kept so
	 * onItemClick can map a tapped position back to its entry.
	 */
	public void setContacts(Vector contacts)
	{
		this.contacts = contacts;	
		
		listView.setAdapter(new ContactListAdapter(getActivity(), contacts));
		((TextView)rootView.findViewById(R.id.txtNoContacts)).setVisibility(contacts.size() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		listView = (ListView)getView().findViewById(R.id.listContacts);		
    	listView.setOnItemClickListener(this);
    	
    	chatService = ClientPeer.getInstance();	        
        // The request is made without a null check on the ClientPeer instance; the reply is
        // expected to arrive later through setContacts.
        chatService.requestContactList();
		
		// Cancel the pending notification
		NotificationManager mNotificationManager = (NotificationManager)getActivity().getSystemService(Service.NOTIFICATION_SERVICE);  
		mNotificationManager.cancel(1000);
		
		super.onActivityCreated(savedInstanceState);  
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	rootView = inflater.inflate(R.layout.contact_list, container, false);

		return rootView;
    }
	
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// The position indexes the same vector that backs the adapter, and each element is cast to
		// ChatMsg.
		ChatMsg chatMsg = (ChatMsg)contacts.elementAt(position);
        
		// The partner is set before the activity starts, keyed by the contact's nick.
		chatService.setChatPartner(chatMsg.getNick());

		Intent mIntent = new Intent(getActivity(), WelleDexActivity.class);
		mIntent.putExtra("OperatorNick", chatMsg.getNick());
		mIntent.putExtra("OperatorContactName", chatMsg.getContactName());
		mIntent.putExtra("OperatorImageUrl", chatMsg.getOprImageUrl());        	
		mIntent.putExtra("OperatorStatus", chatMsg.getOprStatus());        						
		startActivity(mIntent);
   	}
}

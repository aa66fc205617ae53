/*
 * Full-screen chat with one operator. onCreateView inflates the chat layout. onActivityCreated
 * then reads the operator's nick, name, image URL and status from the launching activity's intent,
 * and the user's own name and nick from UserInterfaceSwitcher settings. History enters through
 * addMessages, incoming text through receiveMessage and typed text through the send button. Each
 * path ends in addMessage, which appends a row and tracks the last sender to fold repeated
 * headers. The status extra picks an icon, and notification 1000 is cancelled on entry.
 */
package app.welledex;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import app.controller.AssistanceActions;
import app.controller.ClientPeer;
import net.calrinex.liveoperator.ImageDownloader;
import net.calrinex.liveoperator.R;
import net.calrinex.liveoperator.UserInterfaceSwitcher;
import net.calrinex.liveoperator.peer.data.ChatMsg;

public class ChatFragment extends BaseFragment implements View.OnClickListener
{
	private String operatorNick = null;
	private String contactName = null;
	private String ownName = null;
	private String ownNick = null;
	/**
	 * Sender of the last appended row, compared by addMessage to decide whether the next row shows
	 * its header.
	 */
	private String lastSender = null;
	
	/**
	 * Assigned in onActivityCreated. sendMessage skips the network send while it is null.
	 */
	private AssistanceActions chatService = null;
	private ImageDownloader imageLoader = null;
	private View rootView = null;

	/**
	 * Appends one message row; the date label shows only when the day differs from today's.
	 */
	private void addMessage(String sender, Date date, String message)
	{
		LayoutInflater mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View chatMsg = mInflater.inflate(R.layout.chat_msg, null);
		
		((TextView)chatMsg.findViewById(R.id.txtSender)).setText(sender);
		
		// today and year are captured first because setTime then replaces the calendar's time with
		// the message date.
		Calendar cal = Calendar.getInstance();
		int today = cal.get(Calendar.DAY_OF_YEAR), year = cal.get(Calendar.YEAR);
	    cal.setTime(date);
	    if (cal.get(Calendar.DAY_OF_YEAR) != today || cal.get(Calendar.YEAR) != year)
	    	((TextView)chatMsg.findViewById(R.id.txtDate)).setVisibility(View.VISIBLE);
	    	
		((TextView)chatMsg.findViewById(R.id.txtTime)).setText(new SimpleDateFormat("HH:mm").format(date));

		// For rows from the contact, the contact, then self, only the first and third rows show a
		// header.
		if ( sender.equals(lastSender) )
			((RelativeLayout)chatMsg.findViewById(R.id.chatHeader)).setVisibility(View.GONE);

		chatMsg.setBackgroundColor(getResources().getColor(sender.equals(ownName) ? R.color.chat_msg_green : R.color.chat_msg_yellow));
		((TextView)chatMsg.findViewById(R.id.txtContent)).setText(message);

		LinearLayout chatArea = (LinearLayout)rootView.findViewById(R.id.chatMsgArea);
		chatArea.addView(chatMsg);
		
		final ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.chatScrollView);
		// The scroll is posted so it happens once the appended row is measured, keeping the newest
		// message in view.
		scrollView.post(new Runnable() {
	        @Override
	        public void run() {
	        	scrollView.fullScroll(View.FOCUS_DOWN);
	        }
		});
		
		lastSender = sender;
	}
	
	/**
	 * Filters only on the message nick. Messages whose nick is neither operatorNick nor ownNick
	 * are skipped. Own messages appear under ownName and the operator's messages under
	 * contactName.
	 */
	public void addMessages(Vector chatMsgs)
	{
		for (Iterator<ChatMsg> it = chatMsgs.iterator(); it.hasNext(); )
		{
			ChatMsg chatMsg = it.next();

			String source = chatMsg.getNick();
			if ( !source.equals(operatorNick) && !source.equals(ownNick) )
				continue;

			addMessage((source.equals(ownNick))?ownName:contactName, chatMsg.getDate(), chatMsg.getMsg());
		}		
	}
	
	/**
	 * Returns false and shows nothing when the nick is not this chat's operator. Otherwise it
	 * appends the text under contactName with the current time and returns true.
	 */
	public boolean receiveMessage(String nick, String message)
	{
		if ( !operatorNick.equals(nick) )
			return false;
		
		addMessage(contactName, new Date(), message);
		return true;
	}

	/**
	 * Empty text is ignored. Otherwise the text goes out through sendOperatorMessage when
	 * chatService exists. The field is cleared and the row is shown under ownName either way.
	 */
	public void sendMessage()
	{
		EditText editMessage = (EditText)rootView.findViewById(R.id.txtMessage);
		
		if ( editMessage == null )
			return;
		
		String msgText = editMessage.getText().toString();
		if ( msgText.equals("") )
			return;
		
		if ( chatService != null )
			chatService.sendOperatorMessage(operatorNick, msgText);

		editMessage.setText("");
		addMessage(ownName, new Date(), msgText);						
	}
	
	/**
	 * The view must already be inflated by onCreateView, since rootView is read here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        chatService = ClientPeer.getInstance();
        UserInterfaceSwitcher uiSwitcher = UserInterfaceSwitcher.getInstance();
        imageLoader = uiSwitcher.getImageCacheInstance();
        
		Intent intent = getActivity().getIntent();
		// These extra keys are the ones ContactListFragment and OperatorListFragment put when they
		// start WelleDexActivity.
		operatorNick = intent.getStringExtra("OperatorNick");
		contactName = intent.getStringExtra("OperatorContactName");
		
		ownName = uiSwitcher.getSetting("OperatorName");
		ownNick = uiSwitcher.getSetting("OperatorNick");
		
		ImageView oprImage = (ImageView)rootView.findViewById(R.id.oprImage);
		// Passes the image URL extra, the target ImageView and the contact01 drawable resource to
		// the shared image loader.
		imageLoader.load(intent.getStringExtra("OperatorImageUrl"), oprImage, R.drawable.contact01);

		((TextView)rootView.findViewById(R.id.txtContactName)).setText(contactName);
		((ImageButton)rootView.findViewById(R.id.btnSend)).setOnClickListener(this);
						
		ImageView oprStatus = (ImageView)rootView.findViewById(R.id.operatorStatus);
		try
		{
			// Status arrives as a string extra. Values 0, 2 and 5 pick the teal, red and orange
			// icons, and any other number leaves the layout's icon. A missing or non-numeric extra
			// makes parseInt throw NumberFormatException, which the empty catch swallows.
			int status = Integer.parseInt(intent.getStringExtra("OperatorStatus"));
			
			switch (status)
			{
				case 0	: oprStatus.setImageResource(R.drawable.teal_icon); break;
				case 2	: oprStatus.setImageResource(R.drawable.small_red_icon); break;
				case 5	: oprStatus.setImageResource(R.drawable.small_orange_icon); break;
				default : break;
			}
		}
		catch (NumberFormatException nfe){}
		
		// Opens the session for operatorNick once the view is wired.
		chatService.openWelleDex(operatorNick);

		// Cancel the pending notification
		NotificationManager mNotificationManager = (NotificationManager)getActivity().getSystemService(Service.NOTIFICATION_SERVICE);  
		mNotificationManager.cancel(1000);
		
		// The superclass call comes last, after all of this fragment's setup.
		super.onActivityCreated(savedInstanceState);  
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// The inflated view is kept in rootView because onActivityCreated, addMessage and
    	// sendMessage all look up their views through it.
    	rootView = inflater.inflate(R.layout.chat, container, false);

		return rootView;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.btnSend : sendMessage(); break;
			default : break;
		}
	}
}

/*
 * Shows a chat with one operator inside an AlertDialog built from the chat layout, with each
 * message drawn as an inflated row appended to a scrolling area. The host activity must implement
 * LiveOperatorListener, which onAttach checks. The public name and nick fields are read by
 * onCreateDialog, addMessages and addMessage, so they should be set before the dialog is created.
 * History arrives through addMessages, incoming messages through receiveMessage and typed messages
 * through the send button. All three paths end in addMessage, which remembers the last sender so
 * that repeated headers are folded.
 */
package app.welledex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
import net.calrinex.liveoperator.R;
import net.calrinex.liveoperator.peer.data.ChatMsg;
import net.calrinex.liveoperator.viewer.LiveOperatorListener;

public class ChatDialogFragment extends DialogFragment implements View.OnClickListener
{
	public String operatorNick = null;
	public String contactName = null;
	public String ownName = null;
	public String ownNick = null;
	
	/**
	 * Sender of the most recently appended row. It starts null, so the first row keeps its header.
	 */
	private String lastSender = null;
	
	private View rootView = null;
	private LiveOperatorListener listener = null;

	/**
	 * Inflates a chat_msg row, fills in the sender, the HH:mm time and the text, then appends it
	 * to chatMsgArea. rootView is read here, so this only works after onCreateDialog has run. A
	 * row whose sender equals ownName gets the green background; any other sender gets yellow.
	 */
	private void addMessage(String sender, Date date, String message)
	{
		LayoutInflater mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View chatMsg = mInflater.inflate(R.layout.chat_msg, null);
		
		((TextView)chatMsg.findViewById(R.id.txtSender)).setText(sender);
		
		// Today's day-of-year and year are read before cal is moved to the message date. Both are
		// compared, so day 40 of last year still counts as a different day from day 40 of this
		// year.
		Calendar cal = Calendar.getInstance();
		int today = cal.get(Calendar.DAY_OF_YEAR), year = cal.get(Calendar.YEAR);
	    cal.setTime(date);
	    // The date label shows only when the day differs from today.
	    if (cal.get(Calendar.DAY_OF_YEAR) != today || cal.get(Calendar.YEAR) != year)
	    	((TextView)chatMsg.findViewById(R.id.txtDate)).setVisibility(View.VISIBLE);
	    	
		((TextView)chatMsg.findViewById(R.id.txtTime)).setText(new SimpleDateFormat("HH:mm").format(date));

		// Consecutive messages from one sender share a header. With senders A, A, B, only the
		// first A row and the B row show their header.
		if ( sender.equals(lastSender) )
			((RelativeLayout)chatMsg.findViewById(R.id.chatHeader)).setVisibility(View.GONE);

		chatMsg.setBackgroundColor(getResources().getColor(sender.equals(ownName) ? R.color.chat_msg_green : R.color.chat_msg_yellow));
		((TextView)chatMsg.findViewById(R.id.txtContent)).setText(message);

		LinearLayout chatArea = (LinearLayout)rootView.findViewById(R.id.chatMsgArea);
		chatArea.addView(chatMsg);
		
		final ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.chatScrollView);
		// The scroll is posted so it runs after the new row has been laid out and is part of the
		// scrollable height.
		scrollView.post(new Runnable() {
	        @Override
	        public void run() {
	        	scrollView.fullScroll(View.FOCUS_DOWN);
	        }
		});
		
		lastSender = sender;
	}
	
	/**
	 * Replays a history of ChatMsg items. A message whose nick equals ownNick is shown under
	 * ownName. Any other message is kept only when its source equals operatorNick, and is then
	 * shown under contactName; messages from any other source are dropped.
	 */
	public void addMessages(Vector chatMsgs)
	{
		for (Iterator<ChatMsg> it = chatMsgs.iterator(); it.hasNext(); )
		{
			ChatMsg chatMsg = it.next();
			
			boolean sentByOwn = chatMsg.getNick().equals(ownNick);
			
			String source = sentByOwn ? chatMsg.getNick() : chatMsg.getSource();
			if ( !sentByOwn && !source.equals(operatorNick) )
				continue;

			addMessage((source.equals(ownNick))?ownName:contactName, chatMsg.getDate(), chatMsg.getMsg());
		}		
	}
	
	/**
	 * Uses the contact name carried by the message itself and the current time, not a time from
	 * the message. No sender check is made, and the result is always true.
	 */
	public boolean receiveMessage(ChatMsg rcvChatMsg)
	{
		addMessage(rcvChatMsg.getContactName(), new Date(), rcvChatMsg.getMsg());
		return true;
	}

	/**
	 * Empty input is ignored. Non-empty text is sent to operatorNick when ClientPeer has an
	 * instance. The field is cleared and the row is shown under ownName whether or not the send
	 * happened.
	 */
	public void sendMessage()
	{
		EditText editMessage = (EditText)rootView.findViewById(R.id.txtMessage);
		
		if ( editMessage == null )
			return;
		
		String msgText = editMessage.getText().toString();
		if ( msgText.equals("") )
			return;
		
		AssistanceActions chatService = ClientPeer.getInstance(); 
		if ( chatService != null )
			chatService.sendChatMessage(operatorNick, msgText);	
		
		editMessage.setText("");
		addMessage(ownName, new Date(), msgText);						
	}
	
	public ChatDialogFragment() {}
	
	@Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	
    	try
    	{
    		// Casting here makes a host that lacks LiveOperatorListener fail as soon as the dialog
    		// attaches, with the activity named in the message.
    		listener = (LiveOperatorListener)activity;
    	}
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement LiveOperatorListener");
        }   
    }    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		rootView = getActivity().getLayoutInflater().inflate(R.layout.chat, null);
		
		// The size comes from 70% of the visible window height. A 1000-pixel frame gives h = 700,
		// which becomes both the width of layoutTop and the height of layoutTopMessages.
		Rect r = new Rect();
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		int h = (int)(r.height() * 0.7f);

		LinearLayout topLayout = (LinearLayout)rootView.findViewById(R.id.layoutTop);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(h, RelativeLayout.LayoutParams.MATCH_PARENT);
		topLayout.setLayoutParams(lp);
		
		RelativeLayout msgLayout = (RelativeLayout)rootView.findViewById(R.id.layoutTopMessages);
		msgLayout.getLayoutParams().height = h;		

		((TextView)rootView.findViewById(R.id.txtContactName)).setText(contactName);
		((ImageButton)rootView.findViewById(R.id.btnSend)).setOnClickListener(this);
			
		ImageView oprStatus = (ImageView)rootView.findViewById(R.id.operatorStatus);
		// The status icon is always teal here; no operator status is read.
		oprStatus.setImageResource(R.drawable.teal_icon);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
		
		// The chat with operatorNick is opened while the dialog is built. The call is skipped when
		// ClientPeer has no instance.
		AssistanceActions chatService = ClientPeer.getInstance(); 
		if ( chatService != null )
        	chatService.openChat(operatorNick);
		
		return builder.create();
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

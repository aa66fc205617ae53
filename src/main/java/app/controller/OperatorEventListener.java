/*
 * Declares the callbacks a listener receives for operator session events: start and stop, paged
 * lists, chat and alarm messages, settings, errors and disconnection.
 */
package app.controller;

import java.util.Hashtable;
import java.util.Vector;

import net.calrinex.liveoperator.peer.data.Alarm;
import net.calrinex.liveoperator.peer.data.ChatMsg;
import net.calrinex.liveoperator.peer.data.Contact;
import net.calrinex.liveoperator.peer.data.Info;

public interface OperatorEventListener {
	public void onStart();
	public void onStop();
	public void onRefresh();
	public void onClose();
	public void onWarning(int code, String text);
	
	public void onFileOffer(String name, int size);
	/**
	 * Lists arrive as raw Vector and settings as raw Hashtable, so the compiler does not check
	 * their element types.
	 */
	public void onChatHistory(Vector messages);
	public void onRemoteAccess(Hashtable config);
	public void onAgents(Vector rows, int offset, int count);
	public void onUnseenMessages(Vector messages, boolean notifyUser);
	public void onWaitingUsers(Vector users);
	public void onOperatorSettings(Hashtable settings);
	public void onSessionChat(Vector messages);
	public void onAssistances(Vector rows, int offset, int count);
	public void onContacts(Vector rows, int offset, int count);
	public void onStatusText(String text);
	public void onAlarmText(String text);
	public void onErrorCode(int code, String description);
	
	public void onReady();
	public void onSettingsLoaded(Hashtable settings);
	public void onContact(Contact contact);
	public void onName(String name);
	public void onInfo(Info info);
	public void onOperatorsList(Vector operators);
	public void onAlarms(String agentName, Alarm alarms[]);
	public boolean onOperatorMessage(String nick, String text);
	public boolean onChatMessage(ChatMsg m);
	public void onPairMessage(String nick, String name);
	public void onDisconnected();
}

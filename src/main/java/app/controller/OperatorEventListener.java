package app.controller;

import java.util.Hashtable;
import java.util.Vector;

import net.calrinex.liveoperator.peer.data.Alarm;
import net.calrinex.liveoperator.peer.data.ChatMsg;
import net.calrinex.liveoperator.peer.data.Contact;
import net.calrinex.liveoperator.peer.data.Info;

/**
 * Callbacks for operator session events, data updates and errors.
 */
public interface OperatorEventListener {
	public void onStart();
	public void onStop();
	public void onRefresh();
	public void onClose();
	public void onCode(int code, String text);
	
	public void onProgress(String text, int percent);
	public void onVector(Vector v);
	public void onTable(Hashtable h);
	public void onRange(Vector v, int first, int last);
	public void onItems(Vector v, boolean remove);
	public void onList(Vector v);
	public void onMap(Hashtable h);
	public void onUpdate(Vector v);
	public void onPage(Vector v, int page, int pages);
	public void onWindow(Vector v, int first, int last);
	public void onStatusText(String text);
	public void onAlarmText(String text);
	public void onErrorCode(int code, String description);
	
	public void onReady();
	public void onSettingsLoaded(Hashtable settings);
	public void onContact(Contact contact);
	public void onName(String name);
	public void onInfo(Info info);
	public void onAgentsList(Vector list);
	public void onAlarms(String agentName, Alarm alarms[]);
	/**
	 * The returned boolean reports the listener's answer to the caller.
	 */
	public boolean onCredentials(String username, String password);
	public boolean onChatMessage(ChatMsg m);
	public void onPairMessage(String key, String value);
	public void onDisconnected();
}

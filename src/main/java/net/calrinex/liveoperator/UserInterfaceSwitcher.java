/*
 * Routes every event from the client peer and the remote viewer to whichever screen is currently
 * on display, and keeps the state those screens share. Each activity reports itself and its layout
 * id through setVisibleActivity. Each handler then checks that an activity is present and that its
 * layout id is one it serves, posts the work to the UI thread, and casts to the matching activity
 * class. Operator settings, the operator URL, the image cache and the open dialogs live here so
 * that later events can reach them. Alarm text and remote-access requests that arrive while the
 * dashboard is hidden are queued until the dashboard is reported again. The class also builds the
 * unseen-message notification on a worker thread and sets up crash reporting before the
 * application is created.
 */
package net.calrinex.liveoperator;

import app.welledex.ChatDialogFragment;
import app.welledex.ContactInfoDialogFragment;
import app.welledex.CrashReportConfig;
import app.welledex.OperatorListDialog;
import app.welledex.RenameDialogFragment;

import app.controller.AssistanceActions;
import app.controller.ChatUser;
import app.controller.ClientPeer;
import app.controller.OperatorEventListener;

import app.adapter.AlarmListAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import net.calrinex.liveoperator.peer.data.Alarm;
import net.calrinex.liveoperator.peer.data.ChatMsg;
import net.calrinex.liveoperator.peer.data.Contact;
import net.calrinex.liveoperator.peer.data.Info;
import net.calrinex.liveoperator.viewer.ConnectionParamsBuilder;
import net.calrinex.liveoperator.viewer.LiveOperatorListener;
import net.calrinex.liveoperator.viewer.LvcCanvasActivity;
import net.calrinex.liveoperator.viewer.ViewerConnection;
import net.calrinex.liveoperator.viewer.ViewerListener;
import net.calrinex.liveoperator.viewer.ViewerOptions;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.MailSenderConfigurationBuilder;
import org.acra.data.StringFormat;

/**
 * One object serves as the single hub: the constructor stores itself in the static instance field,
 * so the object the platform creates is the one getInstance hands out afterwards.
 */
public class UserInterfaceSwitcher
  extends Application
  implements OperatorEventListener, ViewerListener
{
  /**
   * Written by the constructor and, if still empty, by getInstance; every access through
   * getInstance is synchronized on the class.
   */
  private static UserInterfaceSwitcher instance;
  /**
   * Stays null until onCreate runs, so getAppContext returns null if it is called earlier.
   */
  private static Context appContext;
  /**
   * The last activity reported through setVisibleActivity; every screen-bound handler reads it,
   * and null means no screen has reported yet, so the event is dropped.
   */
  private Activity visibleActivity = null;
  /**
   * Zero until the first report. Handlers compare it with layout ids to choose which activity
   * class to cast to, so each activity must pass its own layout id.
   */
  private int visibleLayoutId = 0;
  
  /**
   * Created in the constructor and shared by the screens (through getImageCacheInstance) and by
   * the notification worker thread.
   */
  private ImageDownloader imageCache = null;
  private Bitmap operatorImage = null;
  /**
   * Cleared by setOperatorImage, which also deletes the file it points to when a new image is set.
   */
  private Uri tempImageUri = null;
  private Uri imageUri = null;
  
  /**
   * The dialog fields hold the most recently shown dialog of each kind, so that later events can
   * push data into it while the assistance-message screen is visible.
   */
  private OperatorListDialog operatorsDialog = null;
  private ContactInfoDialogFragment assistanceInfoDialog = null;
  private RenameDialogFragment assistanceDetailDialog = null;
  /**
   * Created once by the first chat message and reused after that; its own name and nick are copied
   * from the settings at that moment.
   */
  private ChatDialogFragment chatDialog = null;
  /**
   * Passed to the peer when the chat screen is left, and checked by ChatUser.isHost and
   * ChatUser.isUser when a remote-access session is set up.
   */
  private String currentOperatorUrl = null;
  /**
   * Set only by onRemoteAccess; onWarning and the file-refusal button both reach the viewer client
   * through it.
   */
  private ViewerConnection viewerConnection;
  
  /**
   * Starts empty and works together with lastOperatorChangeTime, whose zero value means no
   * operator name has been set yet.
   */
  private String lastOperatorName = "";
  private long lastOperatorChangeTime = 0;
  
  /**
   * Maps setting names to string values, with "1" meaning enabled. It is replaced as a whole by
   * setSettings and stays null until then.
   */
  private Hashtable settings;
  // What waits for the dashboard to show again: the screen that asked for it is closing.
  private Runnable onDashboardShown = null;

  /**
   * The thread policy built here only logs violations instead of stopping the app, and it replaces
   * any earlier policy on the thread that constructs this object.
   */
  public UserInterfaceSwitcher()
  {
    instance = this;
    imageCache = new ImageDownloader();
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
        .permitCustomSlowCalls()
        .penaltyLog()
        .build();
    StrictMode.setThreadPolicy(policy);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // The application context is published here rather than in the constructor, because the base
    // context is attached only after construction.
    appContext = getApplicationContext();
  }
  
  public static Context getAppContext() {
    return appContext;
  }
  
  /**
   * Builds one notification that summarises a list of ChatMsg entries, running on a thread-pool
   * worker so the image cache can block while it fetches.
   */
  private class UnseenMessagesNotifier extends AsyncTask<Void, Void, Void>
  {
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    private Vector pendingMessages;
    
    public UnseenMessagesNotifier(Vector messages) {
      pendingMessages = messages;
    }

    @Override
    protected Void doInBackground(Void... params) {
      // Switches the shared cache into its NO_ASYNC_TASK mode for the length of this task, and
      // restores the CORRECT mode just before posting. A screen using the cache in between sees
      // the switched mode.
      imageCache.setMode(ImageDownloader.DownloadMode.NO_ASYNC_TASK);
      
      // Tapping the notification opens the unseen-messages screen with its declared parent stack,
      // so pressing Back from it goes to that parent instead of leaving the app.
      Intent serverIntent = new Intent(UserInterfaceSwitcher.this, UnseenMessagesActivity.class);
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(UserInterfaceSwitcher.this);
      
      stackBuilder.addParentStack(UnseenMessagesActivity.class);
      stackBuilder.addNextIntent(serverIntent); int flags;
      // The flag value depends on whether the device runs API level 23 or later; request code 0 is
      // used every time.
      if (Build.VERSION.SDK_INT >= 23) {
        flags = 201326616;
      } else {
        flags = 134217752;
      } 
      PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, flags);

      
      notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      notificationBuilder = new NotificationCompat.Builder(UserInterfaceSwitcher.this);
      notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_ic);
      notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
      notificationBuilder.setAutoCancel(true);
      notificationBuilder.setContentIntent(resultPendingIntent);
      notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
      String title = null;
      String msg = null;
      // Counts messages per source nick; its size tells whether the list spans more than one
      // contact.
      Map numMsgPerContact = new HashMap();

      
      // Example with messages from A, A, B. For the first A the count becomes 1, the title is A's
      // contact name and the text is the message itself. For the second A the count becomes 2 and
      // the text becomes "2" plus the new-messages string. When B arrives the map holds two keys,
      // so the title becomes the app name, the text becomes "3" plus the same string, and the loop
      // stops.
      for (int i = 0; i < pendingMessages.size(); i++) {
        ChatMsg chatMsg = (ChatMsg)pendingMessages.elementAt(i);
        String oprNick = chatMsg.getSource();
        
        Integer unseenMsgs = (Integer)numMsgPerContact.get(oprNick);
        if (unseenMsgs == null) {
          numMsgPerContact.put(oprNick, Integer.valueOf(1));
        }
        
        // messages from more than one contact: show a summary only
        if (numMsgPerContact.size() != 1) {
          title = getResources().getString(R.string.app_name);
          msg = String.valueOf(pendingMessages.size()) + " " + getResources().getString(R.string.nuovi_messaggi);
          
          break;
        } 
        title = chatMsg.getContactName();
        
        if (unseenMsgs == null) {
          msg = chatMsg.getMsg();
        } else {
          int count = unseenMsgs.intValue() + 1;
          numMsgPerContact.put(oprNick, Integer.valueOf(count));
          msg = String.valueOf(count) + " " + getResources().getString(R.string.nuovi_messaggi);
        } 
        

        String operatorImageUrl = chatMsg.getOprImageUrl();
        imageCache.display(operatorImageUrl, null);
        imageCache.getBitmapFromCache(operatorImageUrl);
      } 
      
      // Only the values from the last pass, or the summary, reach the notification.
      // onUnseenMessages never starts this task with an empty list, so the title is never left
      // null by that caller.
      notificationBuilder.setContentTitle(title);
      notificationBuilder.setContentText(msg);
      imageCache.setMode(ImageDownloader.DownloadMode.CORRECT);
      // The fixed id makes each new summary replace the previous notification instead of adding
      // another one.
      notificationManager.notify(1000, notificationBuilder.build());
      return null;
    }
  }
  
  /**
   * Returns the object whose constructor ran last; the lazy branch builds a new one only when none
   * has been constructed yet.
   */
  public static synchronized UserInterfaceSwitcher getInstance() {
    if (instance == null) {
      instance = new UserInterfaceSwitcher();
    }
    return instance;
  }
  
  /**
   * Each of the two recognised type strings maps to its own settings key. Any other type, missing
   * settings or a missing key gives false, and only the exact value "1" gives true. This is the
   * reverse default of isSettingEnabled.
   */
  public boolean isChatOrLiveLetAllowed(String assistanceType) {
    if (settings == null || assistanceType == null) {
      return false;
    }
    
    String value = null;
    
    if (assistanceType.equals("LiveLet")) {
      value = (String)settings.get("AllowLiveLet");
    } else if (assistanceType.equals("WelleDex")) {
      value = (String)settings.get("AllowWelleDex");
    } 
    
    if (value != null) {
      return value.equals("1");
    }
    
    return false;
  }
  
  /**
   * Defaults to enabled when there are no settings or the key is missing. For example, an absent
   * key gives true, "1" gives true, and "0" or any other string gives false.
   */
  public boolean isSettingEnabled(String key) {
    if (settings == null) {
      return true;
    }
    
    String value = (String)settings.get(key);
    if (value == null) {
      return true;
    }
    
    return value.equals("1");
  }
  
  /**
   * Restarts the session clock only when the name actually changes, so repeating the same name
   * keeps the original start time.
   */
  public void setOperatorName(String operatorName) {
    if (!lastOperatorName.equals(operatorName)) {
      lastOperatorChangeTime = System.currentTimeMillis();
      lastOperatorName = operatorName;
    } 
  }
  
  /**
   * Example: if the name changed at time T, a check at T plus 28,800,001 ms gives true, while a
   * check at exactly T plus 8 hours still gives false. A zero start time, meaning no name was ever
   * set, always gives false.
   */
  public boolean isSessionExpired() {
    if (lastOperatorChangeTime == 0L) {
      return false;
    }
    long deltaTime = System.currentTimeMillis() - lastOperatorChangeTime;
    // 8 hours
    if (deltaTime > 28800000L) {
      return true;
    }
    
    return false;
  }
  
  public void setSettings(Hashtable newSettings) {
    settings = newSettings;
  }
  
  /**
   * Returns an empty string when no settings are loaded, but null when the settings exist and lack
   * the key, so callers must handle both.
   */
  public String getSetting(String key) {
    if (settings == null) {
      Log.w("UserInterfaceSwitcher", "unable to retrieve (key = " + key + ") because settings is null");
      return "";
    }
    return (String)settings.get(key);
  }
  
  public void setImageUri(Uri pImageUri) {
    imageUri = pImageUri;
  }
  
  public Uri getImageUri() {
    return imageUri;
  }
  
  /**
   * A null image only forgets the temporary URI and leaves its file in place. A non-null image
   * evicts the cached image for the OperatorImageUrl setting and deletes the temporary file, so
   * settings must already be loaded.
   */
  public void setOperatorImage(Bitmap pOperatorImage) {
    operatorImage = pOperatorImage;
    if (operatorImage == null) {
      tempImageUri = null;
    } else {
      loadOperatorImage((String)settings.get("OperatorImageUrl"));
      
      if (tempImageUri == null) {
        return;
      }
      
      // The URI's path is used directly as a file-system path.
      File imgFile = new File(tempImageUri.getPath());
      
      if (imgFile.exists()) {
        imgFile.delete();
      }
      
      tempImageUri = null;
    } 
  }

  
  public Bitmap getOperatorImage() {
    return operatorImage;
  }
  
  /**
   * Despite its name, it only removes the URL's entry from the cache; no download is started here.
   */
  public void loadOperatorImage(String imageUrl) {
    if (imageCache != null) {
      imageCache.removeFromCache(imageUrl);
    }
  }
  
  public ImageDownloader getImageCacheInstance() {
    return imageCache;
  }
  
  public void setCurrentOperatorUrl(String operatorUrl) {
    currentOperatorUrl = operatorUrl;
  }
  
  public String getCurrentOperatorUrl() {
    return currentOperatorUrl;
  }
  
  /**
   * The two close checks compare against the previous layout id, so they must run before the
   * fields are overwritten. Leaving the assistance-message screen for the unseen-messages screen
   * or the dashboard tells the peer the user closed the session with the current operator.
   */
  public void setVisibleActivity(Activity activity, int layoutId) {
    Log.d("UserInterfaceSwitcher", "setVisibleActivity " + activity.toString());
    
    if (layoutId == R.layout.activity_unseen_messages && visibleLayoutId == R.layout.dialog_assistance_message)
    {
      ClientPeer.getInstance().onUserCloseRequest(currentOperatorUrl);
    }
    if (layoutId == R.layout.activity_main && visibleLayoutId == R.layout.dialog_assistance_message) {
      ClientPeer.getInstance().onUserCloseRequest(currentOperatorUrl);
    }
    
    Runnable waiting;
    // The new screen is recorded, and any queued work is taken, under the same lock that
    // waitForDashboard uses. This way an action queued while the dashboard appears is either taken
    // now or sees the dashboard as visible.
    synchronized (this) {
      visibleActivity = activity;
      visibleLayoutId = layoutId;
      waiting = (layoutId == R.layout.activity_main) ? onDashboardShown : null;
      if (waiting != null) onDashboardShown = null;
    }
    if (imageCache != null) {
      imageCache.setActivity(activity);
    }
    // Queued handlers run after the cache points at the new activity and without the lock held.
    // When they call waitForDashboard again it returns false, so they go ahead instead of queuing
    // themselves again.
    if (waiting != null) waiting.run();
  }
  
  /**
   * Returns false when the dashboard is already showing, so the caller proceeds. Otherwise it
   * appends the action and returns true. For example, an alarm A and then a remote-access request
   * R arriving on a list screen leave one Runnable that runs A and then R.
   */
  private synchronized boolean waitForDashboard(Runnable action) {
    if (visibleLayoutId == R.layout.activity_main) return false;
    Runnable before = onDashboardShown;
    onDashboardShown = (before == null) ? action : () -> { before.run(); action.run(); };
    return true;
  }
  
  @Override
  public void onActivityVisible(Activity activity, int layoutId) {
    setVisibleActivity(activity, layoutId);
  }
  
  /**
   * Uses the visible activity as the toast's context, so it must run on the UI thread.
   */
  private void showToast(String string) {
    Toast.makeText(visibleActivity, string, Toast.LENGTH_LONG).show();
  }
  
  /**
   * The lambda reads visibleActivity when it runs, which can be a different screen from the one
   * that posted it.
   */
  private void showMessageOnUi(String msg) {
    if (visibleActivity == null) {
      Log.d("UserInterfaceSwitcher", msg);
      
      return;
    } 
    
    visibleActivity.runOnUiThread(() -> showToast(msg));
  }

  @Override
  public void onStatusText(String msg) {
    showMessageOnUi(msg);
  }
  
  /**
   * The layout is checked twice, before posting and again inside the Runnable, because the visible
   * screen can change in between. The contacts list gets the full vector, while the dashboard gets
   * only its size.
   */
  @Override
  public void onWaitingUsers(Vector waitingUsers) {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId != R.layout.activity_contacts_list && 
      visibleLayoutId != R.layout.activity_main) {
      return;
    }
    
    visibleActivity.runOnUiThread(new Runnable()
        {
          @Override
          public void run() {
            if (UserInterfaceSwitcher.this.visibleLayoutId == R.layout.activity_contacts_list) {
              ((ContactsListActivity)UserInterfaceSwitcher.this.visibleActivity).loadWaitingUsers(waitingUsers);
            } else if (UserInterfaceSwitcher.this.visibleLayoutId == R.layout.activity_main) {
              ((MainActivity)UserInterfaceSwitcher.this.visibleActivity).setContactsCount(waitingUsers.size());
            } 
          }
        });
  }

  @Override
  public void onAgents(Vector agents, int offset, int count) {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId != R.layout.activity_agents_list) {
      return;
    }
    
    // The paging arguments are passed on unchanged. updateAgentsList checks the activity type
    // again on the UI thread.
    visibleActivity.runOnUiThread(() -> updateAgentsList(agents, offset, count));
  }

  @Override
  public void onNoOp() {}
  
  /**
   * The instanceof check keeps the cast from failing if another screen became visible after the
   * event was posted.
   */
  private void updateAgentsList(Vector pageItems, int offset, int count) {
    if (visibleActivity instanceof AgentsListActivity) {
      ((AgentsListActivity)visibleActivity).loadAgents(pageItems, offset, count);
    }
  }

  @Override
  public void onUnknownCommand() {}
  
  @Override
  public void onChatHistory(Vector history) {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId != R.layout.activity_operator_chat) {
      return;
    }
    
    // Delivered only when the activity really is the chat activity; a matching layout id with
    // another class drops the history.
    if (visibleActivity instanceof WelleDexActivity) {
      ((WelleDexActivity)visibleActivity).setMessages(history);
    }
  }

  /**
   * Messages are dropped unless the chat fragment is already attached under the same "chat_dialog"
   * tag that onChatMessage uses to show it.
   */
  @Override
  public void onSessionChat(Vector messages) {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId != R.layout.dialog_assistance_message) {
      return;
    }
    
    ChatDialogFragment existingFragment = (ChatDialogFragment)visibleActivity.getFragmentManager().findFragmentByTag("chat_dialog");
    
    if (existingFragment == null) {
      return;
    }
    
    existingFragment.addMessages(messages);
  }

  /**
   * The format receives three arguments: the nick, a label, and the custom name. The label is the
   * sconosciuto string when the custom name is null or empty, and the detail_name string
   * otherwise. The resource format decides which of them appear.
   */
  @Override
  public void onPairMessage(String operatorNick, String operatorCustomName) {
    if (visibleActivity == null) {
      return;
    }
    
    visibleActivity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(UserInterfaceSwitcher.this.visibleActivity);
            builder.setTitle(R.string.pairing_message_title);

            
            Resources resources = UserInterfaceSwitcher.this.visibleActivity.getResources();
            String format = resources.getString(R.string.pairing_message);
            String nameLabel = resources.getString(R.string.sconosciuto);

            
            boolean useCustomName = (operatorCustomName != null && !operatorCustomName.equals(""));
            if (useCustomName) {
              nameLabel = resources.getString(R.string.detail_name);
            }
            
            String msg = String.format(format, operatorNick, nameLabel, operatorCustomName);
            builder.setMessage(msg);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    dialog.dismiss();
                  }
                });
            
            builder.create();
            builder.show();
          }
        });
  }

  /**
   * Returns false without delivering unless the operator chat screen is visible. Otherwise the
   * caller blocks until the activity has handled the message and gets back its answer. The cast
   * relies on that layout id belonging only to WelleDexActivity.
   */
  @Override
  public boolean onOperatorMessage(String nick, String text) {
    if (visibleActivity == null) {
      return false;
    }
    
    if (visibleLayoutId != R.layout.activity_operator_chat) {
      return false;
    }
    
    // The Runnable fills this array on the UI thread; the method waits for it, so a call from a
    // background thread returns the chat's own answer.
    boolean[] delivered = new boolean[1];
    runOnUiThreadAndWait(new Runnable() {
          @Override
          public void run()
          {
            delivered[0] = ((WelleDexActivity)UserInterfaceSwitcher.this.visibleActivity).receiveMessage(nick, text);
          }
        });
    
    return delivered[0];
  }

  /**
   * Runs the delivery on the UI thread and returns once it has run there.
   */
  private void runOnUiThreadAndWait(Runnable delivery) {
    // Wrapping the Runnable in a FutureTask lets the caller wait for it. Completing the task makes
    // the Runnable's writes visible to the thread that returns from get.
    FutureTask<Void> task = new FutureTask<Void>(delivery, null);
    // When the caller is already on the UI thread, runOnUiThread runs the task at once, so the get
    // below returns immediately instead of waiting on itself.
    visibleActivity.runOnUiThread(task);
    try {
      task.get();
    } catch (InterruptedException | ExecutionException e) {
      // An exception thrown by the delivery, or an interrupt while waiting, reaches the caller as
      // an unchecked RuntimeException wrapping the cause.
      throw new RuntimeException(e);
    }
  }

  /**
   * Dropped entirely, not queued, when no activity is visible. When the dashboard is hidden, the
   * lambda captures msg and calls this method again once the dashboard is reported.
   */
  @Override
  public void onAlarmText(String msg) {
    if (visibleActivity == null) {
      return;
    }
    
    // Sent right after the sign-in: the line waits for the dashboard.
    if (waitForDashboard(() -> onAlarmText(msg))) {
      return;
    }
    
    visibleActivity.runOnUiThread(() -> showMainMessage(msg));
  }
  

  private void showMainMessage(String msg) {
    if (visibleActivity instanceof MainActivity) {
      ((MainActivity)visibleActivity).showAlarmText(msg);
    }
  }
  
  /**
   * Like onAlarmText, this is dropped when no screen is visible and replayed from the dashboard
   * otherwise. The replay uses the same pData table.
   */
  @Override
  public void onRemoteAccess(Hashtable pData) {
    if (visibleActivity == null) {
      return;
    }
    
    // The list screen finishes as it asks: the set-up waits for the dashboard.
    if (waitForDashboard(() -> onRemoteAccess(pData))) {
      return;
    }
    
    // Registering this object as the viewer's listener routes the viewer's begin, end, start and
    // warning callbacks back here.
    viewerConnection = ViewerConnection.getInstance();
    viewerConnection.setListener(this);
    ConnectionParamsBuilder cpb = new ConnectionParamsBuilder(visibleActivity);
    cpb.setNickname("Connessione di prova");
    cpb.setUserName("");
    cpb.setId(1L);
    cpb.setPassword("");
    cpb.setFollowMouse(true);
    cpb.setUseLocalCursor(true);
    cpb.setColorModel(ViewerOptions.C64.getValue());
    cpb.setKeepPassword(false);
    cpb.setFollowPan(true);
    cpb.setFullScreen(true);
    cpb.setScaleMode(ImageView.ScaleType.MATRIX);
    cpb.setInputMode("TOUCHPAD_MODE");
    // Defaults to allowed when settings are missing. It gates remote restart, host control, mouse
    // and keyboard, but not user control. For example, a value of "0" turns those four off while
    // user control still follows ChatUser.isUser.
    boolean allowRemoteControl = isSettingEnabled("RemoteControlPermission");
    cpb.setConnectionType(5);
    cpb.setSocksAddress((String)pData.get("SocksIp"));
    // SocksPort and SocksType must be numeric strings, or Integer.valueOf throws
    // NumberFormatException. EnableChatPause must be present, because it is dereferenced directly.
    cpb.setSocksPort(Integer.valueOf((String)pData.get("SocksPort")));
    cpb.setSocksLogin((String)pData.get("SocksLogin"));
    cpb.setSocksPassword((String)pData.get("SocksPwd"));
    cpb.setSocksType(Integer.valueOf((String)pData.get("SocksType")));
    cpb.setSocksApplicationData((String)pData.get("SocksApplicationData"));
    cpb.setChatPauseEnabled(((String)pData.get("EnableChatPause")).equals("1"));
    // Because of the short-circuit, EnableRemoteRestart is read only when remote control is
    // allowed.
    cpb.setRemoteRestartEnabled((allowRemoteControl && ((String)pData.get("EnableRemoteRestart")).equals("1")));
    cpb.setHostControlEnabled((allowRemoteControl && ChatUser.isHost(currentOperatorUrl)));
    cpb.setUserControlEnabled(ChatUser.isUser(currentOperatorUrl));
    cpb.setMouseEnabled(allowRemoteControl);
    cpb.setKeyboardEnabled(allowRemoteControl);
    Intent intent = new Intent(visibleActivity, LvcCanvasActivity.class);
    intent.putExtra(LvcCanvasActivity.CONNECTION, cpb.build());
    // Started for a result with request code 4, so the outcome returns to the visible activity's
    // onActivityResult.
    visibleActivity.startActivityForResult(intent, 4);
  }
  
  /**
   * The login screen reports a network error for both a disconnect and a close, while the
   * dashboard gets a separate callback for each.
   */
  @Override
  public void onDisconnected() {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId == R.layout.activity_login) {
      ((LoginActivity)visibleActivity).showNetworkError();
    }
    
    if (visibleLayoutId == R.layout.activity_main) {
      ((MainActivity)visibleActivity).onPeerDisconnected();
    }
  }

  @Override
  public void onClose() {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId == R.layout.activity_login) {
      ((LoginActivity)visibleActivity).showNetworkError();
    }
    
    if (visibleLayoutId == R.layout.activity_main) {
      ((MainActivity)visibleActivity).onPeerClosed();
    }
  }

  @Override
  public void onConnected() {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId == R.layout.activity_login) {
      ((LoginActivity)visibleActivity).onLoginSuccess();
    }
    
    if (visibleLayoutId == R.layout.activity_main) {
      ((MainActivity)visibleActivity).onPeerConnected();
    }
  }
  
  /**
   * On the assistance-message screen the contact goes to the info dialog only if one has been
   * requested; otherwise it is dropped.
   */
  @Override
  public void onContact(Contact pContact) {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId != R.layout.activity_contacts_list && 
      visibleLayoutId != R.layout.dialog_assistance_message) {
      return;
    }
    
    visibleActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (UserInterfaceSwitcher.this.visibleLayoutId == R.layout.activity_contacts_list) {
              ((ContactsListActivity)UserInterfaceSwitcher.this.visibleActivity).showContactDetail(pContact);
            } else if (UserInterfaceSwitcher.this.visibleLayoutId == R.layout.dialog_assistance_message && 
              assistanceInfoDialog != null) {
              assistanceInfoDialog.bindContact(pContact);
            } 
          }
        });
  }

  /**
   * Shown over whatever screen is visible, with no layout check. The adapter gets the application
   * context, while the dialog uses the activity.
   */
  @Override
  public void onAlarms(String title, Alarm[] alarms) {
    if (visibleActivity == null) {
      return;
    }
    
    visibleActivity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            AlarmListAdapter adapter = new AlarmListAdapter(UserInterfaceSwitcher.this.getApplicationContext(), Arrays.asList(alarms));
            AlertDialog.Builder builder = new AlertDialog.Builder(UserInterfaceSwitcher.this.visibleActivity);
            builder.setTitle(title);
            builder.setAdapter(adapter, null).create().show();
          }
        });
  }

  /**
   * Requires the visible activity to implement LiveOperatorListener, because it is cast without a
   * check. Logout happens only through the positive button.
   */
  @Override
  public void onLogoutRequested() {
    final LiveOperatorListener listener = (LiveOperatorListener)visibleActivity;
    AlertDialog.Builder builder = new AlertDialog.Builder(visibleActivity);
    builder.setTitle(R.string.app_name);
    builder.setMessage(R.string.logoff_message);
    builder.setPositiveButton(R.string.logoff, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            listener.logout();
          }
        });
    // The button does nothing beyond the default dismiss.
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which) {}
        });
    builder.create();
    builder.show();
  }

  /**
   * Accepting sends the offered title, the name typed into the popup and the open-after-download
   * choice. The peer is looked up once when the dialog is built, and a null peer makes both
   * buttons do nothing beyond closing the dialog.
   */
  @Override
  public void onFileOffer(final String title, int pFileSize) {
    if (visibleActivity == null) {
      return;
    }
    
    visibleActivity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            LayoutInflater layoutInflater = UserInterfaceSwitcher.this.visibleActivity.getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(UserInterfaceSwitcher.this.visibleActivity);
            builder.setTitle(title);

            
            final View view = layoutInflater.inflate(R.layout.filetransfer_popup, null);
            builder.setView(view);
            builder.create();
            
            final EditText localSaveName = (EditText)view.findViewById(R.id.filenameEdit);
            final CheckBox openFile = (CheckBox)view.findViewById(R.id.fileOpenCheck);
            final AssistanceActions actionResponder = ClientPeer.getInstance();

            
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    if (actionResponder == null) {
                      return;
                    }
                    
                    actionResponder.acceptFile(title, localSaveName

                        .getText().toString(), openFile
                        .isChecked());
                  }
                });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    if (actionResponder == null) {
                      return;
                    }
                    
                    actionResponder.refuseFile(title);
                    dialog.dismiss();
                    
                    // Declining a file also refreshes the viewer client, so viewerConnection must
                    // have been set by onRemoteAccess before this runs.
                    viewerConnection.getClient().refresh();
                  }
                });
            builder.show();
          }
        });
  }

  /**
   * The first message, when no chat fragment is attached yet, only opens the dialog with the
   * sender's nick and contact name and returns false; that message is not passed to
   * receiveMessage. Later messages block until the fragment has handled them and return its
   * answer.
   */
  @Override
  public boolean onChatMessage(final ChatMsg sentMessage) {
    if (visibleActivity == null) {
      return false;
    }
    
    if (visibleLayoutId != R.layout.dialog_assistance_message) {
      return false;
    }
    
    if (chatDialog == null) {
      chatDialog = new ChatDialogFragment();
      chatDialog.ownName = (String)settings.get("OperatorName");
      chatDialog.ownNick = (String)settings.get("OperatorNick");
    } 
    
    ChatDialogFragment existingFragment = (ChatDialogFragment)visibleActivity.getFragmentManager().findFragmentByTag("chat_dialog");

    
    if (existingFragment == null) {
      chatDialog.operatorNick = sentMessage.getSource();
      chatDialog.contactName = sentMessage.getContactName();
      chatDialog.show(visibleActivity.getFragmentManager(), "chat_dialog");
      
      return false;
    } 
    
    boolean[] result = new boolean[1];
    
    runOnUiThreadAndWait(new Runnable()
        {
          @Override
          public void run()
          {
            // This writes the result on the UI thread; it is read once written, as in
            // onOperatorMessage.
            result[0] = UserInterfaceSwitcher.this.chatDialog.receiveMessage(sentMessage);
          }
        });
    
    return result[0];
  }
  
  /**
   * Each request replaces the stored dialog with a new one under a fixed tag, so later events only
   * update the newest dialog.
   */
  @Override
  public void onAssistanceDetailRequested() {
    assistanceDetailDialog = new RenameDialogFragment();
    assistanceDetailDialog.show(visibleActivity.getFragmentManager(), "assistance_detail");
  }
  
  @Override
  public void onOperatorsListRequested() {
    operatorsDialog = new OperatorListDialog();
    operatorsDialog.show(visibleActivity.getFragmentManager(), "operators_list");
  }
  
  @Override
  public void onAssistanceInfoRequested() {
    assistanceInfoDialog = new ContactInfoDialogFragment();
    assistanceInfoDialog.show(visibleActivity.getFragmentManager(), "assistance_info");
  }
  
  /**
   * Calling it again after a dismissal does nothing, and clearing the field makes later onName
   * events be ignored.
   */
  private void dismissAssistanceDetailDialog() {
    if (assistanceDetailDialog == null) {
      return;
    }
    
    assistanceDetailDialog.dismiss();
    assistanceDetailDialog = null;
  }
  
  /**
   * The name reaches the rename dialog only while the assistance-message screen is visible and the
   * dialog is still open.
   */
  @Override
  public void onName(final String name) {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId != R.layout.dialog_assistance_message) {
      return;
    }
    
    if (visibleLayoutId == R.layout.dialog_assistance_message && assistanceDetailDialog != null) {
      visibleActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              assistanceDetailDialog.setNameText(name);
            }
          });
    }
  }
  
  @Override
  public void onInfo(Info ownCustomerInfo) {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId != R.layout.activity_info) {
      return;
    }
    
    visibleActivity.runOnUiThread(() -> showInfo(ownCustomerInfo));
  }

  
  private void showInfo(Info ownCustomerInfo) {
    if (visibleActivity instanceof InfoActivity) {
      ((InfoActivity)visibleActivity).showInfo(ownCustomerInfo);
    }
  }


  /**
   * Serves three targets: the operators screen gets the full list, the dashboard gets a count, and
   * the operators dialog gets the list if it is open on the assistance-message screen.
   */
  @Override
  public void onOperatorsList(final Vector operatorList) {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId != R.layout.activity_operators_list && 
      visibleLayoutId != R.layout.activity_main && 
      visibleLayoutId != R.layout.dialog_assistance_message) {
      return;
    }
    
    visibleActivity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            if (UserInterfaceSwitcher.this.visibleLayoutId == R.layout.activity_operators_list) {
              ((OperatorsListActivity)UserInterfaceSwitcher.this.visibleActivity).setOperators(operatorList);
            } else if (UserInterfaceSwitcher.this.visibleLayoutId == R.layout.activity_main) {
              ((MainActivity)UserInterfaceSwitcher.this.visibleActivity).setOperatorsCount(operatorList.size());
            } else if (UserInterfaceSwitcher.this.visibleLayoutId == R.layout.dialog_assistance_message && 
              UserInterfaceSwitcher.this.operatorsDialog != null) {
              UserInterfaceSwitcher.this.operatorsDialog.setOperators(operatorList);
            } 
          }
        });
  }


  /**
   * On the dashboard it reports the start; on any other screen it closes that screen instead.
   */
  @Override
  public void onStart() {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId == R.layout.activity_main) {
      ((MainActivity)visibleActivity).onPeerStarted();
    } else {
      visibleActivity.finish();
    } 
  }

  @Override
  public void onStop() {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId != R.layout.activity_main) {
      return;
    }
    
    visibleActivity.runOnUiThread(() -> refreshMain());
  }

  @Override
  public void onRefresh() {
    if (visibleActivity == null || visibleLayoutId != R.layout.activity_main) {
      return;
    }
    visibleActivity.runOnUiThread(() -> refreshMain());
  }

  /**
   * Replaces the whole settings table; keys missing from the new table fall back to each getter's
   * default.
   */
  @Override
  public void onSettingsLoaded(Hashtable newSettings) {
    setSettings(newSettings);
  }

  
  private void refreshMain() {
    if (visibleActivity instanceof MainActivity) {
      ((MainActivity)visibleActivity).refreshStatus();
    }
  }
  
  @Override
  public void onAssistances(Vector assistances, int offset, int count) {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId != R.layout.activity_assistances_list) {
      return;
    }
    
    visibleActivity.runOnUiThread(() -> updateAssistancesList(assistances, offset, count));
  }

  private void updateAssistancesList(Vector pageItems, int offset, int count) {
    if (visibleActivity instanceof AssistancesListActivity) {
      ((AssistancesListActivity)visibleActivity).loadAssistances(pageItems, offset, count);
    }
  }

  /**
   * The layout check happens only inside the Runnable, so an empty list still updates the
   * displayed count, to zero.
   */
  @Override
  public void onUnseenMessages(final Vector pendingMessages, boolean notifyUser) {
    if (visibleActivity != null) {
      visibleActivity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              if (UserInterfaceSwitcher.this.visibleLayoutId == R.layout.activity_unseen_messages || UserInterfaceSwitcher.this.visibleLayoutId == R.layout.activity_main) {
                if (UserInterfaceSwitcher.this.visibleLayoutId == R.layout.activity_unseen_messages) {
                  ((UnseenMessagesActivity)UserInterfaceSwitcher.this.visibleActivity).setMessages(pendingMessages);
                } else if (UserInterfaceSwitcher.this.visibleLayoutId == R.layout.activity_main) {
                  ((MainActivity)UserInterfaceSwitcher.this.visibleActivity).setUnseenMessagesCount(pendingMessages.size());
                } 
              }
            }
          });
    }
    
    // An empty list never produces a notification. A non-empty one produces a notification only
    // when notifyUser is set.
    if (pendingMessages.size() == 0) {
      return;
    }
    
    if (notifyUser) {
      (new UnseenMessagesNotifier(pendingMessages)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  @Override
  public void onOperatorSettings(Hashtable data) {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId != R.layout.activity_main) {
      return;
    }
    
    visibleActivity.runOnUiThread(() -> showMainSettings(data));
  }

  
  private void showMainSettings(Hashtable data) {
    if (visibleActivity instanceof MainActivity) {
      ((MainActivity)visibleActivity).showSettings(data);
    }
  }

  @Override
  public void onStatus(Hashtable data) {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId != R.layout.activity_main) {
      return;
    }
    
    visibleActivity.runOnUiThread(() -> updateMainStatus(data));
  }
  
  private void updateMainStatus(Hashtable data) {
    if (visibleActivity instanceof MainActivity) {
      ((MainActivity)visibleActivity).updateStatus(data);
    }
  }

  /**
   * Calls the dashboard directly on the calling thread, after checking that the dashboard layout
   * is visible.
   */
  @Override
  public void onReady() {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId != R.layout.activity_main) {
      return;
    }
    
    ((MainActivity)visibleActivity).onPeerReady();
  }

  
  /**
   * Uses the fixed code "032" in the error title.
   */
  private void showAuthError() {
     showErrorDialog("032", R.string.msg_unable_to_register_user);
   }
   
   /**
    * The code is formatted into the err_msg string for the title. Both buttons only close the
    * dialog.
    */
   private void showErrorDialog(String errorCode, int message) {
     String mex = String.format(getResources().getString(R.string.err_msg), errorCode);
     AlertDialog.Builder builder = new AlertDialog.Builder(visibleActivity);
     builder.setTitle(mex);
     builder.setMessage(message);
     builder.setPositiveButton(R.string.gotosupport, new DialogInterface.OnClickListener()
         {
           @Override
           public void onClick(DialogInterface dialog, int id) {
             dialog.dismiss();
           }
         });
     builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
         {
           @Override
           public void onClick(DialogInterface dialog, int id) {
             dialog.dismiss();
           }
         });
     builder.create();
     builder.show();
   }
   
   private void finishAssistancesActivity() {
     visibleActivity.finish();
   }
   
   /**
    * Dropped when no screen is visible. Code 1019 shows the registration error dialog on any
    * screen. The login codes go to the login screen only when it is visible. List errors show a
    * toast and close the list screen if it is the visible one. For example, code 4 on the
    * dashboard only shows the toast.
    */
   @Override
   public void onErrorCode(int errorCode, final String msg) {
     if (visibleActivity == null) {
       return;
     }
     
     switch (errorCode) {
       case 1019:
         visibleActivity.runOnUiThread(() -> showAuthError());
         return;

       case 1:
       case 2:
       case 12:
       case 13:
       case 100:
       case 101:
       case 102:
         if (visibleLayoutId == R.layout.activity_login) {
           visibleActivity.runOnUiThread(() -> forwardLoginError(errorCode, msg));
         }
         return;

       case 3:
       case 10:
         // showMessageOnUi posts the toast to the UI thread itself, so it is called directly here
         // while the screen finish is posted separately.
         showMessageOnUi(visibleActivity.getResources().getString(R.string.err_agents));
         if (visibleLayoutId == R.layout.activity_agents_list) {
           visibleActivity.runOnUiThread(() -> finishAgentsActivity());
         }
         return;

       case 4:
         showMessageOnUi(visibleActivity.getResources().getString(R.string.err_assistances));
         if (visibleLayoutId == R.layout.activity_assistances_list) {
           visibleActivity.runOnUiThread(() -> finishAssistancesActivity());
         }
         return;

       case 5:
       case 14:
         showMessageOnUi(visibleActivity.getResources().getString(R.string.err_contacts));
         if (visibleLayoutId == R.layout.activity_contacts_list) {
           visibleActivity.runOnUiThread(() -> finishContactsActivity());
         }
         return;

       case 6:
         showMessageOnUi(visibleActivity.getResources().getString(R.string.err_info));
         if (visibleLayoutId == R.layout.activity_info) {
           visibleActivity.runOnUiThread(() -> finishInfoActivity());
         }
         return;

       case 7:
         showMessageOnUi(visibleActivity.getResources().getString(R.string.err_assistance_detail));
         return;

       // Unlike code 7, this code also closes the rename dialog if one is open.
       case 8:
         showMessageOnUi(visibleActivity.getResources().getString(R.string.err_assistance_detail));
         visibleActivity.runOnUiThread(() -> dismissAssistanceDetailDialog());
         return;

       // Closes the operators screen without any toast.
       case 9:
         if (visibleLayoutId == R.layout.activity_operators_list) {
           visibleActivity.runOnUiThread(() -> finishOperatorsActivity());
         }
         return;

       case 11:
         showMessageOnUi(visibleActivity.getResources().getString(R.string.err_change_photo));
         return;

       default:
         return;
     } 
   }

  
  private void finishInfoActivity() {
    visibleActivity.finish();
  }
  
  private void finishOperatorsActivity() {
    visibleActivity.finish();
  }
  
  private void finishContactsActivity() {
    visibleActivity.finish();
  }
  
  private void forwardLoginError(int errorCode, String msg) {
    ((LoginActivity)visibleActivity).onLoginError(errorCode, msg);
  }
  
  private void finishAgentsActivity() {
    visibleActivity.finish();
  }
  
  /**
   * Codes 1 and 2 refresh the viewer client, which onRemoteAccess must already have set; any other
   * code is only logged.
   */
  @Override
  public void onWarning(int warnCode, String str) {
    switch (warnCode) {
      case 1:
      case 2:
        viewerConnection.getClient().refresh();
        return;
    } 
    Log.w("UserInterfaceSwitcher", "unknown warning (Code = " + warnCode + ")");
  }

  @Override
  public void onContacts(Vector contacts, int offset, int count) {
    if (visibleActivity == null) {
      return;
    }
    
    if (visibleLayoutId != R.layout.activity_contacts_list) {
      return;
    }
    
    visibleActivity.runOnUiThread(() -> updateContactsList(contacts, offset, count));
  }

  
  private void updateContactsList(Vector pageItems, int offset, int count) {
    if (visibleActivity instanceof ContactsListActivity) {
      ((ContactsListActivity)visibleActivity).loadContacts(pageItems, offset, count);
    }
  }
  
  /**
   * Relays the traffic totals and the restart flag from the viewer to the peer.
   */
  @Override
  public void onAssistanceEnded(long bytesRecv, long bytesSent, int restartSession) {
    Log.i("UserInterfaceSwitcher", "onAssistanceEnd (bytesRecv = " + bytesRecv + ") (bytesSent = " + bytesSent + ") (restartSession = " + restartSession + ")");
    ClientPeer.getInstance().onTrafficStats(bytesRecv, bytesSent, restartSession);
  }
  
  @Override
  public void onAssistanceBegin(int connType, int restartSession) {
    Log.i("UserInterfaceSwitcher", "onAssistanceBegin (connType = " + connType + ") (restartSession = " + restartSession + ")");
    ClientPeer.getInstance().onAssistanceBegin(connType, restartSession);
  }
  
  /**
   * Passes the viewer's address to the peer.
   */
  @Override
  public void onViewerStarted(String ip, int port) {
    Log.i("UserInterfaceSwitcher", "onViewerStarted " + ip + ":" + port);
    ClientPeer.getInstance().onRemoteAddress(ip, port);
  }
  
  /**
   * Runs before onCreate, so crash reporting is active from the earliest point in the
   * application's start-up. Reports carry the listed fields plus the last 300 logcat lines with
   * timestamps. They are sent by mail in the body rather than as an attachment, after a dialog
   * that lets the user add a comment.
   */
  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    CoreConfigurationBuilder crashReporterBuilder = new CoreConfigurationBuilder(this);
    crashReporterBuilder.setBuildConfigClass(CrashReportConfig.class).setEnabled(true).setReportFormat(StringFormat.KEY_VALUE_LIST)
      .setReportContent(ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.AVAILABLE_MEM_SIZE, ReportField.CUSTOM_DATA, ReportField.USER_COMMENT, ReportField.BRAND, ReportField.USER_IP, ReportField.STACK_TRACE, ReportField.LOGCAT)
      .setLogcatArguments("-t", "300", "-v", "time");
    
    crashReporterBuilder.getPluginConfigurationBuilder(MailSenderConfigurationBuilder.class).setEnabled(true).setMailTo("support@crashreports.example").setReportAsFile(false).setReportFileName("Crash.txt");

    crashReporterBuilder.getPluginConfigurationBuilder(DialogConfigurationBuilder.class).setEnabled(true)
      .setText(getString(R.string.crash_resend))
      .setResPositiveButtonText(R.string.crash_dialog_ok_toast)
      .setResCommentPrompt(R.string.crash_dialog_comment_prompt);

    
    ACRA.init(this, crashReporterBuilder);
  }
}

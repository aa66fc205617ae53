package net.calrinex.liveoperator;

import app.adapter.OperatorListAdapter;
import app.controller.AssistanceActions;
import app.controller.ClientPeer;
import app.welledex.BaseActivity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Hashtable;

import net.calrinex.liveoperator.viewer.LiveOperatorListener;

/**
 * The dashboard after sign-in: the operator's name, photo, status and alarms, the counts of
 * waiting customers, operators and unseen messages (each opens its list) and the button panel.
 */
public class MainActivity extends BaseActivity
    implements DashboardFragment.OnDashboardListener, LiveOperatorListener, CropImageDialog.OnCropListener
{
    /**
     * Request code of the image picker. 4 is taken by the viewer, and 5 is a permission request,
     * not an activity result.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * The crop is a square, 256 by 256.
     */
    private static final int PHOTO_SIZE = 256;

    /**
     * Set only by logout(), so the disconnect that follows shows no connection message.
     */
    private boolean loggingOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar();

        findViewById(R.id.contactsCountBox).setOnClickListener(v -> startActivity(new Intent(this, ContactsListActivity.class)));
        findViewById(R.id.operatorsCountBox).setOnClickListener(v -> startActivity(new Intent(this, OperatorsListActivity.class)));
        findViewById(R.id.unseenCountBox).setOnClickListener(v -> startActivity(new Intent(this, UnseenMessagesActivity.class)));

        // Only on first creation. After a recreation the fragment manager restores the fragment,
        // and adding it again would give two.
        if (savedInstanceState == null)
        {
            addFragment(R.id.dashboardContainer, new DashboardFragment(), "DashboardFragment");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered before refreshStatus, so the answers to its requests are handed to this
        // activity.
        UserInterfaceSwitcher.getInstance().setVisibleActivity(this, R.layout.activity_main);
        refreshStatus();
    }

    // --- what UserInterfaceSwitcher hands on ---

    /**
     * Shows the operator from the loaded settings and asks the controller for the three counts;
     * the answers come back through setContactsCount, setOperatorsCount and
     * setUnseenMessagesCount.
     */
    public void refreshStatus()
    {
        UserInterfaceSwitcher uiSwitcher = UserInterfaceSwitcher.getInstance();
        showOperator(uiSwitcher.getSetting("OperatorName"), uiSwitcher.getSetting("OperatorNick"), uiSwitcher.getSetting("OperatorImageUrl"));

        AssistanceActions controller = ClientPeer.getInstance();
        // Without a controller only the settings are shown. The counts follow when a peer event
        // calls refreshStatus again.
        if (controller == null)
        {
            return;
        }
        controller.requestOperatorList(true);
        controller.onQueueChanged();
        controller.requestContactList();
    }

    /**
     * The settings table (OperatorName, OperatorNick, OperatorImageUrl).
     */
    public void showSettings(Hashtable settings)
    {
        showOperator((String) settings.get("OperatorName"), (String) settings.get("OperatorNick"), (String) settings.get("OperatorImageUrl"));
    }

    /**
     * The operator's own row of the operators list (nick, contactname, imageurl, status code).
     */
    public void updateStatus(Hashtable status)
    {
        String state = (String) status.get("status");
        ((ImageView) findViewById(R.id.operatorStatus)).setImageResource(OperatorListAdapter.statusIcon(state));
        ((TextView) findViewById(R.id.operatorStatusText)).setText("0".equals(state) ? R.string.status_online : R.string.status_offline);
    }

    public void showAlarmText(String msg)
    {
        TextView alarmText = (TextView) findViewById(R.id.alarmText);
        alarmText.setText(msg);
        // Null or empty hides the alarm line.
        alarmText.setVisibility(msg == null || msg.equals("") ? View.GONE : View.VISIBLE);
    }

    public void setContactsCount(int count)
    {
        ((TextView) findViewById(R.id.contactsCount)).setText(String.valueOf(count));
    }

    public void setOperatorsCount(int count)
    {
        ((TextView) findViewById(R.id.operatorsCount)).setText(String.valueOf(count));
    }

    public void setUnseenMessagesCount(int count)
    {
        ((TextView) findViewById(R.id.unseenCount)).setText(String.valueOf(count));
    }

    // The peer events arrive on the controller's threads.

    public void onPeerStarted()
    {
        // Peer events come on the controller's threads, and views may be touched only on the UI
        // thread.
        runOnUiThread(() -> refreshStatus());
    }

    public void onPeerReady()
    {
        runOnUiThread(() -> refreshStatus());
    }

    public void onPeerConnected()
    {
        runOnUiThread(() -> refreshStatus());
    }

    /**
     * The connection is lost: back to the sign-in with a message, unless it is the end of a
     * log-out.
     */
    public void onPeerDisconnected()
    {
        runOnUiThread(() -> returnToLogin(!loggingOut));
    }

    /**
     * The session is closed, which only a log-out does (here or in the viewer): silently.
     */
    public void onPeerClosed()
    {
        runOnUiThread(() -> returnToLogin(false));
    }

    // --- LiveOperatorListener ---

    /**
     * Confirmed in the log-out dialog; the controller reports the closed session (onPeerClosed),
     * which returns to the sign-in.
     */
    @Override
    public void logout()
    {
        loggingOut = true;
        ClientPeer.getInstance().logout();
    }

    @Override
    public void onOperatorSelected()
    {
        // The dashboard shows no operator dialog; nothing to close.
    }

    // --- the button panel ---

    @Override
    public void onVideoClicked()
    {
        startActivity(new Intent(this, AgentsListActivity.class));
    }

    /**
     * Needs the storage permission (operation 5); when it must be asked for, the answer comes back
     * in onRequestPermissionsResult.
     */
    @Override
    public void onPhotoClicked()
    {
        if (checkPermissions(5))
        {
            pickImage();
        }
    }

    @Override
    public void onChatClicked()
    {
        startActivity(new Intent(this, OperatorsListActivity.class));
    }

    @Override
    public void onMicClicked()
    {
        startActivity(new Intent(this, ContactsListActivity.class));
    }

    @Override
    public void onHelpClicked()
    {
        startActivity(new Intent(this, InfoActivity.class));
    }

    @Override
    public void onLogoutClicked()
    {
        UserInterfaceSwitcher.getInstance().onLogoutRequested();
    }

    @Override
    public void onSettingsClicked()
    {
        startActivity(new Intent(this, AssistancesListActivity.class));
    }

    // --- the new photo ---

    private void pickImage()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 5 is the request made by onPhotoClicked. A denied permission does nothing.
        if (requestCode == 5 && isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            pickImage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The viewer (started by UserInterfaceSwitcher.onRemoteAccess with request code 4) asked to sign out.
        if (requestCode == 4 && resultCode == RESULT_FIRST_USER)
        {
            logout();
            // Return so the viewer's result is not read as a picked image.
            return;
        }
        // A cancelled or empty pick does nothing.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null)
        {
            return;
        }
        UserInterfaceSwitcher.getInstance().setImageUri(data.getData());
        CropImageDialog.newInstance(data.getData(), PHOTO_SIZE, PHOTO_SIZE).show(getFragmentManager(), "crop_image");
    }

    /**
     * Uploads the cropped photo and shows it; a crop tapped before the image was loaded gives no
     * bitmap and is ignored.
     */
    @Override
    public void onCropped(Bitmap croppedBitmap)
    {
        if (croppedBitmap == null)
        {
            return;
        }
        // Kept in the switcher after upload, so showOperator prefers it to the settings address
        // until returnToLogin clears it.
        ClientPeer.getInstance().changePhoto(croppedBitmap);
        UserInterfaceSwitcher.getInstance().setOperatorImage(croppedBitmap);
        ((ImageView) findViewById(R.id.operatorImage)).setImageBitmap(croppedBitmap);
    }

    // --- helpers ---

    /**
     * The photo just uploaded while there is one, else the one at the settings' address.
     */
    private void showOperator(String name, String nick, String imageUrl)
    {
        ((TextView) findViewById(R.id.operatorName)).setText(name);
        ((TextView) findViewById(R.id.operatorNick)).setText(nick);

        UserInterfaceSwitcher uiSwitcher = UserInterfaceSwitcher.getInstance();
        ImageView photo = (ImageView) findViewById(R.id.operatorImage);
        // While a bitmap is held, the image address is not loaded.
        if (uiSwitcher.getOperatorImage() != null)
        {
            photo.setImageBitmap(uiSwitcher.getOperatorImage());
        }
        else
        {
            uiSwitcher.getImageCacheInstance().load(imageUrl, photo, R.drawable.contact01);
        }
    }

    private void returnToLogin(boolean connectionLost)
    {
        // Both the lost connection and the closed session may be reported; one return is enough.
        if (isFinishing())
        {
            return;
        }
        if (connectionLost)
        {
            Toast.makeText(getApplicationContext(), R.string.isp_problem, Toast.LENGTH_LONG).show();
        }
        // Cleared so the next sign-in does not show this operator's photo.
        UserInterfaceSwitcher.getInstance().setOperatorImage(null);

        Intent intent = new Intent(this, LoginActivity.class);
        // Clears the whole task, lists and chats included, so Back from the sign-in cannot reach
        // them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // After finish, isFinishing is true, which stops a second report from returning twice.
        finish();
    }
}

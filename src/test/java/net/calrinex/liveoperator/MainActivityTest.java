/*
 * Robolectric tests of the dashboard screen. Each test signs in through StubServerSession.signIn
 * against the stub server, and SignalingSocket clients play a waiting customer and a second
 * operator. The tests click views, then poll with await until the server traffic shows on screen,
 * and then check the text, the started intents or the settings. Sockets are kept in fields so that
 * the @After method closes any a test opened, whatever the test's outcome.
 */
package net.calrinex.liveoperator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.canhub.cropper.CropImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static net.calrinex.liveoperator.StubServerSession.await;
import static net.calrinex.liveoperator.StubServerSession.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Null unless the test opened them, so closeSockets skips a test that opened only one or none.
     */
    private SignalingSocket marco, mario;

    @After
    public void closeSockets() throws Exception {
        if (marco != null) marco.close();
        if (mario != null) mario.close();
    }

    /**
     * Reads the view's current text as a String; a view that is not a TextView makes the cast
     * throw ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsOperatorAndLiveCounts() throws Exception {
        // The customer connects before signing in, so the waiting count can reach 1 without any
        // action on the dashboard.
        mario = SignalingSocket.customer("mario");
        MainActivity main = signIn("anna", "anna2024");
        // Name and count arrive asynchronously, so both are polled together rather than asserted
        // once.
        await("the operator and a waiting customer",
                () -> text(main, R.id.operatorName).equals("Anna Rossi") && text(main, R.id.contactsCount).equals("1"));
        assertEquals("anna", text(main, R.id.operatorNick));
        // The second operator connects only after the dashboard is up, so the operators count
        // checked next has to change while the screen is open.
        marco = SignalingSocket.operator("marco", "marco2024");
        await("an operator online", () -> text(main, R.id.operatorsCount).equals("1"));
        assertEquals("online", text(main, R.id.operatorStatusText));
    }

    /** On a 360x640 dp phone too: the last button and its word scroll into view. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void buttonsAndCountsOpenTheirScreens() throws Exception {
        MainActivity main = signIn("anna", "anna2024");
        ShadowActivity shadow = shadowOf(main);
        // The label is the second child (index 1) of the logout button's parent;
        // requestRectangleOnScreen with immediate=true scrolls it into view without animation.
        View word = ((ViewGroup) main.findViewById(R.id.logout).getParent()).getChildAt(1);
        word.requestRectangleOnScreen(new Rect(0, 0, word.getWidth(), word.getHeight()), true);
        Rect shown = new Rect();
        // getGlobalVisibleRect is false when nothing is visible, and the height check fails for a
        // label cut off at the edge of the small screen.
        assertTrue(word.getGlobalVisibleRect(shown) && shown.height() > 0 && shown.height() == word.getHeight());
        // Each pair is a clickable view id and the activity its click must start; two entry points
        // each lead to ContactsListActivity and to OperatorsListActivity.
        Object[][] opens = {
            {R.id.video, AgentsListActivity.class}, {R.id.chat, OperatorsListActivity.class},
            {R.id.mic, ContactsListActivity.class}, {R.id.help, InfoActivity.class},
            {R.id.settings, AssistancesListActivity.class}, {R.id.contactsCountBox, ContactsListActivity.class},
            {R.id.operatorsCountBox, OperatorsListActivity.class}, {R.id.unseenCountBox, UnseenMessagesActivity.class},
        };
        for (Object[] o : opens) {
            main.findViewById((Integer) o[0]).performClick();
            // getNextStartedActivity consumes the start, so each click is matched only with its
            // own; a click that starts nothing gives null and the assertion reports it.
            Intent started = shadow.getNextStartedActivity();
            assertEquals(((Class<?>) o[1]).getName(), started == null ? null : started.getComponent().getClassName());
        }
        main.findViewById(R.id.logout).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels the logout, so no activity may be started.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(shadow.getNextStartedActivity());
        main.findViewById(R.id.logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda hand out the intent it polled, since a lambda can
        // only capture effectively final locals.
        Intent[] login = new Intent[1];
        await("the sign-in screen", () -> (login[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void photoIsPickedCroppedUploadedAndShown() throws Exception {
        MainActivity main = signIn("anna", "anna2024");
        // The singleton holds the settings and the operator image that the dashboard displays.
        UserInterfaceSwitcher ui = UserInterfaceSwitcher.getInstance();
        // Taken before the upload; the end of the upload is later detected by this value changing.
        String oldUrl = ui.getSetting("OperatorImageUrl");
        ShadowActivity shadow = shadowOf(main);

        main.findViewById(R.id.photo).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Request code 5 is the code passed back to onRequestPermissionsResult below.
        assertEquals(5, asked.requestCode);
        // Robolectric records the permission request as a started activity; consuming it here
        // makes the next lookup return the picker.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivityForResult().intent.getAction());
        // Grants the permissions in the shadow application and then calls the callback by hand, as
        // if the user had approved; the activity answers by starting ACTION_GET_CONTENT.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(5, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        File png = new File(main.getCacheDir(), "new-photo.png");
        // A blank 400x300 PNG is wider than it is tall, so the square image checked at the end
        // shows that the crop step took effect.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        // Delivers the file's Uri as the picker's RESULT_OK, matched to the picker request by its
        // intent.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        await("the crop dialog", () -> main.getFragmentManager().findFragmentByTag("crop_image") != null);
        DialogFragment crop = (DialogFragment) main.getFragmentManager().findFragmentByTag("crop_image");
        CropImageView cropper = crop.getDialog().findViewById(R.id.cropImageView);
        // getWholeImageRect stays null until the cropper has loaded the image, so the crop button
        // is pressed only after that.
        await("the image in the cropper", () -> cropper.getWholeImageRect() != null);
        crop.getDialog().findViewById(R.id.btnCrop).performClick();

        await("the new photo's address", () -> !oldUrl.equals(ui.getSetting("OperatorImageUrl")));
        ImageView photo = main.findViewById(R.id.operatorImage);
        // assertSame requires the shown bitmap to be the very object held by the switcher.
        assertSame(ui.getOperatorImage(), ((BitmapDrawable) photo.getDrawable()).getBitmap());
        assertEquals(ui.getOperatorImage().getWidth(), ui.getOperatorImage().getHeight());
        assertNotEquals(oldUrl, ui.getSetting("OperatorImageUrl"));
    }
}

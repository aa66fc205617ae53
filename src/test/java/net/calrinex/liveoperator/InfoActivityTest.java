/*
 * Opens the info screen from the dashboard's help button as marco and compares seven text views
 * with the account and licence values of the stub server. It waits until the name view is shown
 * with text, then pairs expected[i] with ids[i], so both arrays must keep the same order and
 * length.
 */
package net.calrinex.liveoperator;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static net.calrinex.liveoperator.StubServerSession.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /** The help button shows the signed-in operator's account and licence (request id 10). */
    @Test
    public void showsTheOperatorsInfo() throws Exception {
        InfoActivity screen = ListScreens.open(R.id.help, InfoActivity.class);
        TextView name = screen.findViewById(R.id.info_name);
        await("the info", () -> name.isShown() && name.getText().length() > 0);
        String[] expected = {"Bianchi Marco", "en", "credentials", "12345", "Calrinex Demo Srl", "Trial licence", "2099-12-31"};
        int[] ids = {R.id.info_name, R.id.info_language, R.id.info_access, R.id.info_company, R.id.info_companyoid,
                R.id.info_license_type, R.id.info_license_expire};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], ((TextView) screen.findViewById(ids[i])).getText().toString());
        }
    }
}

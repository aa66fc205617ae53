/*
 * Opens the assistances list from the dashboard's settings button as marco and checks that the
 * data file's three assistances close the list, newest first. It then submits a search and checks
 * each column of the single row left.
 */
package net.calrinex.liveoperator;

import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static net.calrinex.liveoperator.ListScreens.rows;
import static net.calrinex.liveoperator.StubServerSession.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AssistancesListActivityTest {

    /** The assistances show newest first with their state, when/who and what; search narrows them. */
    @Test
    public void showsTheAssistancesAndFiltersBySearch() throws Exception {
        AssistancesListActivity screen = ListScreens.open(R.id.settings, AssistancesListActivity.class);
        ListView list = screen.findViewById(R.id.statusList);
        // Sessions run by other tests add newer assistances in front of the data file's three.
        await("the assistances", () -> rows(list, R.id.statusName).size() >= 3);
        List<String> names = rows(list, R.id.statusName);
        // Only the tail of the list is compared, so rows added in front by other sessions do not
        // matter. Printer setup, the oldest of the three, is last.
        assertEquals(Arrays.asList("VPN access", "Invoice export", "Printer setup"), names.subList(names.size() - 3, names.size()));
        // The search result is awaited rather than asserted at once, since the list changes only
        // after the query is handled.
        Toolbar toolbar = screen.findViewById(R.id.app_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search_assistances).getActionView()).setQuery("printer setup", true);
        await("the search result", () -> rows(list, R.id.statusName).equals(Arrays.asList("Printer setup")));
        assertEquals(Arrays.asList("closed"), rows(list, R.id.statusState));
        // The when column joins three values with " - "; the detail column joins three more the
        // same way.
        assertEquals(Arrays.asList("2024-03-04 10:12 - Mario Neri - anna"), rows(list, R.id.statusWhen));
        assertEquals(Arrays.asList("pc-reception - remote control - 00:12:40"), rows(list, R.id.statusDetail));
    }
}

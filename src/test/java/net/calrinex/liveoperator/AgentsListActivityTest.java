/*
 * Robolectric tests of the agents list screen, opened from the dashboard's video button after
 * signing in as marco against the stub server. Replies from the server arrive later, so each check
 * polls with await until the nick column matches. The tests cover the default filter, the
 * navigation entries and search, the alarm dialog, paging through PeerListFragment's
 * currentOffset, hasMore and loading, and a failing request. The liveoperator.server.url system
 * property holds the server address. One test points it at a missing path and restores it in
 * finally so later tests still reach the server.
 */
package net.calrinex.liveoperator;

import android.app.Dialog;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.welledex.PeerListFragment;

import static net.calrinex.liveoperator.ListScreens.rows;
import static net.calrinex.liveoperator.StubServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AgentsListActivityTest {

    private AgentsListActivity screen;
    private ListView list;

    /**
     * Every test calls this first; it sets the screen and list fields the other helpers read.
     */
    private void open() throws Exception {
        screen = ListScreens.open(R.id.video, AgentsListActivity.class);
        list = screen.findViewById(R.id.peerlist);
    }

    /**
     * Compares the whole nick column in order, so extra or reordered rows keep the wait going.
     */
    private void awaitNicks(String... nicks) {
        await("agents " + Arrays.toString(nicks), () -> rows(list, R.id.peerNick).equals(Arrays.asList(nicks)));
    }

    /** The first filter (agents marco controls) is chosen on opening; each row shows nick and seat. */
    @Test
    public void showsTheAgentsOfTheServer() throws Exception {
        open();
        awaitNicks("pc-reception", "laptop-sales");
        assertEquals(Arrays.asList("Reception - Front desk PC", "Sales laptop"), rows(list, R.id.peerSeat));
    }

    /** Each navigation entry asks the server for its own agents; the search text narrows them. */
    @Test
    public void navigationAndSearchFilterTheRows() throws Exception {
        open();
        awaitNicks("pc-reception", "laptop-sales");
        // With the stub data, navigation entry 3 returns only laptop-sales and entry 1 returns all
        // three agents.
        screen.getSupportActionBar().setSelectedNavigationItem(3);
        awaitNicks("laptop-sales");
        screen.getSupportActionBar().setSelectedNavigationItem(1);
        awaitNicks("pc-reception", "srv-accounting", "laptop-sales");
        // The query is submitted, and "accounting" matches only srv-accounting's row.
        Toolbar toolbar = screen.findViewById(R.id.app_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search_agents).getActionView()).setQuery("accounting", true);
        awaitNicks("srv-accounting");
    }

    /** With alarms shown, a row shows its alarms and a click opens the agent's alarm list. */
    @Test
    public void alarmsOpenTheAlarmDialog() throws Exception {
        open();
        screen.getSupportActionBar().setSelectedNavigationItem(2);
        awaitNicks("pc-reception");
        // Entry 2 shows only pc-reception, and its row shows the first alarm label, while the
        // dialog below lists both alarms.
        assertEquals(Arrays.asList("Disk C:"), rows(list, R.id.peerAlarms));
        // A null view is enough for performItemClick; position 0 is pc-reception.
        list.performItemClick(null, 0, 0);
        await("the alarm dialog", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        ListView alarms = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(Arrays.asList("Disk C:", "Antivirus"), rows(alarms, R.id.alarmLabel));
        assertEquals(Arrays.asList("92% used", "up to date"), rows(alarms, R.id.alarmValue));
    }

    /** A full page lets a scroll near the end ask the next offset; a short page ends paging. */
    @Test
    public void scrollingNearTheEndLoadsTheNextPage() throws Exception {
        open();
        awaitNicks("pc-reception", "laptop-sales");
        PeerListFragment agents = (PeerListFragment) screen.getSupportFragmentManager().findFragmentByTag("AgentsListFragment");
        // Two rows from the server make a short page, so paging is already off.
        assertFalse(agents.hasMore);
        Vector page = new Vector();
        for (int i = 0; i < 40; i++) {
            Hashtable row = new Hashtable();
            row.put("nick", "pc-" + i);
            page.add(row);
        }
        // Forty rows, a full page, turn hasMore on.
        agents.loadFromVector(page, 0, 40);
        assertTrue(agents.hasMore);
        // First visible 0 plus 10 visible reaches only 10 of 40 and starts no load. First visible
        // 26 plus 10 reaches 36 of 40, close enough to the end to set loading.
        agents.onScroll(list, 0, 10, 40);
        assertFalse(agents.loading);
        agents.onScroll(list, 26, 10, 40);
        assertTrue(agents.loading);
        // After the reply, currentOffset records 40 and the short page turns hasMore off; the
        // adapter still counts 40 rows.
        await("the page at offset 40", () -> !agents.loading);
        assertEquals(40, agents.currentOffset);
        assertFalse(agents.hasMore);
        assertEquals(40, list.getAdapter().getCount());
    }

    /** A list request that fails shows its message and closes the screen. */
    @Test
    public void failedRequestShowsItsMessageAndFinishes() throws Exception {
        open();
        awaitNicks("pc-reception", "laptop-sales");
        // The next list request goes to a path the server does not serve, so it fails.
        String url = System.getProperty("liveoperator.server.url");
        System.setProperty("liveoperator.server.url", url + "/gone");
        try {
            screen.getSupportActionBar().setSelectedNavigationItem(1);
            await("the screen to close", screen::isFinishing);
        } finally {
            System.setProperty("liveoperator.server.url", url);
        }
        // The failure message is the err_agents string, shown as a toast.
        assertEquals(screen.getString(R.string.err_agents), ShadowToast.getTextOfLatestToast());
    }
}

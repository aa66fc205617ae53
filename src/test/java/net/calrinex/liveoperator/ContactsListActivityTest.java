/*
 * Robolectric tests of the contacts screen, opened from the dashboard's mic button. The screen has
 * a waiting-queue page, shown first, and a contacts page on navigation entry 1. The first test
 * acts as a customer: it writes a LOGIN DmCommand through MessageWriter to the stub server's
 * signaling port, then waits for his row in the queue. The other tests go through openContacts,
 * which fills the contacts and list fields and returns the search item. They read dialog items
 * through entries.
 */
package net.calrinex.liveoperator;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.command.DmCommand;
import app.protocol.MessageWriter;

import static net.calrinex.liveoperator.ListScreens.rows;
import static net.calrinex.liveoperator.StubServerSession.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsListActivityTest {

    /**
     * The first page lists the customers waiting in the queue: one logs in on the signaling socket;
     * his details show on this page.
     */
    @Test
    public void waitingPageShowsACustomerWhoLoggedIn() throws Exception {
        ContactsListActivity screen = ListScreens.open(R.id.mic, ContactsListActivity.class);
        ListView list = screen.findViewById(R.id.peerSelectList);
        DmCommand login = new DmCommand();
        login.setCommand("LOGIN");
        login.addParameter("Nick", "mario");
        login.addParameter("Kind", "user");
        login.addParameter("Label", "Mario Neri - printer does not print");
        // The socket stays open until the block ends, so the customer's login is still live while
        // the page is checked.
        try (Socket customer = new Socket("127.0.0.1", StubServerSession.server().signalingPort())) {
            new MessageWriter(customer.getOutputStream()).write(login);
            await("mario in the queue", () -> rows(list, R.id.waitingNick).contains("mario"));
            // The row is found by nick, so customers from other sessions in the queue do not shift
            // the expected position.
            int row = rows(list, R.id.waitingNick).indexOf("mario");
            assertEquals("Mario Neri - printer does not print", rows(list, R.id.waitingLabel).get(row));
            // The row click opens a menu dialog; its item 1 leads to the contact detail,
            // recognised below by its title.
            list.performItemClick(null, row, row);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            String title = screen.getString(R.string.contact_detail_title);
            // The detail dialog appears after a round trip, so the test polls the latest dialog's
            // title. String.valueOf turns a missing title into "null" instead of failing.
            await("mario's details", () -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            assertEquals(Arrays.asList("Phone: 025550101", "E-mail: mario.neri@example.com"), entries(ShadowAlertDialog.getLatestAlertDialog()));
            assertFalse(screen.isFinishing());
        }
    }

    /**
     * Turns the dialog's items into strings so whole lists can be compared with equals.
     */
    private static List<String> entries(AlertDialog dialog) {
        List<String> entries = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            entries.add(item.toString());
        }
        return entries;
    }

    /**
     * Set by openContacts and read by the tests that follow it.
     */
    private ContactsListActivity contacts;
    private ListView list;

    /** Switches to the contacts page (navigation entry 1), which shows the search item. */
    private MenuItem openContacts() throws IOException {
        contacts = ListScreens.open(R.id.mic, ContactsListActivity.class);
        MenuItem search = ((Toolbar) contacts.findViewById(R.id.app_toolbar)).getMenu().findItem(R.id.search_contacts);
        // The search item stays hidden on the waiting page and appears only once the contacts page
        // is shown.
        assertFalse(search.isVisible());
        contacts.getSupportActionBar().setSelectedNavigationItem(1);
        // list is assigned inside the poll because the userList view may not exist until the page
        // switch is done. The null check keeps rows from failing meanwhile.
        await("the contacts", () -> (list = contacts.findViewById(R.id.userList)) != null
                && rows(list, R.id.userName).equals(Arrays.asList("Mario Neri", "Giulia Conti", "Paolo Gallo")));
        assertTrue(search.isVisible());
        return search;
    }

    /** Contact rows show name, company and how to reach them; the search text narrows them. */
    @Test
    public void contactsPageShowsRowsAndFiltersBySearch() throws Exception {
        MenuItem search = openContacts();
        assertEquals("Neri Stampa", rows(list, R.id.userCompany).get(0));
        // The reach column joins phone and e-mail with two spaces.
        assertEquals("+39 02 5550101  mario.neri@example.com", rows(list, R.id.userReach).get(0));
        ((SearchView) search.getActionView()).setQuery("conti", true);
        // The query "conti" is submitted, and only Giulia Conti's row remains.
        await("the search result", () -> rows(list, R.id.userName).equals(Arrays.asList("Giulia Conti")));
    }

    /**
     * A contact's click opens its detail: phone numbers (a short token joins the next one) before
     * e-mails; choosing an e-mail opens a mail chooser for that address.
     */
    @Test
    public void contactDetailListsPhonesAndEmails() throws Exception {
        openContacts();
        // Position 1 is Giulia Conti in the order checked by openContacts.
        list.performItemClick(null, 1, 1);
        await("the detail dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(contacts.getString(R.string.contact_detail_title), shadowOf(dialog).getTitle().toString());
        assertEquals(Arrays.asList("Phone: 065550202", "E-mail: giulia.conti@example.com"), entries(dialog));
        // Item 1 is the e-mail entry. The started intent is a chooser that wraps an ACTION_SEND
        // intent in EXTRA_INTENT, with the address as a one-element EXTRA_EMAIL array.
        shadowOf(dialog).clickOnItem(1);
        Intent chooser = shadowOf(contacts).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"giulia.conti@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}

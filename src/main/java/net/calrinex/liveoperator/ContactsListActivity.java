/*
 * Switches between two pages, waiting users and contacts, chosen from an action-bar spinner. It
 * also shows a chooser with a contact's phone numbers and e-mail addresses, which either places a
 * call or opens an e-mail composer. The fragment container holds a PeerSelectFragment tagged
 * "WaitingUsersFragment" or a UserListFragment tagged "ContactsListFragment", and the load and
 * search methods find each one by tag. Calling needs the CALL_PHONE permission: without it, the
 * number is stored and the permission requested, and onRequestPermissionsResult dials the stored
 * number once the permission is granted.
 */
package net.calrinex.liveoperator;

import app.welledex.BaseActivity;
import app.welledex.PeerSelectFragment;
import app.welledex.UserListFragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import app.util.AppLog;

import net.calrinex.liveoperator.peer.data.Contact;

public class ContactsListActivity extends BaseActivity implements SearchView.OnQueryTextListener, ActionBar.OnNavigationListener {
    /**
     * Calls at once when CALL_PHONE is held; otherwise it remembers the URI and asks for the
     * permission with request code 1, which onRequestPermissionsResult matches.
     */
    private void dial(String uri) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            this.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(uri)));
        } else {
            this.pendingNumber = uri;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        }
    }

    /**
     * Builds one dialog row per phone number, then one per e-mail address, so row indices up to
     * phoneEntryCount - 1 are phones and the rest are e-mails.
     */
    public void showContactDetail(Contact contact) {
        System.out.println("loindUserDetail " + contact.email);
        final Resources resources = this.getResources();
        String title = resources.getString(R.string.contact_detail_title);
        final ArrayList<String> phoneNumbers = new ArrayList<String>();
        final String telephone = contact.telephone;
        if (telephone != null && !telephone.equals("")) {
            // The phone text is split on whitespace.
            final StringTokenizer phoneTokenizer = new StringTokenizer(contact.telephone);
            String prefix = "";
            while (phoneTokenizer.hasMoreElements()) {
                final String token = phoneTokenizer.nextToken();
                // Tokens of up to four characters are kept as a prefix of the next number.
                if (token.length() > 4) {
                    // Example: "12 3456789" gives the single number "123456789", joined without a
                    // space; a short token followed by another short token is replaced, and a
                    // short last token is dropped.
                    phoneNumbers.add(prefix + token);
                    prefix = "";
                } else {
                    prefix = token;
                }
            }
        }
        final ArrayList<String> emailAddresses = new ArrayList<String>();
        final String email = contact.email;
        if (email != null && !email.equals("")) {
            // Each whitespace-separated e-mail token becomes its own row.
            final StringTokenizer emailTokenizer = new StringTokenizer(contact.email);
            while (emailTokenizer.hasMoreElements()) {
                emailAddresses.add(emailTokenizer.nextToken());
            }
        }
        final ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
        for (final String phoneNumber : phoneNumbers) {
            entries.add(resources.getString(R.string.contact_phone_label) + " " + phoneNumber);
        }
        // Recorded before the e-mail rows are added; the click handler uses it as the boundary
        // between phone and e-mail rows.
        final int phoneEntryCount = entries.size();
        for (final String emailAddress : emailAddresses) {
            entries.add(resources.getString(R.string.contact_email_label) + " " + emailAddress);
        }
        final int entryCount = entries.size();
        // A contact with no numbers and no addresses opens no dialog.
        if (entryCount == 0) {
            return;
        }
        final CharSequence[] entryArray = new CharSequence[entryCount];
        entries.toArray(entryArray);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setItems(entryArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Example: with two phones and one e-mail, rows 0 and 1 dial, and row 2 maps to
                // e-mail index 2 - 2 = 0.
                if (which <= phoneEntryCount - 1) {
                    final String uri = "tel:" + phoneNumbers.get(which);
                    ContactsListActivity.this.dial(uri);
                } else {
                    // Opens a chooser over apps that accept ACTION_SEND, with the chosen address
                    // and fixed subject and body text.
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddresses.get(which - phoneEntryCount)});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "subject");
                    intent.putExtra(Intent.EXTRA_TEXT, "mail body");
                    ContactsListActivity.this.startActivity(Intent.createChooser(intent, ""));
                }
            }
        });
        builder.create();
        builder.show();
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        return false;
    }

    /**
     * Forwards a loaded page to the contacts list; the page is dropped when that list is not
     * showing.
     */
    public void loadContacts( Vector<Contact> to_add, int offset, int total) {
        UserListFragment userListFragment = (UserListFragment) this.findFragment("ContactsListFragment");
        if (userListFragment != null) {
            userListFragment.onPageLoaded(to_add, offset, total);
        }
    }

    /**
     * Forwards waiting users to the waiting-users page; they are dropped when that page is not
     * showing.
     */
    public void loadWaitingUsers(final Vector users) {
        final PeerSelectFragment peerSelectFragment = (PeerSelectFragment)this.findFragment("WaitingUsersFragment");
        if (peerSelectFragment != null) {
            peerSelectFragment.setPeers(users);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_contacts_list);
        this.setContentView(R.layout.activity_contacts_list);
        this.switchTo(R.layout.activity_contacts_list);
        this.setupToolbar();
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            final ArrayAdapter spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.contacts_pages, android.R.layout.simple_spinner_dropdown_item);
            supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            supportActionBar.setListNavigationCallbacks(spinnerAdapter, this);
        }
        // The waiting-users page is added only on a fresh start and only when the layout has a
        // container; after recreation, the restored fragment is left in place.
        if (this.findViewById(R.id.fragment_container) != null && savedInstanceState == null) {
            final PeerSelectFragment peerSelectFragment = new PeerSelectFragment();
            this.addFragment(R.id.fragment_container, peerSelectFragment, "WaitingUsersFragment");
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_contacts, menu);
        final SearchView searchView = (SearchView)menu.findItem(R.id.search_contacts).getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }
        // Hidden at first; onNavigationItemSelected shows it only for the contacts page.
        menu.findItem(R.id.search_contacts).setVisible(false);
        // Kept so that onNavigationItemSelected can toggle the search item.
        this.optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Code 1 is the request that dial makes.
        if (requestCode == 1) {
            if (this.isPermissionGranted(permissions, grantResults, Manifest.permission.CALL_PHONE)) {
                AppLog.info("ContactsListActivity", "CALL_PHONE permission granted");
                // pendingNumber holds the tel: URI that dial saved before asking.
                this.dial(this.pendingNumber);
            } else {
                AppLog.warn("ContactsListActivity", "CALL_PHONE permission denied");
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        final UserListFragment userListFragment = (UserListFragment)this.findFragment("ContactsListFragment");
        if (userListFragment != null) {
            userListFragment.setFilter(query);
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(final int position, final long id) {
        // Selections that arrive before the options menu exists are ignored, because the search
        // item cannot be toggled yet.
        if (this.optionsMenu == null) {
            return false;
        }
        if (position == 1) {
            this.optionsMenu.findItem(R.id.search_contacts).setVisible(true);
            // Each time position 1 is selected, a new contacts list replaces the container's
            // content.
            final UserListFragment userListFragment = new UserListFragment();
            this.replaceFragment(R.id.fragment_container, userListFragment, "ContactsListFragment");
        } else if (position == 0) {
            this.optionsMenu.findItem(R.id.search_contacts).setVisible(false);
            // Position 0 reuses an existing waiting-users fragment and creates a new one only when
            // none is found.
            final PeerSelectFragment peerSelectFragment = (PeerSelectFragment)this.findFragment("WaitingUsersFragment");
            if (peerSelectFragment == null) {
                final PeerSelectFragment newFragment = new PeerSelectFragment();
                this.replaceFragment(R.id.fragment_container, newFragment, "WaitingUsersFragment");
            }
        }
        // Returns false whichever page was chosen.
        return false;
    }
    /**
     * Set in onCreateOptionsMenu; null until then.
     */
    private Menu optionsMenu = null;

    /**
     * The tel: URI waiting for the CALL_PHONE result; null until dial has to ask for the
     * permission.
     */
    private String pendingNumber = null;
}

/*
 * Shows a searchable list of agents hosted in a PeerListFragment, with a list-navigation spinner
 * in the action bar. The fragment is added under the tag "AgentsListFragment", and every later
 * call finds it by that tag. A search submit sets its filter, a spinner choice sets its four
 * permission flags, and loadAgents hands it a page of data.
 */
package net.calrinex.liveoperator;

import app.welledex.BaseActivity;
import app.welledex.PeerListFragment;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NavUtils;

import java.util.Vector;

public class AgentsListActivity extends BaseActivity implements SearchView.OnQueryTextListener, ActionBar.OnNavigationListener {


    @Override
    public boolean onQueryTextChange(final String newText) {
        // Returning false leaves typing to the SearchView's default handling; the list is filtered
        // only on submit.
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_agents_list);
        this.switchTo(R.layout.activity_agents_list);
        this.setupToolbar();
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            // The spinner takes the place of the title in the action bar.
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            final String[] stringArray = this.getResources().getStringArray(R.array.agents_filters);
            // Spinner entries come from the agents_filters array; their order fixes the positions
            // handled in onNavigationItemSelected.
            final ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.nav_spinner_item, stringArray);
            supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            supportActionBar.setListNavigationCallbacks(adapter, this);
        }
        // The shareApplication setting is passed into the fragment's factory method.
        final boolean settingEnabled = UserInterfaceSwitcher.getInstance().isSettingEnabled("shareApplication");
        final PeerListFragment peerListFragment = PeerListFragment.newInstance(settingEnabled);
        // Added on every onCreate call, under the tag that the other methods search for.
        this.addFragment(R.id.fragment_container, peerListFragment, "AgentsListFragment");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_agents, menu);
        final SearchView searchView = (SearchView)menu.findItem(R.id.search_agents).getActionView();
        if (searchView != null) {
            // Routes search submits and text changes to this activity's query callbacks.
            searchView.setOnQueryTextListener(this);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Only the action bar's up arrow is handled here, by returning to the parent activity; any
        // other item goes to BaseActivity.
        if (itemId != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(final String filter) {
        final PeerListFragment peerListFragment = (PeerListFragment)this.findFragment("AgentsListFragment");
        if (peerListFragment != null) {
            peerListFragment.setFilter(filter);
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(final int position, final long id) {
        // Exactly one flag is true for positions 0 to 3; any other position passes all four flags
        // as false.
        final boolean firstSelected = position == 0;
        final boolean secondSelected = position == 1;
        final boolean thirdSelected = position == 2;
        final boolean fourthSelected = position == 3;
        final PeerListFragment peerListFragment = (PeerListFragment)this.findFragment("AgentsListFragment");
        if (peerListFragment != null) {
            peerListFragment.setPermissions(firstSelected, secondSelected, thirdSelected, fourthSelected);
        }
        // Returning false reports the selection as not consumed.
        return false;
    }

    public void loadAgents(final Vector vector, final int offset, final int total) {
        final PeerListFragment peerListFragment = (PeerListFragment)this.findFragment("AgentsListFragment");

        // When the fragment is not found, the data is dropped after an error log.
        if(peerListFragment == null){
            Log.e("AgentsListActivity", "null fragment AgentsList");
            return;
        }

        peerListFragment.loadFromVector(vector, offset, total);
    }
}

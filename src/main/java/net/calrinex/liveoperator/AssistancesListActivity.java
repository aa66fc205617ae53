/*
 * Shows assistances in a StatusListFragment added under the tag "AssistancesListFragment", with an
 * up arrow, a fixed title and a search view in the action bar. A search submit sets the fragment's
 * status filter, and loadAssistances passes it a page of data. Both look the fragment up by tag
 * and do nothing when it is missing.
 */
package net.calrinex.liveoperator;

import app.welledex.BaseActivity;
import app.welledex.StatusListFragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NavUtils;

import java.util.Vector;

public class AssistancesListActivity extends BaseActivity implements SearchView.OnQueryTextListener {


    @Override
    public boolean onQueryTextChange(final String newText) {
        // Returning false leaves typing to the SearchView; filtering happens only on submit.
        return false;
    }

    public void loadAssistances(final Vector vector, final int offset, final int total) {
        final StatusListFragment statusListFragment = (StatusListFragment)this.findFragment("AssistancesListFragment");
        // If the fragment is missing, the page is dropped without a log entry.
        if (statusListFragment != null) {
            statusListFragment.loadFromVector(vector, offset, total);
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_assistances_list);
        this.switchTo(R.layout.activity_assistances_list);
        this.setupToolbar();
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            // Hides the home icon while keeping the up arrow.
            supportActionBar.setDisplayShowHomeEnabled(false);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.setActionBarTitleRes(R.string.title_assistances);
        final StatusListFragment statusListFragment = new StatusListFragment();
        // Added on every onCreate call, under the tag that loadAssistances and onQueryTextSubmit
        // look for.
        this.addFragment(R.id.fragment_container, statusListFragment, "AssistancesListFragment");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_assistances, menu);
        final SearchView searchView = (SearchView)menu.findItem(R.id.search_assistances).getActionView();
        if (searchView != null) {
            // Sends search submits to onQueryTextSubmit.
            searchView.setOnQueryTextListener(this);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Only the up arrow is handled, by returning to the parent activity; other items go to
        // BaseActivity.
        if (itemId != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(final String statusFilter) {
        final StatusListFragment statusListFragment = (StatusListFragment)this.findFragment("AssistancesListFragment");
        if (statusListFragment != null) {
            statusListFragment.setStatusFilter(statusFilter);
        }
        return true;
    }
}

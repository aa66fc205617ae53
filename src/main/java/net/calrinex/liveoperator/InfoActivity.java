/*
 * Shows peer information in a PeerInfoFragment added under the tag "InfoFragment", with a fixed
 * title and an up arrow. showInfo finds the fragment by that tag and binds the given Info to it,
 * doing nothing when the fragment is missing.
 */
package net.calrinex.liveoperator;

import app.welledex.BaseActivity;
import app.welledex.PeerInfoFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import net.calrinex.liveoperator.peer.data.Info;

public class InfoActivity extends BaseActivity {
    public void showInfo(final Info info) {
        final PeerInfoFragment peerInfoFragment = (PeerInfoFragment)this.findFragment("InfoFragment");
        if (peerInfoFragment != null) {
            peerInfoFragment.bindInfo(info);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_info);
        this.switchTo(R.layout.activity_info);
        this.setupToolbar();
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            // Hides the home icon while keeping the up arrow.
            supportActionBar.setDisplayShowHomeEnabled(false);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.setActionBarTitleRes(R.string.title_info);
        final PeerInfoFragment peerInfoFragment = new PeerInfoFragment();
        // Added on every onCreate call; showInfo finds it by this tag, so the two tags must match.
        this.addFragment(R.id.fragment_container, peerInfoFragment, "InfoFragment");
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
}

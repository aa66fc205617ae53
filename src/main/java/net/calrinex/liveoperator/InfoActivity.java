package net.calrinex.liveoperator;

import app.welledex.BaseActivity;
import app.welledex.PeerInfoFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import net.calrinex.liveoperator.peer.data.Info;

/**
 * Shows the details of one peer in a single fragment.
 */
public class InfoActivity extends BaseActivity {
    public void showInfo(final Info info) {
        final PeerInfoFragment peerInfoFragment = (PeerInfoFragment)this.findFragment("InfoFragment");
        // Data that arrives before the fragment is attached is dropped.
        if (peerInfoFragment != null) {
            peerInfoFragment.bindInfo(info);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(2131558431);
        this.switchTo(2131558431);
        this.setupToolbar();
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(false);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.setActionBarTitleRes(2131820748);
        final PeerInfoFragment peerInfoFragment = new PeerInfoFragment();
        // The tag must match the lookup in showInfo.
        this.addFragment( 2131361937, peerInfoFragment, "InfoFragment");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Only the home button is handled here, by moving up to the parent screen.
        if (itemId != 16908332) {
            return super.onOptionsItemSelected(menuItem);
        }
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }
}

package app.welledex;

import app.permission.PermissionHelper;

import app.util.AppLog;
import app.util.PermissionRequester;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import net.calrinex.liveoperator.R;
import net.calrinex.liveoperator.UserInterfaceSwitcher;

/**
 * Base activity that logs each lifecycle step and provides helpers for the toolbar, fragments and
 * runtime permissions.
 */
public abstract class BaseActivity extends AppCompatActivity
{
    protected final String logTag = "BaseActivity";

    // --- Lifecycle ---

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Uses the error log level, presumably so lifecycle traces show up under default log
        // filtering.
        AppLog.e(logTag, this + " onCreate [" + logTag + "]");

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        AppLog.e(logTag, this + " onStart [" + logTag + "]");
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        AppLog.e(logTag, this + " onResume [" + logTag + "]");
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        AppLog.e(logTag, this + " onPause [" + logTag + "]");
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        AppLog.e(logTag, this + " onStop [" + logTag + "]");
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        AppLog.e(logTag, this + " onDestroy [" + logTag + "]");
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        AppLog.e(logTag, this + " onRestart [" + logTag + "]");
        super.onRestart();
    }

    // --- Common helpers ---

    /**
     * Sets up the toolbar as the action bar for this activity.
     */
    protected void setupToolbar()
    {
        final Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Sets the action bar title from a string resource.
     */
    protected void setActionBarTitleRes(int titleResId)
    {
        setActionBarTitle(titleResId, null);
    }

    /**
     * Sets the action bar title from a string resource and, if given, the subtitle text.
     */
    protected void setActionBarTitle(int titleResId, String optionalSubtitle)
    {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            // The subtitle is left unchanged when optionalSubtitle is null; it is not cleared.
            actionBar.setTitle(titleResId);

            if (optionalSubtitle != null)
            {
                actionBar.setSubtitle(optionalSubtitle);
            }
        }
    }

    /**
     * Switches the user interface to the screen with the given id.
     */
    protected void switchTo(int targetActivityId)
    {
        UserInterfaceSwitcher.getInstance().setVisibleActivity(this, targetActivityId);
    }

    /**
     * Adds a fragment to the specified container.
     */
    protected void addFragment(int containerId, Fragment fragment, String tag)
    {
        // Adds alongside any existing fragments in the container; replaceFragment removes them
        // first.
        getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, tag)
                .commit();
    }

    /**
     * Replaces the fragment in the specified container.
     */
    protected void replaceFragment(int containerId, Fragment fragment, String tag)
    {
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag)
                .commit();
    }

    /**
     * Retrieves a fragment by tag.
     */
    protected Fragment findFragment(String tag)
    {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Checks whether all required permissions for the given operation are granted.
     * Requests missing permissions if needed and returns false.
     */
    protected boolean checkPermissions(int operation)
    {
        boolean granted = true;
        final String[] permissions = PermissionHelper.getInstance().permissionsFor(operation);

        // Stops at the first missing permission and requests the whole set for the operation in a
        // single call.
        for (int i = 0; i < permissions.length; i++)
        {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED)
            {
                // Returns false while the request is still pending; the result arrives later in
                // the permission callback.
                PermissionRequester.request(this, operation, false);
                granted = false;
                break;
            }
        }

        return granted;
    }

    /**
     * Checks if a specific permission is granted from the given permissions array and results.
     */
    protected boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission)
    {
        // Checks only the first matching entry; a permission absent from the array counts as not
        // granted.
        for (int i = 0; i < permissions.length; i++)
        {
            if (permission.equals(permissions[i]))
            {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }

        return false;
    }
}

package net.calrinex.liveoperator;

import app.welledex.BaseActivity;
import app.welledex.OperatorListFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import java.util.Vector;

/**
 * The operators of the company in one fragment; choosing one opens the chat with him.
 */
public class OperatorsListActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operators_list);
        setupToolbar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Added only on first creation; after a recreation the fragment manager restores it.
        if (savedInstanceState == null)
        {
            addFragment(R.id.operatorsContainer, new OperatorListFragment(), "OperatorListFragment");
        }
    }

    /**
     * Registered before the fragment asks for the list (in super.onStart); the answer is posted to
     * the UI thread, so it finds the fragment's views made.
     */
    @Override
    protected void onStart()
    {
        switchTo(R.layout.activity_operators_list);
        super.onStart();
    }

    public void setOperators(Vector operators)
    {
        OperatorListFragment fragment = (OperatorListFragment) findFragment("OperatorListFragment");
        // With no fragment under that tag, the list is dropped.
        if (fragment != null)
        {
            fragment.setOperators(operators);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() != android.R.id.home)
        {
            // Items other than Up get the default handling.
            return super.onOptionsItemSelected(menuItem);
        }
        // Goes to the parent activity declared for this one, not to whatever screen came before.
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }
}

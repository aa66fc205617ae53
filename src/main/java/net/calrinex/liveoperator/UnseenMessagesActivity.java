package net.calrinex.liveoperator;

import app.welledex.BaseActivity;
import app.welledex.ContactListFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import java.util.Vector;

/**
 * The operators who wrote messages not read yet (one ChatMsg each); choosing one opens the chat.
 */
public class UnseenMessagesActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unseen_messages);
        setupToolbar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Added only on first creation; after a recreation the fragment manager restores it.
        if (savedInstanceState == null)
        {
            addFragment(R.id.unseenContainer, new ContactListFragment(), "ContactListFragment");
        }
    }

    /**
     * Registered before the fragment asks for the messages (in super.onStart); the answer is
     * posted to the UI thread, so it finds the fragment's views made.
     */
    @Override
    protected void onStart()
    {
        switchTo(R.layout.activity_unseen_messages);
        super.onStart();
    }

    public void setMessages(Vector messages)
    {
        ContactListFragment fragment = (ContactListFragment) findFragment("ContactListFragment");
        // With no fragment under that tag, the messages are dropped.
        if (fragment != null)
        {
            // The fragment shows the messages as its contact rows.
            fragment.setContacts(messages);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() != android.R.id.home)
        {
            return super.onOptionsItemSelected(menuItem);
        }
        // Goes to the parent activity declared for this one, not to whatever screen came before.
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }
}

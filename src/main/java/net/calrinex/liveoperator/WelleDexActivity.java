package net.calrinex.liveoperator;

import app.controller.ClientPeer;
import app.welledex.BaseActivity;
import app.welledex.ChatFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import java.util.Vector;

/**
 * The chat with one operator, named by the extras OperatorNick, OperatorContactName,
 * OperatorImageUrl and OperatorStatus that ChatFragment reads.
 */
public class WelleDexActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_chat);
        setupToolbar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null)
        {
            addFragment(R.id.chatContainer, new ChatFragment(), "ChatFragment");
        }
    }

    /**
     * Registered before the fragment asks for the history (in super.onStart); setMessages and
     * receiveMessage run on the UI thread, after the fragment's views are made. The operator's
     * messages count as seen while this chat is shown.
     */
    @Override
    protected void onStart()
    {
        switchTo(R.layout.activity_operator_chat);
        // Comes from the OperatorNick extra, and is null when the extra is missing.
        ClientPeer.getInstance().setChatPartner(getIntent().getStringExtra("OperatorNick"));
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        // Cleared on stop, so messages arriving while the chat is hidden no longer count as seen.
        ClientPeer.getInstance().setChatPartner(null);
        super.onStop();
    }

    /**
     * The history; it comes on the controller's thread.
     */
    public void setMessages(final Vector messages)
    {
        // Posted to the UI thread because the history comes on the controller's thread and the
        // fragment touches views.
        runOnUiThread(() -> {
            ChatFragment fragment = (ChatFragment) findFragment("ChatFragment");
            if (fragment != null)
            {
                fragment.addMessages(messages);
            }
        });
    }

    /**
     * False when the message is from another operator than the one of this chat.
     */
    public boolean receiveMessage(String nick, String text)
    {
        ChatFragment fragment = (ChatFragment) findFragment("ChatFragment");
        // Without the fragment the message is reported as not belonging to this chat.
        return fragment != null && fragment.receiveMessage(nick, text);
    }

    /**
     * Up goes back to the list this chat was opened from.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() != android.R.id.home)
        {
            return super.onOptionsItemSelected(menuItem);
        }
        // finish() rather than up navigation, so the list this chat was opened from, operators or
        // unseen messages, comes back as it was.
        finish();
        return true;
    }
}

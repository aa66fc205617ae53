package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import net.calrinex.liveoperator.R;

/**
 * The options offered for an agent (0 = remote access). The remote option is greyed out when
 * remote access is disabled, every option when the agent is locked; greyed options can't be
 * chosen.
 */
public class PeerActionDialog extends ArrayAdapter<String>
{
    private boolean remoteEnabled = true;
    private boolean locked = false;

    public PeerActionDialog(Context context, String[] options)
    {
        super(context, R.layout.row_peer_action, options);
    }

    public void setRemoteEnabled(boolean remoteEnabled)
    {
        // Takes effect only when the rows are drawn again.
        this.remoteEnabled = remoteEnabled;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // False makes the list ask isEnabled for each row, so greyed options can't be clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // A locked agent disables everything. Otherwise only option 0 depends on remoteEnabled.
        return !locked && (position != 0 || remoteEnabled);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = super.getView(position, convertView, parent);
        boolean enabled = isEnabled(position);

        row.setEnabled(enabled);
        // Rows are faded as well as disabled, so the disabled state is visible.
        row.setAlpha(enabled ? 1f : 0.4f);

        return row;
    }
}

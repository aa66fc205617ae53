/*
 * Fills one list row per waiting customer, with the LABELDATA_1 and NICKNAME values of its
 * Hashtable, the keys that ClientPeer builds QUEUE rows with.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Vector;

import net.calrinex.liveoperator.R;

/**
 * Rows of the waiting customers (Hashtable NICKNAME, LABELDATA_1): the label and the nick.
 */
public class PeerListAdapter extends RowsAdapter
{
    public PeerListAdapter(Context context, Vector peers)
    {
        super(context, peers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = row(R.layout.row_waiting_user, convertView, parent);
        // A missing key gives null, but QUEUE rows always carry both keys, with "" when the server
        // sent nothing.
        Hashtable peer = (Hashtable) items.get(position);

        ((TextView) row.findViewById(R.id.waitingLabel)).setText((String) peer.get("LABELDATA_1"));
        ((TextView) row.findViewById(R.id.waitingNick)).setText((String) peer.get("NICKNAME"));

        return row;
    }
}

package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Vector;

import net.calrinex.liveoperator.R;

/**
 * Rows of the waiting customers (Hashtable NICKNAME, LABELDATA_1): the label and the nick.
 */
public class PeerListAdapter extends BaseAdapter
{
    private final Context context;
    private final Vector peers;

    public PeerListAdapter(Context context, Vector peers)
    {
        this.context = context;
        this.peers = peers;
    }

    @Override
    public int getCount()
    {
        return peers.size();
    }

    @Override
    public Object getItem(int position)
    {
        return peers.elementAt(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.row_waiting_user, parent, false);
        Hashtable peer = (Hashtable) peers.elementAt(position);

        ((TextView) row.findViewById(R.id.waitingLabel)).setText((String) peer.get("LABELDATA_1"));
        ((TextView) row.findViewById(R.id.waitingNick)).setText((String) peer.get("NICKNAME"));

        return row;
    }
}

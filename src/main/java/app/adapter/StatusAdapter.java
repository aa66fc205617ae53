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
 * Rows of the assistances (Hashtable name, status, date, customer, operator, agent, type,
 * duration): name and status, then when and with whom, then where, how and how long.
 */
public class StatusAdapter extends BaseAdapter
{
    private final Context context;
    private Vector items;

    public StatusAdapter(Context context, Vector items)
    {
        this.context = context;
        this.items = items;
    }

    public void setItems(Vector items)
    {
        this.items = items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.elementAt(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.row_status, parent, false);
        Hashtable assistance = (Hashtable) items.elementAt(position);

        ((TextView) row.findViewById(R.id.statusName)).setText((String) assistance.get("name"));
        ((TextView) row.findViewById(R.id.statusState)).setText((String) assistance.get("status"));
        ((TextView) row.findViewById(R.id.statusWhen)).setText(PeerAdapter.join(PeerAdapter.join((String) assistance.get("date"),
                (String) assistance.get("customer")), (String) assistance.get("operator")));
        ((TextView) row.findViewById(R.id.statusDetail)).setText(PeerAdapter.join(PeerAdapter.join((String) assistance.get("agent"),
                (String) assistance.get("type")), (String) assistance.get("duration")));

        return row;
    }
}

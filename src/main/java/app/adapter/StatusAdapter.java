/*
 * Fills one list row per assistance Hashtable. The four lines are the name, the status, and two
 * lines that each join three optional fields with PeerAdapter.join.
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
 * Rows of the assistances (Hashtable name, status, date, customer, operator, agent, type,
 * duration): name and status, then when and with whom, then where, how and how long.
 */
public class StatusAdapter extends RowsAdapter
{
    public StatusAdapter(Context context, Vector items)
    {
        super(context, items);
    }

    /**
     * Swaps the rows; the list redraws only after notifyDataSetChanged.
     */
    public void setItems(Vector items)
    {
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = row(R.layout.row_status, convertView, parent);
        // Empty parts drop out of the joined lines: date "d", no customer and operator "o" give "d
        // - o", and three empty parts give an empty line.
        Hashtable assistance = (Hashtable) items.get(position);

        ((TextView) row.findViewById(R.id.statusName)).setText((String) assistance.get("name"));
        ((TextView) row.findViewById(R.id.statusState)).setText((String) assistance.get("status"));
        ((TextView) row.findViewById(R.id.statusWhen)).setText(PeerAdapter.join(PeerAdapter.join((String) assistance.get("date"),
                (String) assistance.get("customer")), (String) assistance.get("operator")));
        ((TextView) row.findViewById(R.id.statusDetail)).setText(PeerAdapter.join(PeerAdapter.join((String) assistance.get("agent"),
                (String) assistance.get("type")), (String) assistance.get("duration")));

        return row;
    }
}

/*
 * Fills one list row per agent Hashtable. The seat line and the alarm line are hidden when they
 * are empty. Whether alarms show at all is a flag, set at construction and again by setItems.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Vector;

import net.calrinex.liveoperator.R;

/**
 * Rows of the agents (Hashtable nick, status, alarms, companyseat): online state ("1" online),
 * nick, company seat and description and, when asked, the alarms.
 */
public class PeerAdapter extends RowsAdapter
{
    private boolean showAlarms;

    public PeerAdapter(Context context, Vector items, ListView listView, boolean showAlarms)
    {
        super(context, items);
        this.showAlarms = showAlarms;
    }

    /**
     * Replaces the rows and the alarm flag together; the ListView redraws only after
     * notifyDataSetChanged.
     */
    public void setItems(Vector items, boolean showAlarms)
    {
        this.items = items;
        this.showAlarms = showAlarms;
    }

    /**
     * The non-empty ones of two texts, joined by " - ".
     */
    static String join(String first, String second)
    {
        boolean hasFirst = first != null && !first.equals("");
        boolean hasSecond = second != null && !second.equals("");
        // ("A", "B") gives "A - B", ("A", "") gives "A" and (null, null) gives "", so the result
        // is never null. StatusAdapter chains it to join three parts.
        return hasFirst && hasSecond ? first + " - " + second : hasFirst ? first : hasSecond ? second : "";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = row(R.layout.row_peer, convertView, parent);
        // Status "1" means online; any other value, a missing one included, shows the red icon.
        Hashtable peer = (Hashtable) items.get(position);
        String seat = join((String) peer.get("companyseat"), (String) peer.get("description"));
        String alarms = (String) peer.get("alarms");
        boolean hasAlarms = showAlarms && alarms != null && !alarms.equals("");

        ((ImageView) row.findViewById(R.id.peerStatus)).setImageResource("1".equals(peer.get("status")) ? R.drawable.teal_icon : R.drawable.small_red_icon);
        ((TextView) row.findViewById(R.id.peerNick)).setText((String) peer.get("nick"));
        TextView seatView = (TextView) row.findViewById(R.id.peerSeat);
        seatView.setText(seat);
        // Visibility is set both ways on every call, because a recycled row may carry the previous
        // agent's state; an empty line is GONE and takes no space.
        seatView.setVisibility(!seat.equals("") ? View.VISIBLE : View.GONE);
        TextView alarmsView = (TextView) row.findViewById(R.id.peerAlarms);
        alarmsView.setText(alarms);
        alarmsView.setVisibility(hasAlarms ? View.VISIBLE : View.GONE);

        return row;
    }
}

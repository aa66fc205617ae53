/*
 * Fills one list row per operator Hashtable. It also supplies the status-code-to-icon mapping that
 * ContactListAdapter reuses for message senders.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Vector;

import net.calrinex.liveoperator.R;
import net.calrinex.liveoperator.UserInterfaceSwitcher;

/**
 * Rows of the operators (Hashtable nick, contactname, imageurl, status): photo, status, name and
 * nick.
 */
public class OperatorListAdapter extends RowsAdapter
{
    public OperatorListAdapter(Context context, Vector operators)
    {
        super(context, operators);
    }

    /**
     * The status icon: codes 0, 2 and 5 as ChatFragment reads them; anything else shows no icon.
     */
    public static int statusIcon(String status)
    {
        // Comparing from the literal lets a null status fall through to 0 instead of throwing; "2"
        // gives the red icon and "7" gives none.
        if ("0".equals(status))
            return R.drawable.teal_icon;
        if ("2".equals(status))
            return R.drawable.small_red_icon;
        if ("5".equals(status))
            return R.drawable.small_orange_icon;
        // 0 names no resource, so setImageResource leaves the view empty rather than keeping a
        // stale icon from a reused row.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = row(R.layout.row_operator, convertView, parent);
        Hashtable operator = (Hashtable) items.get(position);

        ImageView photo = (ImageView) row.findViewById(R.id.operatorImage);
        // The placeholder goes first, so a recycled row drops the previous operator's photo; it is
        // also the fallback when imageurl does not load.
        photo.setImageResource(R.drawable.contact01);
        UserInterfaceSwitcher.getInstance().getImageCacheInstance().load((String) operator.get("imageurl"), photo, R.drawable.contact01);
        ((ImageView) row.findViewById(R.id.operatorStatus)).setImageResource(statusIcon((String) operator.get("status")));
        ((TextView) row.findViewById(R.id.operatorName)).setText((String) operator.get("contactname"));
        ((TextView) row.findViewById(R.id.operatorNick)).setText((String) operator.get("nick"));

        return row;
    }
}

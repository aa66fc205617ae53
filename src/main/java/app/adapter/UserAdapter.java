/*
 * Fills one list row per contact Hashtable: the name as Contact.getContactName builds it, the
 * company, and the phone and e-mail on one line.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Vector;

import net.calrinex.liveoperator.R;
import net.calrinex.liveoperator.peer.data.Contact;

/**
 * Rows of the contacts (Hashtable with Contact's keys): the name, the company and the phone and
 * e-mail.
 */
public class UserAdapter extends RowsAdapter
{
    public UserAdapter(Context context, Vector items)
    {
        super(context, items);
    }

    /**
     * Swaps the rows; call notifyDataSetChanged so the list redraws.
     */
    public void setItems(Vector items)
    {
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = row(R.layout.row_user, convertView, parent);
        Hashtable<String, String> user = (Hashtable<String, String>) items.get(position);
        String telephone = user.get("telephone");
        // Either value may be absent. Each null becomes "" and the pair is trimmed, so telephone
        // null with email "e" gives "e", and both null give an empty line.
        String email = user.get("email");

        ((TextView) row.findViewById(R.id.userName)).setText(Contact.getContactName(user));
        ((TextView) row.findViewById(R.id.userCompany)).setText(user.get("company"));
        ((TextView) row.findViewById(R.id.userReach)).setText(((telephone != null ? telephone : "") + "  " + (email != null ? email : "")).trim());

        return row;
    }
}

/*
 * Fills one list row per unseen ChatMsg. Rows are reused through RowsAdapter.row, and the status
 * icon comes from OperatorListAdapter.statusIcon, so operators look the same in both lists.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Vector;

import net.calrinex.liveoperator.R;
import net.calrinex.liveoperator.UserInterfaceSwitcher;
import net.calrinex.liveoperator.peer.data.ChatMsg;

/**
 * Rows of the unseen messages (ChatMsg): the sender's photo, status, name, time and text.
 */
public class ContactListAdapter extends RowsAdapter
{
    public ContactListAdapter(Context context, Vector contacts)
    {
        super(context, contacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = row(R.layout.row_contact, convertView, parent);
        // items holds only ChatMsg; any other element fails this cast.
        ChatMsg chatMsg = (ChatMsg) items.get(position);

        ImageView photo = (ImageView) row.findViewById(R.id.contactImage);
        // The placeholder goes in first, so a reused row never shows the previous sender's photo
        // while the image cache loads this one.
        photo.setImageResource(R.drawable.contact01);
        // The same placeholder is passed as the cache's fallback.
        UserInterfaceSwitcher.getInstance().getImageCacheInstance().load(chatMsg.getOprImageUrl(), photo, R.drawable.contact01);
        ((ImageView) row.findViewById(R.id.contactStatus)).setImageResource(OperatorListAdapter.statusIcon(chatMsg.getOprStatus()));
        ((TextView) row.findViewById(R.id.contactName)).setText(chatMsg.getContactName());
        ((TextView) row.findViewById(R.id.contactTime)).setText(new SimpleDateFormat("HH:mm").format(chatMsg.getDate()));
        ((TextView) row.findViewById(R.id.contactMessage)).setText(chatMsg.getMsg());

        return row;
    }
}

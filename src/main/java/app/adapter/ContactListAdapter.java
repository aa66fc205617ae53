package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
public class ContactListAdapter extends BaseAdapter
{
    private final Context context;
    private final Vector contacts;

    public ContactListAdapter(Context context, Vector contacts)
    {
        this.context = context;
        this.contacts = contacts;
    }

    @Override
    public int getCount()
    {
        return contacts.size();
    }

    @Override
    public Object getItem(int position)
    {
        return contacts.elementAt(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.row_contact, parent, false);
        ChatMsg chatMsg = (ChatMsg) contacts.elementAt(position);

        ImageView photo = (ImageView) row.findViewById(R.id.contactImage);
        photo.setImageResource(R.drawable.contact01);
        UserInterfaceSwitcher.getInstance().getImageCacheInstance().load(chatMsg.getOprImageUrl(), photo, R.drawable.contact01);
        ((ImageView) row.findViewById(R.id.contactStatus)).setImageResource(OperatorListAdapter.statusIcon(chatMsg.getOprStatus()));
        ((TextView) row.findViewById(R.id.contactName)).setText(chatMsg.getContactName());
        ((TextView) row.findViewById(R.id.contactTime)).setText(new SimpleDateFormat("HH:mm").format(chatMsg.getDate()));
        ((TextView) row.findViewById(R.id.contactMessage)).setText(chatMsg.getMsg());

        return row;
    }
}

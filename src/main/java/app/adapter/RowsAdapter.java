package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * What the row adapters share: the context, the list of items (a row each, the position as id)
 * and the reuse or inflation of a row's view.
 */
abstract class RowsAdapter extends BaseAdapter
{
    protected final Context context;
    /**
     * Not final, so setItems can swap the list. The caller's list is kept, not a copy.
     */
    protected List items;

    RowsAdapter(Context context, List items)
    {
        this.context = context;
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
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position is the id, so ids change when rows are inserted or removed.
        return position;
    }

    /**
     * The row to fill: convertView when there is one, else the layout inflated into parent.
     */
    protected View row(int layout, View convertView, ViewGroup parent)
    {
        // With attachToRoot false the list attaches the row itself; parent still supplies the
        // layout params.
        return convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
    }
}

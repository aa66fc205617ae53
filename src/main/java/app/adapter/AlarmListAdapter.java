package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.calrinex.liveoperator.R;
import net.calrinex.liveoperator.peer.data.Alarm;

/**
 * Rows of an agent's alarm list: the state icon (red when the alarm is raised), the label and the
 * value.
 */
public class AlarmListAdapter extends BaseAdapter
{
    private final Context context;
    private final List<Alarm> alarms;

    public AlarmListAdapter(Context context, List<Alarm> alarms)
    {
        this.context = context;
        this.alarms = alarms;
    }

    @Override
    public int getCount()
    {
        return alarms.size();
    }

    @Override
    public Object getItem(int position)
    {
        return alarms.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.row_alarm, parent, false);
        Alarm alarm = alarms.get(position);

        ((ImageView) row.findViewById(R.id.alarmState)).setImageResource(alarm.status ? R.drawable.small_red_icon : R.drawable.teal_icon);
        ((TextView) row.findViewById(R.id.alarmLabel)).setText(alarm.description);
        ((TextView) row.findViewById(R.id.alarmValue)).setText(alarm.value);

        return row;
    }
}

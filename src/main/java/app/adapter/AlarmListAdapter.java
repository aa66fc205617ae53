package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.calrinex.liveoperator.R;
import net.calrinex.liveoperator.peer.data.Alarm;

/**
 * Rows of an agent's alarm list: the state icon (red when the alarm is raised), the label and the
 * value.
 */
public class AlarmListAdapter extends RowsAdapter
{
    public AlarmListAdapter(Context context, List<Alarm> alarms)
    {
        super(context, alarms);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A reused row is refilled completely, so it never keeps the icon or texts of the alarm it
        // showed before.
        View row = row(R.layout.row_alarm, convertView, parent);
        // The list must hold only Alarm objects; any other element fails this cast.
        Alarm alarm = (Alarm) items.get(position);

        ((ImageView) row.findViewById(R.id.alarmState)).setImageResource(alarm.status ? R.drawable.small_red_icon : R.drawable.teal_icon);
        ((TextView) row.findViewById(R.id.alarmLabel)).setText(alarm.description);
        ((TextView) row.findViewById(R.id.alarmValue)).setText(alarm.value);

        return row;
    }
}

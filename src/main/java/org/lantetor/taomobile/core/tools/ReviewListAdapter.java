/*
 * Adapts a list of TableDateTuple entries into list rows that show a name, a formatted date, a
 * progress text and the raw timestamp. The isComplete flag picks one of two row layouts for the
 * whole adapter. Each inflated row keeps a ViewHolder in its tag, so recycled rows skip the view
 * lookups.
 */
package org.lantetor.taomobile.core.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.lantetor.taomobile.R;
import org.lantetor.taomobile.models.TableDateTuple;

public class ReviewListAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<TableDateTuple> pairs;
    private boolean isComplete;


    public ReviewListAdapter(Context context, ArrayList<TableDateTuple> pairs, boolean isComplete) {
        this.context = context;
        this.pairs=pairs;
        this.isComplete=isComplete;
    }

    @Override
    public int getCount() {
        return pairs.size();
    }

    @Override
    public Object getItem(int position) {
        return pairs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        //to convert milliseconds to day,date,time
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy    hh:mm a");
        // The pattern gives a two-digit month/day/year, four spaces, then 12-hour time with an
        // AM/PM marker, in the device's time zone.
        dateFormat.setTimeZone(TimeZone.getDefault());

        if(convertView == null){
            viewHolder= new ViewHolder();
            LayoutInflater inflater=(LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is chosen only at inflation; because isComplete is fixed per adapter,
            // recycled rows always have the matching one.
            if(this.isComplete)
                convertView=inflater.inflate(R.layout.custom_row_item_complete, parent,false);
            else convertView=inflater.inflate(R.layout.custom_row_item_incomplete, parent,false);
            // Both layouts must contain all four ids, or a later setText hits a null view.
            viewHolder.logName  = convertView.findViewById(R.id.logName);
            viewHolder.date = convertView.findViewById(R.id.dateAndTime);
            viewHolder.progress = convertView.findViewById(R.id.progress);
            viewHolder.timestamp = convertView.findViewById(R.id.timestamp);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.logName.setText(pairs.get(position).getTableName());
        viewHolder.date.setText(dateFormat.format(pairs.get(position).getDate()));
        viewHolder.progress.setText(pairs.get(position).getProgress());
        viewHolder.timestamp.setText(String.valueOf(pairs.get(position).getTimestamp()));

        return convertView;
    }

    private static class ViewHolder{
        TextView date, logName, progress, timestamp;
    }

}

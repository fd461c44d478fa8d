/*
 * Adapts a list of QuestionAnswerTuple items to two-line rows, with the question on the first line
 * and its answer on the second.
 */
package org.lantetor.taomobile.core.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.lantetor.taomobile.models.QuestionAnswerTuple;

/**
 * Rows of a log entry's listing: each question above its answer.
 */
public class AnswerListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference and read on every call, so changes to the list show after
     * notifyDataSetChanged.
     */
    private ArrayList<QuestionAnswerTuple> tuples;

    public AnswerListAdapter(Context context, ArrayList<QuestionAnswerTuple> tuples) {
        this.context = context;
        this.tuples = tuples;
    }

    @Override
    public int getCount() {
        return tuples.size();
    }

    @Override
    public Object getItem(int position) {
        return tuples.get(position);
    }

    @Override
    public long getItemId(int position) {
        // There are no stable ids; the id is just the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only its two texts are overwritten below.
        if (convertView == null) {
            // The platform two-line layout supplies the text1 and text2 views.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(tuples.get(position).getQuestion());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(tuples.get(position).getAnswer());
        return convertView;
    }
}

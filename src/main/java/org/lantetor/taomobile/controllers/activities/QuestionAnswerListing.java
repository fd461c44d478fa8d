/*
 * Shows the saved answers of one log entry as question and answer pairs. onCreate inflates the
 * layout into the inherited drawer, reads the table name and timestamp from the launching intent
 * and hands them to parseInput. parseInput reads the matching database row, pairs each answer
 * column with the question text from Utils.getModelQuestions and gives the pairs to an
 * AnswerListAdapter. ReviewLog.onItemClick starts this activity and supplies both extras.
 */
package org.lantetor.taomobile.controllers.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.lantetor.taomobile.R;
import org.lantetor.taomobile.core.databases.MySQLiteHelper;
import org.lantetor.taomobile.core.tools.AnswerListAdapter;
import org.lantetor.taomobile.core.tools.Utils;
import org.lantetor.taomobile.models.QuestionAnswerTuple;

@SuppressWarnings("deprecation")
public class QuestionAnswerListing extends BaseActivity {

    private ListView answers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.activity_log_answer_listing, null, false);
        drawer.addView(contentView, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        answers = findViewById(R.id.logs_answers);

        Intent received = getIntent();
        String tablename = received.getStringExtra("tablename");
        // A missing extra gives 0, which matches only rows stored with timestamp 0.
        long date = received.getLongExtra("date", 0);

        parseInput(tablename, date);

    }

    public void parseInput(String table, long date){

        ArrayList<QuestionAnswerTuple> tuples = new ArrayList<QuestionAnswerTuple>();

        MySQLiteHelper mHelper = new MySQLiteHelper(this);
        SQLiteDatabase db = mHelper.getReadableDatabase();
        String query = "SELECT * FROM " + table + " WHERE timestamp = " + date;
        String[] questions = Utils.getModelQuestions(table, this);
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst()){
            String[] columns = cursor.getColumnNames();
            // Only the first matching row is read. Its first two columns and its last column are
            // skipped, and answer columns are paired with questions by position. With six columns,
            // i runs from 2 to 4 and uses questions[0] to questions[2], so the question array
            // needs at least as many entries as the column count minus three.
            for(int i = 2, j = 0; i < columns.length - 1; i++, j++){
                QuestionAnswerTuple pair = new QuestionAnswerTuple();
                pair.setQuestion(questions[j]);
                pair.setAnswer(cursor.getString(cursor.getColumnIndex(columns[i])));
                tuples.add(pair);
            }
        }

        // With no matching row the list gets no adapter and stays empty.
        if(!tuples.isEmpty()){
            answers.setAdapter(new AnswerListAdapter(this, tuples));
        }

        // Close the cursor, the database and the helper
        cursor.close();
        db.close();
        mHelper.close();


    }

}

/*
 * Lists saved logs from the local SQLite database that fall between the dates on the from and to
 * buttons, in two sections: completed logs, and incomplete ones from the tables
 * Utils.getTableNames returns with false. search runs lookup once per set, sorts each result
 * newest first and toggles the two sections and the no-result view; it needs the buttons, layouts
 * and context bound in onCreate first. Date changes come back through returnDate, which checks the
 * range and searches again. hasSubmitted and hasDraft record what the last search found, and the
 * filter dialog reads them to decide which sections it may show. Tapping a row either resumes the
 * log in Questionary or opens QuestionAnswerListing.
 */
package org.lantetor.taomobile.controllers.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.lantetor.taomobile.R;
import org.lantetor.taomobile.controllers.fragments.CategorySelector;
import org.lantetor.taomobile.controllers.fragments.DatePickerFragment;
import org.lantetor.taomobile.controllers.fragments.LogSelector;
import org.lantetor.taomobile.core.databases.MySQLiteHelper;
import org.lantetor.taomobile.core.tools.ReviewListAdapter;
import org.lantetor.taomobile.core.tools.Utils;
import org.lantetor.taomobile.models.TableDateTuple;
import org.lantetor.taomobile.models.User;

/**
 * This activity is for looking up logs in the internal database. The user can search
 * entries from a given date range, for both completed and incomplete logs. The user
 * can click on any entry to see additional details associated with the log entry.
 *
 */
public class ReviewLog extends BaseActivity implements DatePickerFragment.DateListener, 
    AdapterView.OnItemClickListener, CategorySelector.notificationModuleListener, LogSelector.notificationLogListener,
    DialogInterface.OnMultiChoiceClickListener
{
    // Whether the last search found incomplete / completed logs
    private boolean hasDraft = false;
    /**
     * Set only by search; the filter dialog can show the completed section again only while this
     * is true.
     */
    private boolean hasSubmitted = false;

    /**
     * Set to this in onCreate before the first search, since lookup opens the database helper with
     * it and the dialogs are built from it.
     */
    private Context context = null;

    /**
     * Default preferences; holds the flag that stops the filter information dialog from showing
     * again.
     */
    private SharedPreferences mSharedPreferences;

    // Controls
    private Button from;
    /**
     * The two button texts are the search range: lookup parses both with the MM/dd/yy pattern on
     * every search.
     */
    private Button to;
    private LinearLayout completed;
    private LinearLayout incomplete;
    /**
     * Ends up visible only when neither section has results.
     */
    private RelativeLayout noResult;

    private ListView logsCompleted;
    private ListView logsIncomplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.activity_review, null, false);
        // Added as the first child of the drawer inherited from BaseActivity.
        drawer.addView(contentView, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        // Initializing UI elements
        from = findViewById(R.id.toolbar_from_edit);
        to = findViewById(R.id.toolbar_to_edit);
        noResult = findViewById(R.id.noresults);

        // Setting the white action bar
        getSupportActionBar().setTitle(R.string.tao_logs_actionbar_title);
        // The title is rewrapped in a span so the action bar shows it in white.
        Spannable textV = new SpannableString(getSupportActionBar().getTitle());
        textV.setSpan(new ForegroundColorSpan(Color.WHITE), 0, textV.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(textV);

        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        dateFormat.setTimeZone(TimeZone.getDefault());
        String text = dateFormat.format(date);
        // Both buttons start at today, so the first search covers only the current local day.
        from.setText(text);
        to.setText(text);
        context = this;

        // Binding the ListView and completed and incomplete logs
        logsCompleted = findViewById(R.id.review_logs_completed);
        logsCompleted.setOnItemClickListener(this);
        logsIncomplete = findViewById(R.id.review_logs_incomplete);
        logsIncomplete.setOnItemClickListener(this);

        completed = findViewById(R.id.completedLayout);
        // Hidden at first; search decides which sections become visible.
        completed.setVisibility(View.INVISIBLE);
        incomplete = findViewById(R.id.incompleteLayout);
        incomplete.setVisibility(View.INVISIBLE);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Runs the first search only after the buttons, lists and layouts above are bound.
        search();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The dialog reappears on every resume until the positive button stores the flag; the
        // negative button only closes it.
        boolean sawFilterPopupInformation = mSharedPreferences.getBoolean("sawPopupInformation", false);
        if (sawFilterPopupInformation == false) {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
            mBuilder.setTitle(R.string.fitlerPopupInformationTitle);
            mBuilder.setMessage(R.string.filterPopupInformationMessage);
            mBuilder.setPositiveButton(R.string.filterPopupInformationPositiveOption, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Mark sawPopupInformation as true
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putBoolean("sawPopupInformation", true);
                    editor.apply();

                    dialog.cancel();
                }
            });

            mBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // Not cancelable, so the user must press one of the two buttons to close it.
            mBuilder.setCancelable(false);

            AlertDialog mDialog = mBuilder.create();
            mDialog.show();
        }
    }

    @Override
    public void onLogClicked(String option, boolean continuing) {

        // Builds the questionnaire intent with the question count, the log name and whether it
        // resumes a saved draft or starts a new one.
        Intent startLog = new Intent(this, Questionary.class);

        startLog.putExtra("Count", Utils.getQuestionsInLog(option, context));
        startLog.putExtra("Log", option);

        if(continuing)
            startLog.putExtra("Action", getResources().getString(R.string.action_continue));
        else
            startLog.putExtra("Action", getResources().getString(R.string.action_new));

        // When the chosen log equals the fifth entry of the logs array, a web page opens in a
        // browser instead and the questionnaire intent is not used.
        if(option.matches(getResources().getStringArray(R.array.logs)[4])){
            Log.e("Event", "Activation log");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/log_calendar/index.php"));
            startActivity(browserIntent);
        } else {
            startActivity(startLog);
        }


    }

    @Override
    public void onOptionClicked(String option) {

        PreferenceManager.getDefaultSharedPreferences(this);
        boolean isClient = User.isUserClientOnly(context);
        // Gets the logs this user may open in the chosen category and passes them to the
        // LogSelector dialog under the key logs.
        String[] logs = User.getAvailableInfoForUser(context, false, isClient, option);

        Bundle data = new Bundle();
        data.putStringArray("logs", logs);
        LogSelector log = new LogSelector();
        log.setArguments(data);
        log.show(getFragmentManager(), "module");

    }

    public void showDatePickerDialog(View v) {
        DatePickerFragment newFragment = new DatePickerFragment();
        Bundle data = new Bundle();
        // The button id goes along with the picker so returnDate knows which button to rewrite.
        data.putInt("viewObjectId", v.getId());
        newFragment.setArguments(data);
        newFragment.show(getSupportFragmentManager(), "datePicker");

    }

    @Override
    public void returnDate(Calendar date, int id) {

        // Calendar.MONTH counts from zero, hence the plus one, so March 5, 2024 becomes 3/5/2024.
        // This text differs from the MM/dd/yy form set in onCreate, yet SimpleDateFormat still
        // parses it, because field widths are not enforced when parsing and a year of more than
        // two digits is taken literally.
        String dateToShow = (date.get(Calendar.MONTH) + 1) + "/" + date.get(Calendar.DAY_OF_MONTH) + "/" + date.get(Calendar.YEAR);
        Button view = findViewById(id);
        view.setText(dateToShow);

        // A valid range searches at once when the to date changed; after a from change it searches
        // only if the to button has text. The final else belongs to the outer datesAreCorrect
        // check.
        if(datesAreCorrect())
            if(id == R.id.toolbar_to_edit){
                search();
            } else {
                if(!to.getText().toString().matches(""))
                    search();
            }
        else {
            // An invalid range shows an error, resets both buttons to today and searches that day.
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
            mBuilder.setTitle(R.string.incorrect_dates_entered_title);
            mBuilder.setMessage(R.string.incorrect_dates_entered_message);
            mBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog mDialog = mBuilder.create();
            mDialog.show();
            setButtonsText();
            search();
        }
    }

    /**
     * Check if the range of dates are valid for a search
     * @return True if dates are correct, false otherwise
     */
    private boolean datesAreCorrect() {
        // A parse failure leaves this false, so unreadable button text counts as an invalid range.
        boolean correct = false;
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        dateFormat.setTimeZone(TimeZone.getDefault());

        try{
            Date dateFrom = dateFormat.parse(from.getText().toString());
            Date dateTo = dateFormat.parse(to.getText().toString());
            // Equal dates pass: 03/05/24 to 03/05/24 is a valid one-day range, while 03/06/24 to
            // 03/05/24 fails.
            if(dateFrom.getTime() <= dateTo.getTime() && dateTo.getTime() >= dateFrom.getTime()){
                correct = true;
            }
        } catch (ParseException e){
            e.printStackTrace();
        }

        return correct;
    }

    /**
     * Produces the same today value as onCreate; returnDate uses it to recover from an invalid
     * range.
     */
    private void setButtonsText() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        dateFormat.setTimeZone(TimeZone.getDefault());
        String text = dateFormat.format(date);
        from.setText(text);
        to.setText(text);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView tablename = view.findViewById(R.id.logName);
        TextView timestamp = view.findViewById(R.id.timestamp);

        // Rows whose view id is backgroundRed resume that log as a draft through onLogClicked; any
        // other row opens its saved answers.
        if(view.getId() == R.id.backgroundRed){
            onLogClicked(tablename.getText().toString(), true);
        } else {
            Intent viewLog = new Intent(context, QuestionAnswerListing.class);
            // QuestionAnswerListing queries by table and exact timestamp. The short name shown in
            // the row is therefore turned back into the long table name, and the timestamp text
            // must be a plain integer or Long.parseLong throws.
            viewLog.putExtra("tablename", Utils.getLongName(tablename.getText().toString(), context));
            viewLog.putExtra("date", Long.parseLong(timestamp.getText().toString()));
            startActivity(viewLog);
        }

    }

    /**
     * Given a range of dates read from the corresponding buttons, get a list of all logs
     * that were saved in that interval.
     */
    private void search() {

        // Both sections start hidden so an earlier result never lingers when the new search finds
        // nothing.
        completed.setVisibility(View.GONE);
        incomplete.setVisibility(View.GONE);

        String[] tableNames = Utils.getTableNames(this, true);
        String[] tempNames = Utils.getTableNames(this, false);

        ArrayList<TableDateTuple> completedTuples = new ArrayList<TableDateTuple>();
        ArrayList<TableDateTuple> incompleteTuples = new ArrayList<TableDateTuple>();

        // Each call appends to its own list, and the two lookups open the database separately.
        lookup(completedTuples, tableNames);
        lookup(incompleteTuples, tempNames);

        if(!completedTuples.isEmpty()){
            completed.setVisibility(View.VISIBLE);
            // Newest first; equal timestamps compare as equal.
            Collections.sort(completedTuples, new Comparator<TableDateTuple>() {
                @Override
                public int compare(TableDateTuple data1, TableDateTuple data2) {
                    return Long.compare(data2.getTimestamp(), data1.getTimestamp());
                }
            });
            logsCompleted.setAdapter(new ReviewListAdapter(this, completedTuples, true));
            noResult.setVisibility(View.INVISIBLE);
            hasSubmitted = true;
        } else {
            // Made visible here when no completed log was found; the incomplete branch below may
            // hide it again.
            noResult.setVisibility(View.VISIBLE);
            completed.setVisibility(View.GONE);
            hasSubmitted = false;
        }

        if(!incompleteTuples.isEmpty()){
            Log.e(TAG, "Set up incomplete list");
            // Any incomplete result hides the no-result view, even when the completed branch just
            // showed it.
            noResult.setVisibility(View.INVISIBLE);
            incomplete.setVisibility(View.VISIBLE);
            Collections.sort(incompleteTuples, new Comparator<TableDateTuple>() {
                @Override
                public int compare(TableDateTuple data1, TableDateTuple data2) {
                    return Long.compare(data2.getTimestamp(), data1.getTimestamp());
                }
            });
            // Same ordering as the completed list; the adapter gets false here and true for
            // completed rows.
            logsIncomplete.setAdapter(new ReviewListAdapter(this, incompleteTuples, false));
            hasDraft = true;
        } else {
            // Together with the branch above, this keeps noResult visible only when both lists are
            // empty.
            if(completedTuples.isEmpty()) {
                noResult.setVisibility(View.VISIBLE);
                incomplete.setVisibility(View.GONE);
            }
            hasDraft = false;
        }



    }

    private void lookup(ArrayList<TableDateTuple> tuples, String[] tableNames ){

        // Read once before the loop, so every table is searched with the same range.
        String startDate = from.getText().toString();
        String endDate = to.getText().toString();

        Date parsedSDate;
        Date parsedEDate;
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor cursor = null;

        // A failure on one table is logged and that table is skipped; the loop goes on with the
        // rest.
        for (String table : tableNames) {
            String query;

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
                TimeZone defaultT = TimeZone.getDefault();
                dateFormat.setTimeZone(defaultT);
                parsedSDate = dateFormat.parse(startDate);
                parsedEDate = dateFormat.parse(endDate);
                // The range ends at the local midnight after the end day.
                Calendar dayAfterEnd = Calendar.getInstance(defaultT);
                dayAfterEnd.setTime(parsedEDate);
                dayAfterEnd.add(Calendar.DAY_OF_MONTH, 1);
                String[] range = null;
                // Tables whose name contains Temp are read in full with no date filter, so each of
                // their rows with progress shows whatever range is chosen.
                if(table.contains("Temp")){
                    // Double quotes are stripped only for the SQL text; the quoted name is still
                    // passed to getShortName below.
                    query = "SELECT * FROM " + table.replace("\"", "");
                }
                else{
                    // Stored timestamps are epoch seconds and the parsed dates are local
                    // midnights, so the range holds whole local days: from the start day's
                    // midnight up to, not including, the midnight after the end day.
                    query = "SELECT * FROM " + table.replace("\"", "") + " WHERE timestamp >= ? AND timestamp < ?";
                    // Example: from and to both 03/05/24 bind the start day's midnight and the
                    // next midnight, in seconds, as the two query arguments; that is 86400 seconds
                    // apart unless a clock change falls in between.
                    range = new String[]{String.valueOf(parsedSDate.getTime()/1000),
                            String.valueOf(dayAfterEnd.getTimeInMillis()/1000)};
                }

                cursor = db.rawQuery(query, range);
                if (cursor.moveToFirst()) {
                    do {
                        // The timestamp is read as text and parsed as a double, so both integer
                        // and decimal values work; longValue drops any fraction of a second.
                        long localdate = Double.valueOf(cursor.getString(cursor.getColumnIndex("timestamp"))).longValue();
                        double progress = Utils.calculateTableProgress(cursor);
                        // Rows whose progress from Utils.calculateTableProgress is zero or less
                        // are left out.
                        if(progress > 0){
                            // Seconds are multiplied by 1000 because Date takes milliseconds.
                            Date printDate = new Date(localdate * 1000);
                            TableDateTuple pair = new TableDateTuple();
                            pair.setDate(printDate);
                            pair.setTableName(Utils.getShortName(table, this));
                            pair.setTimestamp(localdate);
                            pair.setProgress(progress);
                            tuples.add(pair);
                        }

                    } while (cursor.moveToNext());

                }

            } catch (Exception e) {
                Log.e(TAG, "Getting exception " + e.getMessage() + " table "+table);
            } finally {
                // Closed after each table, including when an exception was thrown.
                if (cursor != null) cursor.close();
            }
        }

        // The helper and the database are closed once, after all tables.
        mHelper.close();
        db.close();

    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

        AlertDialog myDialog = (AlertDialog) dialog;
        ListView lw = myDialog.getListView();
        // The label of the tapped item decides which section it controls.
        String selected = (String)lw.getItemAtPosition(which);

        String[] options = getResources().getStringArray(R.array.filterLogs);
        // options[0] is the completed section: checking it shows the section only if the last
        // search found completed logs, and unchecking hides it.
        if (selected.matches(options[0])) {
            if (isChecked && hasSubmitted) {
                completed.setVisibility(View.VISIBLE);
            }
            else{
                completed.setVisibility(View.GONE);
            }
        }
        else if (selected.matches(options[1])) {
            // options[1] is the incomplete section; when it can't be shown, its check mark is also
            // cleared so the dialog matches what is visible.
            if (isChecked && hasDraft) {
                incomplete.setVisibility(View.VISIBLE);
            }
            else{
                incomplete.setVisibility(View.GONE);
                lw.setItemChecked(which, false);
            }
        }

    }

    public void filter(View v) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle(R.string.filterDialogTitle);

        // Each item starts checked or not according to current visibility, so the dialog opens
        // showing what is on screen.
        boolean[] checkedItems = new boolean[2];

        if(completed.getVisibility() == View.VISIBLE){
            checkedItems[0] = true;
        }
        else{
            checkedItems[0] = false;
        }

        if(incomplete.getVisibility() == View.VISIBLE){
            checkedItems[1] = true;
        }
        else{
            checkedItems[1] = false;
        }

        // This activity is the multi-choice listener, so each tap changes the sections at once; OK
        // only closes the dialog.
        mBuilder.setMultiChoiceItems(R.array.filterLogs, checkedItems, this);
        mBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog mDialog = mBuilder.create();
        mDialog.show();

        ListView list = mDialog.getListView();
        ListAdapter adaptor = mDialog.getListView().getAdapter();

        if (!hasSubmitted) {
            CheckBox box = mDialog.findViewById(adaptor.getView(0, null, list).getId());
            adaptor.getView(0, null, list);

        } else {
            View temp = adaptor.getView(1, null, list);
            temp.setEnabled(true);
        }

    }

    public void startNewLog(View v) {

        // Shown with the platform fragment manager, like LogSelector, while the date picker uses
        // the support manager.
        CategorySelector dialog = new CategorySelector();

        dialog.show(getFragmentManager(), "modules");

    }
}

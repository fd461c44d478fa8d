/*
 * Holds one mindfulness log answer and moves it between a single-draft temp table and a permanent
 * answers table. The plain constructor creates a new entry with a random UUID. The JSON
 * constructor imports a server answer and writes it straight to the permanent table, unless that
 * UUID is already stored there. A draft is saved with insertToTempDB, checked with hasTempTable,
 * restored with loadParams and committed by insertToPermanentDB. Each database method opens its
 * own helper and connection and closes it before returning.
 */
package org.lantetor.taomobile.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.lantetor.taomobile.core.databases.MySQLiteHelper;
import org.lantetor.taomobile.core.tools.Utils;

public class LogMindfulness implements LogInterface{


    /**
     * Key used for the draft row. It starts at 1 and is replaced by the row id that each
     * insertToTempDB gets back from replace.
     */
    private int rowId = 1;
    private Context context;
    /** True for an answer imported from the server: saving it keeps the user's draft. */
    private boolean imported = false;
    private String[] questions;
    private int[] resources;
    private String date;//"date",
    private String exercise;//"exercise_used",
    private String difficulties;//"difficulties",
    /**
     * Kept in milliseconds. getTimestamp divides by 1000, so both tables receive seconds.
     */
    private long timestamp;
    private String responseUUID;

    public LogMindfulness(Context context) {
        this.context = context;
        setResponseUUID(UUID.randomUUID().toString());
    }


    public LogMindfulness(Context context, JSONObject json) throws JSONException {
        this.context = context;
        // The UUID is set even when the answer already exists locally; in that case the other
        // fields stay null and nothing is written.
        responseUUID = (String) json.get("response_uuid");
        if(!isUUIDExistingLocal(responseUUID)) {
            date = (String) json.get("date");
            exercise = (String) json.get("exercise_used");
            difficulties = (String) json.get("difficulties");
            // The value must be an Integer of seconds. Multiplying by 1000L widens it to long
            // first, so 1500 becomes 1500000 ms with no int overflow.
            timestamp = ((int) json.get("timestamp") * 1000L);
            imported = true;
            insertToPermanentDB();
        }
    }

    public String getResponseUUID() {
        return responseUUID;
    }

    public void setResponseUUID(String responseUUID) {
        this.responseUUID = responseUUID;
    }


    public String getDate() {
        return date;

    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getExercise() {
        return exercise;
    }

    public void setExercise(String exercise) {
        this.exercise = exercise;
    }

    public String getDifficulties() {
        return difficulties;
    }

    public void setDifficulties(String difficulties) {
        this.difficulties = difficulties;
    }

    public long getTimestamp() {
        // Integer division truncates, so 2500 ms gives 2 seconds.
        return timestamp/1000;
    }

    /**
     * Takes milliseconds, since getTimestamp converts back to seconds.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRowId() {

        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }



    @Override
    public int[] getResources() {
        String[] response = Utils.getResourcesForLog(getClass().getName(), context, false);
        return Utils.convertToLayout(response , context);
    }

    @Override
    public String[] getQuestions() {
        return Utils.getResourcesForLog(getClass().getName(), context, true);
    }


    private boolean isUUIDExistingLocal(String uuid){
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Only the permanent table is searched, so a draft with the same UUID in the temp table
        // does not count as existing.
        Cursor c = db.rawQuery("SELECT * FROM tao_module_acceptance_log_mindfulness_answers WHERE response_uuid = ?", new String[]{uuid});
        int rows = c.getCount();
        c.close();
        db.close();
        if (rows == 0) {
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public void insertToTempDB()
    {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Reusing rowId lets replace target the same draft row on every save.
        contentValues.put("_id", rowId);
        contentValues.put("response_uuid", getResponseUUID());
        // Null answers are left out of the values, so this object supplies nothing for those
        // columns.
        if(getDate()!=null)
            contentValues.put("date", getDate());
        if(getExercise()!=null)
            contentValues.put("exercise_used", getExercise());
        if(getDifficulties()!=null)
            contentValues.put("difficulties", getDifficulties());
        // Stored in seconds; getTimestampDB later reads this value back unchanged.
        contentValues.put("timestamp", getTimestamp());
        // replace returns the row id of the written row, which is kept for the next save.
        rowId = (int) db.replace("tao_module_acceptance_log_mindfulness_answersTemp", "", contentValues);
        db.close();
    }


    /**
     * Moves the entry to the permanent table, then, unless it was imported, empties the whole
     * temp table.
     */
    @Override
    public void insertToPermanentDB() {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("response_uuid", getResponseUUID());
        // Unlike insertToTempDB, null fields are written here as well.
        contentValues.put("date", getDate());
        contentValues.put("exercise_used", getExercise());
        contentValues.put("difficulties", getDifficulties());
        contentValues.put("timestamp", getTimestamp());
        db.insert("tao_module_acceptance_log_mindfulness_answers", null, contentValues);
        if (!imported)
            db.execSQL("DELETE FROM tao_module_acceptance_log_mindfulness_answersTemp");
        db.close();
    }

    @Override
    public boolean hasTempTable()
    {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM tao_module_acceptance_log_mindfulness_answersTemp", null);
        try {
            // On an empty table moveToFirst is false and short-circuits, so calculateTableProgress
            // only ever sees a cursor positioned on the first row.
            if(c.moveToFirst()&& Utils.calculateTableProgress(c)>0)
                return true;
            return false;
        } finally {
            c.close();
            db.close();
        }
    }



    @Override
    public ArrayList<String> getColValues()
    {

        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ArrayList<String> values = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM tao_module_acceptance_log_mindfulness_answersTemp", null);
        String[] columns = c.getColumnNames();
        while (c.moveToNext()) {
            // Skips the first two columns and the last one. With six columns, i runs 2, 3 and 4,
            // giving the three values that loadParams reads as date, exercise and difficulties, so
            // the table's column order must match.
            for(int i=2; i < columns.length -1; i++)
            {
                values.add(c.getString(c.getColumnIndex(columns[i])));
            }
        }
        c.close();
        db.close();
        return values;
    }

    @Override
    public long getTimestampDB()
    {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT timestamp FROM tao_module_acceptance_log_mindfulness_answersTemp", null);
        // Only the first row is read, so a draft must exist (see hasTempTable). The value is in
        // seconds, as insertToTempDB stored it.
        c.moveToFirst();
        long draftTimestamp = c.getLong(c.getColumnIndex("timestamp"));
        c.close();
        db.close();
        return draftTimestamp;
    }


    public void loadParams()
    {
        ArrayList<String> values = getColValues();
        // Needs at least three values, so call it only when the temp table holds a row.
        setDate(values.get(0));
        setExercise(values.get(1));
        setDifficulties(values.get(2));

    }

}

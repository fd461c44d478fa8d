/*
 * Holds one rumination log answer (day, theme, when it happened, how it functioned, final
 * feelings) and moves it between a one-row draft table and a permanent answers table. A new entry
 * gets a random UUID. The JSON constructor imports a server answer and stores it permanently only
 * when its UUID is not already in the permanent table. The expected flow is: insertToTempDB on
 * each save, hasTempTable and loadParams to resume a draft, then insertToPermanentDB to commit and
 * clear the draft. Every database call opens and closes its own connection.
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

public class LogRumination implements LogInterface{


    public String getResponseUUID() {
        return responseUUID;
    }

    public void setResponseUUID(String responseUUID) {
        this.responseUUID = responseUUID;
    }

    private Context context;
    /** True for an answer imported from the server: saving it keeps the user's draft. */
    private boolean imported = false;
    /**
     * Stored under the column "day", both in the tables and in the server JSON.
     */
    private String date;//"day",
    private String theme;//"theme",
    private String when;//"when_happened",
    private String function;//"how_functioned",
    private String feeling;//"final_feelings",
    /**
     * Milliseconds internally. getTimestamp returns seconds, and seconds are what get written to
     * the tables.
     */
    private long timestamp;
    private String responseUUID;

    private String[] questions;
    private int[] resources;

    /**
     * The draft row's key. It starts at 1 and is overwritten with the id returned by replace after
     * each temp save.
     */
    private int rowId = 1;

    public LogRumination(Context context) {
        this.context = context;
        setResponseUUID(UUID.randomUUID().toString());
    }

    public LogRumination(Context context, JSONObject json) throws JSONException {
        this.context = context;
        // Set before the existence check, so a duplicate import still carries the UUID but leaves
        // every other field null.
        responseUUID = (String) json.get("response_uuid");
        if(!isUUIDExistingLocal(responseUUID)) {
            date = (String) json.get("day");
            theme = (String) json.get("theme");
            when = (String) json.get("when_happened");
            function = (String) json.get("how_functioned");
            feeling = (String) json.get("final_feelings");
            // The cast needs an Integer count of seconds. The long multiply turns 42 into 42000 ms
            // without int overflow.
            timestamp = (int) json.get("timestamp") * 1000L;
            imported = true;
            insertToPermanentDB();
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    public long getTimestamp() {
        // Truncating division, so 1999 ms reads back as 1 second.
        return timestamp/1000;
    }



    public int getRowId() {
        return rowId;
    }



    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getFeeling() {
        return feeling;
    }

    public void setFeeling(String feeling) {
        this.feeling = feeling;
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
        // Counts matching rows in the permanent table only. Any nonzero count means the import is
        // skipped.
        Cursor c = db.rawQuery("SELECT * FROM tao_module_behavioral_log_rumination_answers WHERE response_uuid = ?", new String[]{uuid});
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
        // Sending the same _id each time makes replace act on one draft row instead of adding new
        // ones.
        contentValues.put("_id", rowId);
        contentValues.put("response_uuid", getResponseUUID());
        // Only non-null answers are included, so a partially filled form saves just the fields
        // answered so far.
        if(getDate()!=null)
            contentValues.put("day", getDate());
        if(getTheme()!=null)
            contentValues.put("theme", getTheme());
        if(getWhen()!=null)
            contentValues.put("when_happened", getWhen());
        if(getFunction()!=null)
            contentValues.put("how_functioned", getFunction());
        if(getFeeling()!=null)
            contentValues.put("final_feelings", getFeeling());
        // Written in seconds; getTimestampDB returns it in the same unit.
        contentValues.put("timestamp", getTimestamp());
        // The id reported by replace becomes the key for the next draft save.
        rowId = (int) db.replace("tao_module_behavioral_log_rumination_answersTemp", "", contentValues);
        db.close();

    }


    /**
     * Inserts the entry permanently, then, unless it was imported, deletes every row of the temp
     * table.
     */
    @Override
    public void insertToPermanentDB() {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Every field is written, nulls included, unlike the selective temp save.
        contentValues.put("response_uuid", getResponseUUID());
        contentValues.put("day", getDate());
        contentValues.put("theme", getTheme());
        contentValues.put("when_happened", getWhen());
        contentValues.put("how_functioned", getFunction());
        contentValues.put("final_feelings", getFeeling());
        contentValues.put("timestamp", getTimestamp());
        db.insert("tao_module_behavioral_log_rumination_answers", null, contentValues);
        if (!imported)
            db.execSQL("DELETE FROM tao_module_behavioral_log_rumination_answersTemp");
        db.close();

    }

    @Override
    public boolean hasTempTable()
    {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM tao_module_behavioral_log_rumination_answersTemp", null);
        try {
            // Returns true only if a first row exists and calculateTableProgress reports a value
            // above zero for it. An empty table returns false without calling it.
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
        Cursor c = db.rawQuery("SELECT * FROM tao_module_behavioral_log_rumination_answersTemp", null);
        String[] columns = c.getColumnNames();
        while (c.moveToNext()) {
            // Leaves out the first two and the last column of each row. With eight columns, i runs
            // 2 through 6, yielding the five answers in the order loadParams expects.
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
        Cursor c = db.rawQuery("SELECT timestamp FROM tao_module_behavioral_log_rumination_answersTemp", null);
        // Assumes a draft row exists, since only the first row's timestamp, in seconds, is read.
        c.moveToFirst();
        long draftTimestamp = c.getLong(c.getColumnIndex("timestamp"));
        c.close();
        db.close();
        return draftTimestamp;
    }

    public void loadParams()
    {
        ArrayList<String> values = getColValues();
        // Indexes 0 to 4 map to day, theme, when_happened, how_functioned and final_feelings, so
        // getColValues must yield at least five values in that column order.
        setDate(values.get(0)); setTheme(values.get(1));
        setWhen(values.get(2)); setFunction(values.get(3));
        setFeeling(values.get(4));

    }

}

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

/**
 * One exposure log entry. Draft answers live in a one-row temp table until they are moved to the
 * permanent answers table.
 */
public class LogExposure implements LogInterface {

    /**
     * The same _id is reused for every temp write, so replace() overwrites one draft row.
     */
    private int rowId = 1;
    private Context context;
    /** True for an answer imported from the server: saving it keeps the user's draft. */
    private boolean imported = false;
    private String day;//"day",
    private String situation;//"situation",
    private String outcome;//"outcome",
    private long timestamp;
    private String responseUUID;

    public LogExposure(Context context) {
        this.context = context;
        // A fresh UUID per new entry. Imports compare against it to avoid storing the same record
        // twice.
        setResponseUUID(UUID.randomUUID().toString());
    }

    /**
     * Builds an entry from a JSON record and stores it permanently unless its response_uuid is
     * already in the local answers table.
     */
    public LogExposure(Context context, JSONObject json) throws JSONException {
        this.context = context;
        // Needed first for the lookup. When the UUID is already stored, the other fields stay
        // unset and no row is written.
        responseUUID = (String) json.get("response_uuid");
        if(!isUUIDExistingLocal(responseUUID)) {
            day = (String) json.get("day");
            situation = (String) json.get("situation");
            outcome = (String) json.get("outcome");
            // JSON holds seconds and the field holds milliseconds.
            timestamp = ((int) json.get("timestamp") * 1000L);
            // Set before insertToPermanentDB, which reads it to decide whether to clear the temp
            // table.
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

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getSituation() {
        return situation;
    }

    public void setSituation(String situation) {
        this.situation = situation;
    }

    public String getOutcome() {
        return outcome;
    }

    public void setOutcome(String outcome) {
        this.outcome = outcome;
    }

    /**
     * Seconds, as written to both tables.
     */
    public long getTimestamp() {
        // Whole seconds only, e.g. 1700000000999 ms becomes 1700000000.
        return timestamp / 1000L;
    }

    /**
     * Takes milliseconds, as the getter divides by 1000.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int[] getResources() {
        String[] response = Utils.getResourcesForLog(getClass().getName(), context, false);
        return Utils.convertToLayout(response, context);
    }

    @Override
    public String[] getQuestions() {
        return Utils.getResourcesForLog(getClass().getName(), context, true);
    }

    private boolean isUUIDExistingLocal(String uuid){
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM tao_module_anxiety_log_exposure_answers WHERE response_uuid = ?", new String[]{uuid});
        int rows = c.getCount();
        c.close();
        db.close();
        return rows != 0;
    }

    /**
     * Saves the current draft under the fixed rowId; null fields are left out.
     */
    @Override
    public void insertToTempDB() {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", rowId);
        contentValues.put("response_uuid", getResponseUUID());
        // replace() deletes the old row before inserting, so an omitted column falls back to its
        // table default, not the previous draft value.
        if(getDay()!=null)
            contentValues.put("day", getDay());
        if(getSituation()!=null)
            contentValues.put("situation", getSituation());
        if(getOutcome()!=null)
            contentValues.put("outcome", getOutcome());
        contentValues.put("timestamp", getTimestamp());
        // replace() returns the new row id, or -1 on error, and the next write reuses that value
        // as _id.
        rowId = (int) db.replace("tao_module_anxiety_log_exposure_answersTemp", "", contentValues);
        db.close();
    }

    /**
     * Moves the entry to the permanent table, then, unless it was imported, empties the temp table.
     */
    @Override
    public void insertToPermanentDB() {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("response_uuid", getResponseUUID());
        contentValues.put("day", getDay());
        // Null fields are written as NULL here, unlike in the temp write.
        contentValues.put("situation", getSituation());
        contentValues.put("outcome", getOutcome());
        contentValues.put("timestamp", getTimestamp());
        db.insert("tao_module_anxiety_log_exposure_answers", null, contentValues);
        if (!imported)
            db.execSQL("DELETE FROM tao_module_anxiety_log_exposure_answersTemp");
        db.close();
    }

    @Override
    public boolean hasTempTable() {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM tao_module_anxiety_log_exposure_answersTemp", null);
        try {
            // An empty temp table means no draft; moveToFirst() short-circuits before the progress
            // helper runs.
            return c.moveToFirst() && Utils.calculateTableProgress(c) > 0;
        } finally {
            c.close();
            db.close();
        }
    }

    /**
     * Returns every temp column except _id and response_uuid at the start and timestamp at the
     * end, in table column order.
     */
    @Override
    public ArrayList<String> getColValues() {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ArrayList<String> values = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM tao_module_anxiety_log_exposure_answersTemp", null);
        String[] columns = c.getColumnNames();
        // Each row's values are appended in turn; the fixed _id normally keeps it to one row.
        while (c.moveToNext()) {
            // Index 2 skips _id and response_uuid, and length - 1 skips timestamp, so the table's
            // column order matters. With _id, response_uuid, day, situation, outcome, timestamp
            // this returns indexes 2 to 4.
            for (int i = 2; i < columns.length - 1; i++) {
                values.add(c.getString(c.getColumnIndex(columns[i])));
            }
        }
        c.close();
        db.close();
        return values;
    }

    @Override
    public long getTimestampDB() {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT timestamp FROM tao_module_anxiety_log_exposure_answersTemp", null);
        // Expects a draft row; with none there is no current row and getLong throws.
        c.moveToFirst();
        // Seconds, matching what insertToTempDB stored.
        long draftTimestamp = c.getLong(c.getColumnIndex("timestamp"));
        c.close();
        db.close();
        return draftTimestamp;
    }

    /**
     * Maps the draft's values by position to day, situation, outcome.
     */
    public void loadParams() {
        // With no draft the list is empty and get(0) throws; NULL columns become null fields.
        ArrayList<String> values = getColValues();
        setDay(values.get(0));
        setSituation(values.get(1));
        setOutcome(values.get(2));
    }
}

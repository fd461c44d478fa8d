/*
 * Holds one feeling log answer (time, mood and activity), kept in a draft SQLite table while it is
 * being entered and then in a permanent answers table. insertToTempDB upserts the single draft
 * row, hasTempTable and getTimestampDB inspect it, and loadParams restores the fields by position
 * from getColValues. insertToPermanentDB copies the answer and clears the drafts, unless the
 * answer came from the server. The JSON constructor imports a server answer directly, skipping
 * UUIDs already stored locally, and each method opens and closes its own database.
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

public class LogFeeling implements LogInterface {
    /**
     * Draft _id: it is 1 at first, and afterwards the row id returned by replace.
     */
    private int rowId = 1;

    private Context context;
    /** True for an answer imported from the server: saving it keeps the user's draft. */
    private boolean imported = false;

    private String time;
    private String mood;
    private String activity;

    private int[] resources;
    private String[] questions;

    /**
     * Held in milliseconds, while getTimestamp gives seconds; for example, a stored 2000 reads
     * back as 2.
     */
    private long timestamp;

    public String getResponseUUID() {
        return responseUUID;
    }

    public void setResponseUUID(String responseUUID) {
        this.responseUUID = responseUUID;
    }

    private String responseUUID;

    public LogFeeling(Context context){
        this.context = context;
        setResponseUUID(UUID.randomUUID().toString());
    }

    public LogFeeling(Context context, JSONObject obj) throws JSONException {
        this.context = context;

        // A missing key throws JSONException out of the constructor.
        responseUUID = (String) obj.get("response_uuid");
        // An answer that is already stored is left untouched, and the object keeps only its UUID.
        if(!isUUIDExistingLocal(responseUUID)) {
            time = (String) obj.get("time_experienced");
            activity = (String) obj.get("activity");
            mood = (String) obj.get("mood");
            // Converts the server's seconds to milliseconds in long arithmetic, so 90 becomes
            // 90000; the value must be an Integer for the cast.
            timestamp = ((int) obj.get("timestamp")) * 1000L;

            // Set before the save, so the user's draft survives the import.
            imported = true;
            // save directly to permanent db
            this.insertToPermanentDB();
        }
    }

    /**
     * Checks if an item with passed UUID exists in local database
     * @param UUID - uuid string to search
     * @return boolean - true if existing; false if none
     */
    private boolean isUUIDExistingLocal(String UUID){
        MySQLiteHelper mHelper = new MySQLiteHelper(this.context);
        SQLiteDatabase db = mHelper.getWritableDatabase();

        // search db first for uuid
        Cursor uuids = db.rawQuery("SELECT * FROM tao_module_behavioral_log_feeling_answers WHERE response_uuid = ?", new String[]{UUID});
        // Any count of matching rows above zero means the answer exists; the drafts are not
        // searched.
        int uuidsNo = uuids.getCount();
        uuids.close();
        db.close();
        if(uuidsNo != 0){
            // response already exists in local db
            return true;
        }else{
            return false;
        }
    }


    public long getTimestamp() {
        return timestamp / 1000L;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time){
        this.time = time;
    }

    public String getMood(){
        return mood;
    }

    public void setMood(String mood){
        this.mood = mood;
    }

    public String getActivity(){
        return activity;
    }

    public void setActivity(String activity){
        this.activity = activity;
    }

    @Override
    public int[] getResources() {
        String[] response = Utils.getResourcesForLog(getClass().getName(), context, false);
        return Utils.convertToLayout(response, this.context);
    }

    @Override
    public String[] getQuestions() {
        return Utils.getResourcesForLog(getClass().getName(), context, true);
    }

    @Override
    public void insertToTempDB() {
        MySQLiteHelper mHelper = new MySQLiteHelper(this.context);
        SQLiteDatabase db = mHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The same _id is used each time, so replace rewrites one draft row.
        values.put("_id", this.getRowId());
        values.put("response_uuid", this.getResponseUUID());
        // Unset fields are left out. Since replace deletes and reinserts the row, those columns
        // take their table defaults rather than the earlier draft values.
        if(this.getTime() != null) {
            values.put("time_experienced", this.getTime());
        }
        if(this.getMood() != null) {
            values.put("mood", this.getMood());
        }
        if(this.getActivity() != null) {
            values.put("activity", this.getActivity());
        }
        values.put("timestamp", this.getTimestamp());

        // check if temp row id exists, then replace (update) || insert new one
        this.rowId = (int) db.replace("tao_module_behavioral_log_feeling_answersTemp", "", values);

        db.close();

    }

    /**
     * Writes the full answer, then, unless it was imported, clears all draft rows, so only one
     * draft exists at a time.
     */
    @Override
    public void insertToPermanentDB() {
        MySQLiteHelper mHelper = new MySQLiteHelper(this.context);
        SQLiteDatabase db = mHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The database picks the _id, and unset fields are written as null.
        values.put("response_uuid", this.getResponseUUID());
        values.put("time_experienced", this.getTime());
        values.put("mood", this.getMood());
        values.put("activity", this.getActivity());
        values.put("timestamp", this.getTimestamp());
        db.insert("tao_module_behavioral_log_feeling_answers", null, values);

        if (!imported)
            db.execSQL("DELETE FROM tao_module_behavioral_log_feeling_answersTemp");
        db.close();

    }

    @Override
    public boolean hasTempTable() {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM tao_module_behavioral_log_feeling_answersTemp", null);
        try {
            // Looks only at the first draft row, which counts when Utils.calculateTableProgress
            // returns more than 0.0 for it.
            if (cursor.moveToFirst()) {
                if (Utils.calculateTableProgress(cursor) > 0.0) {
                    return true;
                }
                else{
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            // The finally block closes the cursor and the database after the return value is
            // fixed.
            cursor.close();
            db.close();
        }
    }

    @Override
    public ArrayList<String> getColValues() {
        MySQLiteHelper mHelper = new MySQLiteHelper(this.context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ArrayList<String> values = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT * FROM tao_module_behavioral_log_feeling_answersTemp", null);

        String[] colNames = cursor.getColumnNames();
        // skip _id and response_uuid at the start and timestamp at the end
        while(cursor.moveToNext()){
            // With six columns, i runs from 2 to 4, giving three values per row.
            for(int i = 2; i < colNames.length - 1; i++){
                values.add(cursor.getString(cursor.getColumnIndex(colNames[i])));
            }
        }
        cursor.close();
        db.close();
        // The helper is closed as well, after the database.
        mHelper.close();
        return values;
    }

    @Override
    public long getTimestampDB() {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT timestamp FROM tao_module_behavioral_log_feeling_answersTemp", null);
        // Needs a draft row to exist, and returns the seconds value saved with that row.
        cursor.moveToFirst();
        long draftTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        cursor.close();
        db.close();
        return draftTimestamp;
    }

    public void loadParams(){
        // Needs at least three values, so a draft row must exist. Values are assigned by column
        // position: the first becomes time, the second activity and the third mood.
        ArrayList<String> values = getColValues();
        this.setTime(values.get(0));
        this.setActivity(values.get(1));
        this.setMood(values.get(2));
    }
}

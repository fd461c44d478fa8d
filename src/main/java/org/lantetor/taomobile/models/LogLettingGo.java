/*
 * Holds one letting-go log answer and moves it between a draft SQLite table, which is filled while
 * the form is in progress, and a permanent answers table. insertToTempDB upserts the draft,
 * hasTempTable and getTimestampDB read it, and loadParams rebuilds the fields by position from
 * getColValues. insertToPermanentDB saves the full answer and empties the draft table for local
 * answers. The JSON constructor imports a server answer once per UUID and saves it straight to the
 * answers table, and every method opens its own database through MySQLiteHelper and closes it
 * before returning.
 */
package org.lantetor.taomobile.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.lantetor.taomobile.core.databases.MySQLiteHelper;
import org.lantetor.taomobile.core.tools.Utils;

public class LogLettingGo implements LogInterface {
    /**
     * Draft _id: it stays 1 until insertToTempDB stores the row id that replace returns.
     */
    private int rowId = 1;

    private Context context;
    /** True for an answer imported from the server: saving it keeps the user's draft. */
    private boolean imported = false;

    private String date;
    private String feelings;
    /**
     * A 0 means unanswered: it is left out of the draft, and a null column loads back as 0.
     */
    private int strengths;
    private String duration;
    private String benefits;

    private int[] resources;
    private String[] questions;

    /**
     * Held in milliseconds, and getTimestamp divides by 1000; for example, 3000 gives 3.
     */
    private long timestamp;

    private String responseUUID;

    public LogLettingGo(Context context){
        this.context = context;

        this.setResponseUUID(UUID.randomUUID().toString());
    }

    public LogLettingGo(Context context, JSONObject obj) throws JSONException{
        this.context = context;
        // This is read outside the try, so a missing UUID throws JSONException to the caller.
        responseUUID = (String) obj.get("response_uuid");
        if(!isUUIDExistingLocal(responseUUID)) {
            // A JSONException from any field read here is only logged. The fields after the
            // failing key keep null or 0, and the answer is still marked imported and saved.
            try {
                date = (String) obj.get("date");
                feelings = (String) obj.get("feelings");
                strengths = (int) obj.get("strength");
                duration = (String) obj.get("duration");
                benefits = (String) obj.get("benefits");
                // Seconds from the server become milliseconds, so 45 gives 45000; the value must
                // be an Integer for the cast.
                timestamp = ((int) obj.get("timestamp")) * 1000L;
            } catch (JSONException e) {
                Log.e("Event", e.getMessage());
            }

            // Set before saving, so the local draft is kept.
            imported = true;
            // save directly to permanent db
            this.insertToPermanentDB();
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

    public int getStrengths() {
        return strengths;
    }

    public void setStrengths(int strengths) {
        this.strengths = strengths;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getFeelings() {
        return feelings;
    }

    public void setFeelings(String feelings) {
        this.feelings = feelings;
    }

    public String getBenefits() {
        return benefits;
    }

    public void setBenefits(String benefits) {
        this.benefits = benefits;
    }

    public long getTimestamp() {
        return this.timestamp / 1000L ;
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

    @Override
    public int[] getResources() {
        String[] response = Utils.getResourcesForLog(getClass().getName(), context, false);
        // Utils is asked, with false, for resource names, and convertToLayout maps them to the
        // ints returned here.
        return Utils.convertToLayout(response, this.context);
    }

    @Override
    public String[] getQuestions() {
        // Passing true asks for the question texts instead.
        return Utils.getResourcesForLog(getClass().getName(), context, true);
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
        Cursor uuids = db.rawQuery("SELECT * FROM tao_module_acceptance_log_lettinggo_answers WHERE response_uuid = ?", new String[]{UUID});
        // One or more rows in the answers table means the answer is present; the drafts are not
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

    @Override
    public void insertToTempDB() {
        MySQLiteHelper mHelper = new MySQLiteHelper(this.context);
        SQLiteDatabase db = mHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Reusing the same _id makes replace update one draft row rather than add more.
        values.put("_id", this.rowId);
        values.put("response_uuid", this.getResponseUUID());
        if(this.getDate() != null) {
            values.put("date", this.getDate());
        }
        if(this.getFeelings() != null) {
            values.put("feelings", this.getFeelings());
        }
        // A strength of 0 is not written. Because replace deletes and reinserts the row, the
        // omitted columns take table defaults rather than earlier values.
        if(this.getStrengths() != 0) {
            values.put("strength", this.getStrengths());
        }
        if(this.getDuration() != null) {
            values.put("duration", this.getDuration());
        }
        if(this.getBenefits() != null) {
            values.put("benefits", this.getBenefits());
        }
        values.put("timestamp", this.getTimestamp());

        // check if temp row id exists, then replace (update) || insert new one
        this.rowId = (int) db.replace("tao_module_acceptance_log_lettinggo_answersTemp", "", values);

        db.close();
    }

    /**
     * Writes all fields, then, unless it was imported, deletes every draft row.
     */
    @Override
    public void insertToPermanentDB() {

        MySQLiteHelper mHelper = new MySQLiteHelper(this.context);
        SQLiteDatabase db = mHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // No _id is given, so the database assigns one, and every field is written as it is.
        values.put("response_uuid", this.getResponseUUID());
        values.put("date", this.getDate());
        values.put("feelings", this.getFeelings());
        values.put("strength", this.getStrengths());
        values.put("duration", this.getDuration());
        values.put("benefits", this.getBenefits());
        values.put("timestamp", this.getTimestamp());

        db.insert("tao_module_acceptance_log_lettinggo_answers", null, values);
        if (!imported)
            db.execSQL("DELETE FROM tao_module_acceptance_log_lettinggo_answersTemp");
        db.close();

    }

    @Override
    public boolean hasTempTable() {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM tao_module_acceptance_log_lettinggo_answersTemp", null);
        try {
            // Only the first draft row counts, and only when Utils.calculateTableProgress rates it
            // above 0.0.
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
            // Closes the cursor and the database once the result is chosen, on every path.
            cursor.close();
            db.close();
        }
    }

    @Override
    public ArrayList<String> getColValues() {
        MySQLiteHelper mHelper = new MySQLiteHelper(this.context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ArrayList<String> values = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM tao_module_acceptance_log_lettinggo_answersTemp", null);
        String[] colNames = cursor.getColumnNames();
        // skip _id and response_uuid at the start and timestamp at the end
        while(cursor.moveToNext()){
            // For a row of eight columns, this adds indexes 2 to 6, which is five strings and
            // matches what loadParams reads.
            for(int i = 2; i < colNames.length - 1; i++){
                values.add(cursor.getString(cursor.getColumnIndex(colNames[i])));
            }
        }
        cursor.close();
        db.close();
        return values;
    }

    @Override
    public long getTimestampDB() {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT timestamp FROM tao_module_acceptance_log_lettinggo_answersTemp", null);
        // Needs a draft row, and returns the seconds value stored in it.
        cursor.moveToFirst();
        long draftTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        cursor.close();
        db.close();
        return draftTimestamp;
    }

    public void loadParams(){
        // Needs a draft row. It reads values 0 to 4 of the first row as date, feelings, strength,
        // duration and benefits, in that order.
        ArrayList<String> values = getColValues();
        this.setDate(values.get(0));
        this.setFeelings(values.get(1));
        if(values.get(2) == null) {
            this.setStrengths(0);
        }else {
            // The stored strength comes back as text, such as "4", and is parsed to 4.
            this.setStrengths(Integer.valueOf(values.get(2)));
        }
        this.setDuration(values.get(3));
        this.setBenefits(values.get(4));
    }

}

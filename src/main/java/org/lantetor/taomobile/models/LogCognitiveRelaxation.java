/*
 * Holds one cognitive-relaxation log answer and moves it between two SQLite tables: a draft table
 * that the form writes to while it is being filled in, and a permanent answers table. A new answer
 * gets a random UUID. insertToTempDB upserts the draft, hasTempTable and getTimestampDB inspect
 * it, and loadParams reads it back by column position through getColValues. insertToPermanentDB
 * copies the answer to the answers table and clears the drafts. The JSON constructor imports a
 * server answer straight into the answers table, skipping any UUID already stored there, and each
 * method opens its own database through MySQLiteHelper and closes it before returning.
 */
package org.lantetor.taomobile.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.lantetor.taomobile.core.databases.MySQLiteHelper;
import org.lantetor.taomobile.core.tools.Utils;

public class LogCognitiveRelaxation implements LogInterface {
    /**
     * Draft row key. It starts at 1, so the first draft uses _id 1, and insertToTempDB then
     * overwrites it with the row id that replace returns.
     */
    private int rowId = 1;

    private Context context;
    /** True for an answer imported from the server: saving it keeps the user's draft. */
    private boolean imported = false;

    private String date;
    /**
     * Stress levels use 0 to mean unanswered: insertToTempDB leaves a 0 out of the draft, and
     * loadParams turns a null column back into 0.
     */
    private int currentStress;
    private String relaxationTechnique;
    private int afterStress;
    private String experience;

    private int[] resources;
    private String[] questions;

    /**
     * Held in milliseconds, while getTimestamp returns seconds, so setTimestamp must be given
     * milliseconds; for example, a stored 1500000 reads back as 1500.
     */
    private long timestamp;

    private String responseUUID;

    public String getResponseUUID() {
        return responseUUID;
    }

    public void setResponseUUID(String responseUUID) {
        this.responseUUID = responseUUID;
    }

    /**
     * A fresh answer with a new random UUID; the other fields stay null or 0 until they are set.
     */
    public LogCognitiveRelaxation(Context context){
        this.context = context;
        setResponseUUID(UUID.randomUUID().toString());
    }

    public LogCognitiveRelaxation(Context context, JSONObject obj) throws JSONException{
        this.context = context;

        // A missing key makes get throw JSONException to the caller, and the same holds for each
        // field read below.
        responseUUID = (String) obj.get("response_uuid");
        // If this UUID is already in the answers table, nothing more is read or saved, and the
        // object holds only the UUID.
        if(!isUUIDExistingLocal(responseUUID)) {
            date = (String) obj.get("day");
            currentStress = (int) obj.get("current_stress_level");
            relaxationTechnique = (String) obj.get("relaxation_technique");
            afterStress = (int) obj.get("after_stress_level");
            experience = (String) obj.get("experience");
            // The server sends seconds, and multiplying by 1000L in long arithmetic stores
            // milliseconds: 1500 becomes 1500000, which getTimestamp turns back into 1500. The
            // (int) cast requires the JSON value to be an Integer.
            timestamp = ((int) obj.get("timestamp")) * 1000L;

            // This must be set before insertToPermanentDB runs, so that the call leaves the draft
            // table alone.
            imported = true;
            // save directly to permanent db
            this.insertToPermanentDB();
        }
    }

    @Override
    public int[] getResources() {
        // Passing false selects resource names rather than question texts, and
        // Utils.convertToLayout maps those names to the int values returned here.
        String[] response = Utils.getResourcesForLog(getClass().getName(), context, false);
        Log.e("Error","This is the array "+Arrays.toString(response));
        return Utils.convertToLayout(response, this.context);
    }

    @Override
    public String[] getQuestions() {
        // Uses the same lookup as getResources but with true, and returns the question strings as
        // they are.
        return Utils.getResourcesForLog(getClass().getName(), context, true);
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCurrentStress() {
        return currentStress;
    }

    public void setCurrentStress(int currentStress) {
        this.currentStress = currentStress;
    }

    public String getRelaxationTechnique() {
        return relaxationTechnique;
    }

    public void setRelaxationTechnique(String relaxationTechnique) {
        this.relaxationTechnique = relaxationTechnique;
    }

    public int getAfterStress() {
        return afterStress;
    }

    public void setAfterStress(int afterStress) {
        this.afterStress = afterStress;
    }

    public String getExperience() {
        return experience;
    }

    public void setExperience(String experience) {
        this.experience = experience;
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

    /**
     * Checks if an item with passed UUID exists in local database
     * @param UUID - uuid string to search
     * @return boolean - true if existing; false if none
     */
    private boolean isUUIDExistingLocal(String UUID){
        MySQLiteHelper mHelper = new MySQLiteHelper(this.context);
        SQLiteDatabase db = mHelper.getWritableDatabase();

        // search db first for uuid
        Cursor uuids = db.rawQuery("SELECT * FROM tao_module_cognitive_log_cognitiverelaxation_answers WHERE response_uuid = ?", new String[]{UUID});
        // Any number of matching rows above zero counts as existing. Only the permanent answers
        // table is searched, not the drafts.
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
        // Reusing rowId makes replace overwrite the same draft row on each save instead of adding
        // new rows.
        values.put("_id", this.rowId);
        values.put("response_uuid", this.getResponseUUID());
        if(this.getDate() != null) {
            values.put("day", this.getDate());
        }
        // A 0 is taken as unanswered and is not written. Because replace deletes the old row and
        // inserts a new one, a column left out here gets its table default, not the previous draft
        // value.
        if(this.getCurrentStress() != 0) {
            values.put("current_stress_level", this.getCurrentStress());
        }
        if(this.getRelaxationTechnique() != null) {
            values.put("relaxation_technique", this.getRelaxationTechnique());
        }
        if(this.getAfterStress() != 0) {
            values.put("after_stress_level", this.getAfterStress());
        }
        if(this.getExperience() != null) {
            values.put("experience", this.getExperience());
        }
        // Written in seconds, through getTimestamp.
        values.put("timestamp", this.getTimestamp());

        // check if temp row id exists, then replace (update) || insert new one
        this.rowId = (int) db.replace("tao_module_cognitive_log_cognitiverelaxation_answersTemp", "", values);

        db.close();
    }

    /**
     * Writes all fields, nulls and zeros included, then, unless it was imported, deletes every
     * draft row, so at most one draft of this log exists at a time.
     */
    @Override
    public void insertToPermanentDB() {

        MySQLiteHelper mHelper = new MySQLiteHelper(this.context);
        SQLiteDatabase db = mHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // No _id is given, so the database assigns the row id of the permanent answer.
        values.put("response_uuid", this.getResponseUUID());
        values.put("day", this.getDate());
        values.put("current_stress_level", this.getCurrentStress());
        values.put("relaxation_technique", this.getRelaxationTechnique());
        values.put("after_stress_level", this.getAfterStress());
        values.put("experience", this.getExperience());
        values.put("timestamp", this.getTimestamp());

        db.insert("tao_module_cognitive_log_cognitiverelaxation_answers", null, values);

        if (!imported)
            db.execSQL("DELETE FROM tao_module_cognitive_log_cognitiverelaxation_answersTemp");
        db.close();
    }

    @Override
    public boolean hasTempTable() {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();

        // Only the first draft row is checked, and it counts as a draft only when
        // Utils.calculateTableProgress reports more than 0.0 for it.
        Cursor cursor = db.rawQuery("SELECT * FROM tao_module_cognitive_log_cognitiverelaxation_answersTemp", null);
        try {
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
            // This runs after the return value is chosen, so the cursor and the database are
            // closed on every path.
            cursor.close();
            db.close();
        }
    }

    @Override
    public ArrayList<String> getColValues() {
        MySQLiteHelper mHelper = new MySQLiteHelper(this.context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ArrayList<String> values = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT * FROM tao_module_cognitive_log_cognitiverelaxation_answersTemp", null);

        String[] colNames = cursor.getColumnNames();
        // skip _id and response_uuid at the start and timestamp at the end
        while(cursor.moveToNext()){
            // With eight columns, i runs from 2 to 6 and adds five strings per row, which is the
            // number of values loadParams reads.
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

        Cursor cursor = db.rawQuery("SELECT timestamp FROM tao_module_cognitive_log_cognitiverelaxation_answersTemp", null);
        // Reads the first draft row, so a draft must exist; the value is the seconds figure that
        // insertToTempDB stored.
        cursor.moveToFirst();
        long draftTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        cursor.close();
        db.close();
        return draftTimestamp;
    }

    public void loadParams(){
        // Needs a draft row, since it reads indexes 0 to 4 of getColValues; when there are several
        // rows, only the first row's values are used.
        ArrayList<String> values = getColValues();
        this.setDate(values.get(0));
        if(values.get(1) == null){
            this.setCurrentStress(0);
        }else {
            // getString returns a stored level as text, such as "7", which is parsed back to 7.
            this.setCurrentStress(Integer.valueOf(values.get(1)));
        }
        this.setRelaxationTechnique(values.get(2));
        if(values.get(3) == null){
            this.setAfterStress(0);
        }else {
            this.setAfterStress(Integer.valueOf(values.get(3)));
        }
        this.setExperience(values.get(4));
    }

}

/*
 * Holds one substance-use log answer (when, what, how much used, how much spent) and shuttles it
 * between a single draft table and a permanent answers table. Building with only a Context starts
 * a fresh entry with a random UUID. Building from JSON imports a server answer and writes it
 * straight to the permanent table, skipping answers whose UUID is already stored. insertToTempDB
 * saves the draft, hasTempTable and loadParams restore it, and insertToPermanentDB commits it and
 * empties the draft table. Each database method uses a fresh helper and closes its connection
 * itself.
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

public class LogSubstanceAbuse implements LogInterface {

    /**
     * Draft row key, 1 at first and afterwards whatever id replace returned on the previous temp
     * save.
     */
    private int rowId = 1;
    private Context context;
    /** True for an answer imported from the server: saving it keeps the user's draft. */
    private boolean imported = false;
    private String whenUsed;
    private String whatUsed;
    private String howMuchUsed;
    private String howMuchSpent;
    /**
     * Held in milliseconds. The tables get seconds through getTimestamp.
     */
    private long timestamp;
    private String responseUUID;

    private String[] questions;
    private int[] resources;


    public LogSubstanceAbuse(Context context) {
        this.context = context;
        setResponseUUID(UUID.randomUUID().toString());
    }

    public LogSubstanceAbuse(Context context, JSONObject json) throws JSONException {
        this.context = context;
        // Read first so the duplicate check can use it. A duplicate keeps only this UUID, and
        // nothing is inserted.
        responseUUID = (String) json.get("response_uuid");
        if(!isUUIDExistingLocal(responseUUID)) {
            whenUsed = (String) json.get("when_used");
            whatUsed = (String) json.get("what_used");
            howMuchUsed = (String) json.get("how_much_used");
            howMuchSpent = (String) json.get("how_much_spent");
            // Expects an Integer of seconds. The 1000L factor makes the product a long, so 3600
            // becomes 3600000 ms.
            timestamp = ((int) json.get("timestamp") * 1000L);
            imported = true;
            insertToPermanentDB();
        }
    }

    public long getTimestamp() {
        // Whole seconds by truncation: 59999 ms becomes 59.
        return timestamp / 1000;
    }

    /**
     * Expects milliseconds to match the division in getTimestamp.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getWhenUsed() {
        return whenUsed;
    }

    public void setWhenUsed(String whenUsed) {
        this.whenUsed = whenUsed;
    }

    public String getWhatUsed() {
        return whatUsed;
    }

    public void setWhatUsed(String whatUsed) {
        this.whatUsed = whatUsed;
    }

    public String getHowMuchUsed() {
        return howMuchUsed;
    }

    public void setHowMuchUsed(String howMuchUsed) {
        this.howMuchUsed = howMuchUsed;
    }

    public String getHowMuchSpent() {
        return howMuchSpent;
    }

    public void setHowMuchSpent(String howMuchSpent) {
        this.howMuchSpent = howMuchSpent;
    }

    public String getResponseUUID() {
        return responseUUID;
    }

    public void setResponseUUID(String responseUUID) {
        this.responseUUID = responseUUID;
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

    @Override
    public void insertToTempDB()
    {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // A fixed _id lets replace reuse the one draft row on every save.
        contentValues.put("_id", rowId);
        contentValues.put("response_uuid", getResponseUUID());
        // Unanswered (null) fields are omitted from the row values.
        if(getWhenUsed()!=null)
            contentValues.put("when_used", getWhenUsed());
        if(getWhatUsed()!=null)
            contentValues.put("what_used", getWhatUsed());
        if(getHowMuchUsed()!=null)
            contentValues.put("how_much_used", getHowMuchUsed());
        if(getHowMuchSpent()!=null)
            contentValues.put("how_much_spent", getHowMuchSpent());
        // Saved in seconds, the unit getTimestampDB hands back.
        contentValues.put("timestamp", getTimestamp());
        // Keeps the id that replace reports for the next call.
        rowId = (int) db.replace("tao_module_substanceabuse_log_substanceabuse_answersTemp", "", contentValues);
        db.close();
    }


    private boolean isUUIDExistingLocal(String uuid){
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Checks the permanent table only. One or more matching rows means the answer is already
        // stored.
        Cursor c = db.rawQuery("SELECT * FROM tao_module_substanceabuse_log_substanceabuse_answers WHERE response_uuid = ?", new String[]{uuid});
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

    /**
     * Writes the entry to the permanent table, then, unless it was imported, clears the entire
     * temp table.
     */
    @Override
    public void insertToPermanentDB() {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("response_uuid", getResponseUUID());
        // Nulls are written here too, since this is the final record.
        contentValues.put("when_used", getWhenUsed());
        contentValues.put("what_used", getWhatUsed());
        contentValues.put("how_much_used", getHowMuchUsed());
        contentValues.put("how_much_spent", getHowMuchSpent());
        contentValues.put("timestamp", getTimestamp());
        db.insert("tao_module_substanceabuse_log_substanceabuse_answers", null, contentValues);
        if (!imported)
            db.execSQL("DELETE FROM tao_module_substanceabuse_log_substanceabuse_answersTemp");
        db.close();
    }

    @Override
    public boolean hasTempTable()
    {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM tao_module_substanceabuse_log_substanceabuse_answersTemp", null);
        try {
            // False on an empty table, because moveToFirst fails before calculateTableProgress
            // runs. Otherwise the result depends on that call's value for the first row being
            // above zero.
            if(c.moveToFirst()&&Utils.calculateTableProgress(c)>0)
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
        Cursor c = db.rawQuery("SELECT * FROM tao_module_substanceabuse_log_substanceabuse_answersTemp", null);
        String[] columns = c.getColumnNames();
        while (c.moveToNext()) {
            // Drops the two leading columns and the last column. With seven columns, i takes 2 to
            // 5, so four values come back for loadParams to assign in column order.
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
        Cursor c = db.rawQuery("SELECT timestamp FROM tao_module_substanceabuse_log_substanceabuse_answersTemp", null);
        // Reads only the first row and expects one to exist. The number is in seconds.
        c.moveToFirst();
        long draftTimestamp = c.getLong(c.getColumnIndex("timestamp"));
        c.close();
        db.close();
        return draftTimestamp;
    }


    public void loadParams()
    {
        ArrayList<String> values = getColValues();
        // Indexes 0 to 3 become when, what, how much used and how much spent, so at least four
        // values are required.
        setWhenUsed(values.get(0)); setWhatUsed(values.get(1));
        setHowMuchUsed(values.get(2)); setHowMuchSpent(values.get(3));

    }
}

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
 * One challenge log entry. Draft answers live in a one-row temp table until they are moved to the
 * permanent answers table.
 */
public class LogChallenge implements LogInterface {

    /**
     * The same _id is reused for every temp write, so replace() overwrites one draft row.
     */
    private int rowId = 1;
    private Context context;
    /** True for an answer imported from the server: saving it keeps the user's draft. */
    private boolean imported = false;
    private String day;//"day",
    private String thought;//"anxious_thought",
    private String alternative;//"alternative_thought",
    private long timestamp;
    private String responseUUID;

    public LogChallenge(Context context) {
        this.context = context;
        // Each new entry gets its own UUID. It is the key the import constructor checks to skip
        // records already stored.
        setResponseUUID(UUID.randomUUID().toString());
    }

    /**
     * Builds an entry from a JSON record and stores it permanently unless its response_uuid is
     * already in the local answers table.
     */
    public LogChallenge(Context context, JSONObject json) throws JSONException {
        this.context = context;
        // Read first because the lookup needs it. If the UUID is already stored, the other fields
        // stay unset and nothing is written.
        responseUUID = (String) json.get("response_uuid");
        if(!isUUIDExistingLocal(responseUUID)) {
            day = (String) json.get("day");
            thought = (String) json.get("anxious_thought");
            alternative = (String) json.get("alternative_thought");
            // JSON holds seconds and the field holds milliseconds.
            timestamp = ((int) json.get("timestamp") * 1000L);
            // Must be set before the insert below, which reads it to decide whether to clear the
            // temp table.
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

    public String getThought() {
        return thought;
    }

    public void setThought(String thought) {
        this.thought = thought;
    }

    public String getAlternative() {
        return alternative;
    }

    public void setAlternative(String alternative) {
        this.alternative = alternative;
    }

    /**
     * Seconds, as written to both tables.
     */
    public long getTimestamp() {
        // Drops the sub-second part, e.g. 1700000000999 ms gives 1700000000.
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
        Cursor c = db.rawQuery("SELECT * FROM tao_module_anxiety_log_challenge_answers WHERE response_uuid = ?", new String[]{uuid});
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
        // replace() removes the conflicting row before inserting, so a column left out here takes
        // its table default, not an earlier draft value.
        if(getDay()!=null)
            contentValues.put("day", getDay());
        if(getThought()!=null)
            contentValues.put("anxious_thought", getThought());
        if(getAlternative()!=null)
            contentValues.put("alternative_thought", getAlternative());
        contentValues.put("timestamp", getTimestamp());
        // replace() returns the new row id, or -1 on error, and that value becomes the _id of the
        // next write.
        rowId = (int) db.replace("tao_module_anxiety_log_challenge_answersTemp", "", contentValues);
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
        // Unlike the temp write, null fields are stored here as NULL.
        contentValues.put("day", getDay());
        contentValues.put("anxious_thought", getThought());
        contentValues.put("alternative_thought", getAlternative());
        contentValues.put("timestamp", getTimestamp());
        db.insert("tao_module_anxiety_log_challenge_answers", null, contentValues);
        if (!imported)
            db.execSQL("DELETE FROM tao_module_anxiety_log_challenge_answersTemp");
        db.close();
    }

    @Override
    public boolean hasTempTable() {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM tao_module_anxiety_log_challenge_answersTemp", null);
        try {
            // moveToFirst() is tested first, so an empty temp table reports no draft without
            // calling the progress helper.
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
        Cursor c = db.rawQuery("SELECT * FROM tao_module_anxiety_log_challenge_answersTemp", null);
        String[] columns = c.getColumnNames();
        // Values from every row are appended in order; the fixed _id normally leaves a single row.
        while (c.moveToNext()) {
            // Starting at 2 skips _id and response_uuid, and stopping before the last column skips
            // timestamp, so this depends on the table's column order. With _id, response_uuid,
            // day, anxious_thought, alternative_thought, timestamp it returns indexes 2 to 4.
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
        Cursor c = db.rawQuery("SELECT timestamp FROM tao_module_anxiety_log_challenge_answersTemp", null);
        // Needs a draft row: on an empty table there is no current row and getLong throws.
        c.moveToFirst();
        // Seconds, as insertToTempDB writes them.
        long draftTimestamp = c.getLong(c.getColumnIndex("timestamp"));
        c.close();
        db.close();
        return draftTimestamp;
    }

    /**
     * Maps the draft's values by position to day, anxious_thought, alternative_thought.
     */
    public void loadParams() {
        // Throws IndexOutOfBoundsException when there is no draft. NULL columns come back as null
        // fields.
        ArrayList<String> values = getColValues();
        setDay(values.get(0));
        setThought(values.get(1));
        setAlternative(values.get(2));
    }
}

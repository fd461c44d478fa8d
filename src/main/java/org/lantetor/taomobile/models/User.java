package org.lantetor.taomobile.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.ArrayList;

import org.lantetor.taomobile.core.databases.MySQLiteHelper;

/**
 * This class provides a way to save/delete User specific data from the permanent DB
 */

public class User {

    /**
     * Static, so every User instance and the static helpers share one userid; constructing a new
     * User overwrites it for all callers.
     */
    private static int userid;
    private static Context context;
    private String TAG = this.getClass().getName();

    /**
     * Constructor to retrieve context for saving user data in db
     * @param context
     * @param userid
     */
    public User(Context context, int userid) {
        this.context = context;
        this.userid = userid;
    }

    /**
     * Constructor to check for change in userid and delete old token accordingly
     * @param context
     * @param newUserId
     * @param oldUserId
     */
    public User(Context context, int newUserId, int oldUserId) {

        Log.e(TAG, "Old user was " + oldUserId);

        // -1 is the value getId returns when no user row exists, so the token is only dropped when
        // another user was stored before.
        if(oldUserId != -1 && oldUserId != newUserId) {
            final String token = FirebaseInstanceId.getInstance().getToken();
            if(token != null) {
                // Delete FCM instance ID token
                Thread delete = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs off the calling thread because deleteInstanceId blocks on
                            // network I/O; the constructor returns before deletion finishes and
                            // failures are only printed.
                            FirebaseInstanceId.getInstance().deleteInstanceId();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                delete.start();

                // TODO: Handle message from delete

            }
        }

        // Assigned after the token check, so the new id is stored whether or not the old token was
        // deleted.
        this.context = context;
        this.userid = newUserId;
    }

    public static void setUserid(int id){
        userid = id;
    }

    /**
     * Method to retrieve userid from db
     * @param context
     * @return userid
     */
    public static int getId (Context context){
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getReadableDatabase();
        String query = "SELECT user_id FROM users";
        Cursor userid_data = db.rawQuery(query, null);
        //TODO: Sanity check -- userid_data.getCount() should be = 1

        if (userid_data.moveToFirst())
            userid = userid_data.getInt(userid_data.getColumnIndex("user_id"));
        else {
            //TODO: Error handling. Failed to retrieve userid
            userid = -1;
        }

        userid_data.close();
        db.close();
        return userid;
    }

    /**
     * Method to save user id into db
     */
    public void insertToPermanentDB () {

        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Clearing the table first keeps at most one row, which getId and isUserClientOnly rely on
        // by reading only the first row.
        db.execSQL("DELETE FROM users");
        ContentValues newUserInfo = new ContentValues();
        newUserInfo.put("user_id", userid);
        db.insert("users", null, newUserInfo);
        db.close();
        mHelper.close();
    }

    public void insertRoles(int userid, String result) {
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // This delete also drops any row written by insertToPermanentDB, so roles and user id must
        // be saved together here.
        db.execSQL("DELETE FROM users");
        ContentValues newRolesInfo = new ContentValues();
        // Stores the stored user id, not the parameter
        newRolesInfo.put("user_id", User.userid);
        newRolesInfo.put("roles", result);
        // Replace behaves as a plain insert because the table was just emptied.
        db.replace("users", null, newRolesInfo);
        db.close();
        mHelper.close();
    }

    /**
     * Gathers information on whether a given user is a role client
     * @param context
     * @return true if the only stored role is "client"
     */
    public static boolean isUserClientOnly(Context context) {
        boolean isclient = false;
        //Open database
        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getReadableDatabase();
        String query = "SELECT roles FROM users";
        Cursor roleRow = db.rawQuery(query, null);

        if (roleRow.moveToFirst()) {
            String roles = roleRow.getString(0);
            // Roles are stored as one comma-separated string; "client" alone yields one element,
            // while "client,admin" yields two and returns false.
            String[] roleArray = roles.split(",");
            roleRow.close();
            mHelper.close();
            db.close();
            // An empty roles string splits into one empty element, so it does not count as client.
            if(roleArray.length == 1 && roleArray[0].equals("client"))
                isclient = true;
        } else {
            roleRow.close();
            mHelper.close();
            db.close();
        }
        return isclient;
    }

    /* gets available "module" or log entries in DB
    * isModule: true if asking for available "modules", false if asking for the logs of a module
    * isClient: true if user is a client
    * moduleOrNull: should be null if isModule = true, must be a module name if isModule = false
    */
    public static String[] getAvailableInfoForUser(Context context, boolean isModule, boolean isClient, @Nullable String moduleOrNull) {

        MySQLiteHelper mHelper = new MySQLiteHelper(context);
        SQLiteDatabase db = mHelper.getReadableDatabase();

        String query;
        String[] queryArgs = null;

        if (isModule) {
            if (isClient) {
                query = "SELECT DISTINCT category FROM tao_log_questions WHERE log_shortname IN (SELECT log_shortname FROM tao_logs WHERE is_available ='yes')";
            } else {
                query = "SELECT DISTINCT category FROM tao_log_questions WHERE log_shortname IN (SELECT log_shortname FROM tao_logs)";
            }
        } else {
            if (isClient) {
                query = "SELECT DISTINCT log_fullname FROM tao_logs WHERE is_available ='yes' AND log_shortname IN (SELECT log_shortname FROM tao_log_questions WHERE category = ?)";
            } else {
                query = "SELECT DISTINCT log_fullname FROM tao_logs WHERE log_shortname IN (SELECT log_shortname FROM tao_log_questions WHERE category = ?)";
            }
            // String.valueOf turns a null module into the text "null", which then matches no
            // category instead of failing to bind.
            queryArgs = new String[]{String.valueOf(moduleOrNull)};
        }

        Cursor querySet = db.rawQuery (query, queryArgs);
        ArrayList<String> availableInfo = new ArrayList<>();

        // The list is pre-filled with nulls to the cursor's row count so each row can be written
        // by index with set.
        for(int i = 0; i < querySet.getCount(); i++) {
            availableInfo.add(i, null);
        }

        int indexInfo = 0;

        // With no matching rows the loop is skipped and an empty array is returned, never null.
        if(querySet.moveToFirst()) {
            while (!querySet.isAfterLast()){
                availableInfo.set(indexInfo++, querySet.getString(0));
                querySet.moveToNext();
            }
        }

        querySet.close();
        db.close();
        mHelper.close();

        return availableInfo.toArray(new String[availableInfo.size()]);
    }
}

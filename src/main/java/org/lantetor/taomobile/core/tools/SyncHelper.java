/*
 * Exchanges a user's log answers with the backend in two requests. synchronize queues a GET for
 * the user with this object as both listeners. onResponse passes the available log names to Utils,
 * builds a log model object for each downloaded answer and stores the user's roles. It then reads
 * every local table whose name contains module and POSTs those rows back with the user id, in a
 * second request whose reply is only logged. The static log fields are shared by every instance
 * and keep only the last object built per kind.
 */
package org.lantetor.taomobile.core.tools;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lantetor.taomobile.R;
import org.lantetor.taomobile.core.databases.MySQLiteHelper;
import org.lantetor.taomobile.models.LogActivation;
import org.lantetor.taomobile.models.LogAnxietyMonitoring;
import org.lantetor.taomobile.models.LogChallenge;
import org.lantetor.taomobile.models.LogCognitiveRelaxation;
import org.lantetor.taomobile.models.LogExposure;
import org.lantetor.taomobile.models.LogFeeling;
import org.lantetor.taomobile.models.LogLettingGo;
import org.lantetor.taomobile.models.LogMindfulness;
import org.lantetor.taomobile.models.LogRumination;
import org.lantetor.taomobile.models.LogSubstanceAbuse;
import org.lantetor.taomobile.models.User;

public class SyncHelper implements Response.ErrorListener, Response.Listener<JSONObject> {

    private Context context;
    /**
     * Chooses the first-sync toast over the regular one in onResponse.
     */
    private boolean login = false;
    /**
     * Static, so shared across all instances; each holds only the last model built for its table.
     */
    private static LogActivation logActivation;
    private static LogAnxietyMonitoring logAnxiety;
    private static LogChallenge logChallenge;
    private static LogExposure logExposure;
    private static LogFeeling logFeeling;
    private static LogRumination logRumination;
    private static LogLettingGo logLettingGo;
    private static LogMindfulness logMindfulness;
    private static LogCognitiveRelaxation logCognitiveRelaxation;
    private static LogSubstanceAbuse logSubstanceAbuse;
    private Activity caller = null;
    private final String TAG = getClass().getName();

    /*
    Constructor for first login = false
     */
    public SyncHelper(Context context) {
        this.context = context;
        caller = null;
    }

    /*
    Constructor if firstLogin is passed directly
     */
    public SyncHelper(Context context, boolean firstLogin) {
        this.context = context;
        caller = null;
        this.login = firstLogin;
    }

    /*
    Constructor for first login? And which activity called this
     */
    public SyncHelper(Context context, boolean firstLogin, Activity caller) {
        this.context = context;
        this.caller = caller;
        this.login = firstLogin;
    }

    public void synchronize(String userid) {
        RequestQueue queue = Utils.getRequestQueue(context);
        String url = Utils.getURL(context) + "syncuser?userid=" + User.getId(context);
        Log.e(TAG, url);
        // Casting null selects the constructor that takes a JSONObject body; the GET carries no
        // body, and replies come back to this object.
        JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, this, this);
        queue.add(mRequest);

    }


    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(context, R.string.volley_error_message, Toast.LENGTH_SHORT).show();
        // Stays a single space for other error kinds; the branches change only the logged text.
        String message = " ";
        if (error instanceof NetworkError) {
            message = "Network error";
        } else if (error instanceof ServerError) {
            message = "The server could not be found. Please try again after some time!!";
        } else if (error instanceof AuthFailureError) {
            message = "auth fail";
        } else if (error instanceof ParseError) {
            message = "Parsing error! Please try again after some time!!";
        } else if (error instanceof NoConnectionError) {
            message = "NoConnection";
        } else if (error instanceof TimeoutError) {
            message = "Connection TimeOut! Please check your internet connection.";
        }
        Log.e(TAG, message);
    }

    @Override
    public void onResponse(JSONObject response) {
        // The toast appears only while the session flag is unset, and the flag is set before any
        // parsing, so a later failure still counts as started.
        if (!Utils.getIsSessionStarted(context)) {
            if (login) {
                Toast.makeText(context, context.getString(R.string.firstSyncMessage), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.syncMessage), Toast.LENGTH_LONG).show();
            }
            Utils.setIsSessionStarted(context, true);
        }

        Log.e(TAG, "Synchronizing");
        JSONArray arr;
        try {

            // The log names go to Utils.setAvailability even when the array is empty; a missing
            // logs key jumps to the catch below and skips every later step, the upload included.
            arr = response.getJSONArray("logs");
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }
            Log.e(TAG, "List is not empty");
            Utils.setAvailability(context, list);

            JSONObject answers = response.getJSONObject("answers");
            Iterator<String> itr = answers.keys();

            while (itr.hasNext()) {
                String key = itr.next();
                JSONArray jsonarr = answers.getJSONArray(key);
                Log.e(TAG, key + " " + jsonarr.length());
                for (int i = 0; i < jsonarr.length(); i++) {
                    JSONObject json = jsonarr.getJSONObject(i);
                    // Keys are matched against the tables resource by index, so its order fixes
                    // which model class each key builds, and matches() treats each entry as a
                    // regular expression that must match the whole key. The array needs nine
                    // entries unless an earlier one matches, and a key that matches none is
                    // skipped.
                    String[] tableNames = context.getResources().getStringArray(R.array.tables);

                    if (tableNames[0].matches(key)) {
                        logAnxiety = new LogAnxietyMonitoring(context, json);

                    } else if (tableNames[1].matches(key)) {
                        logChallenge = new LogChallenge(context, json);

                    } else if (tableNames[2].matches(key)) {
                        logExposure = new LogExposure(context, json);

                    } else if (tableNames[3].matches(key)) {
                        logFeeling = new LogFeeling(context, json);

                    } else if (tableNames[4].matches(key)) {
                        logRumination = new LogRumination(context, json);

                    } else if (tableNames[5].matches(key)) {
                        logLettingGo = new LogLettingGo(context, json);

                    } else if (tableNames[6].matches(key)) {
                        logMindfulness = new LogMindfulness(context, json);

                    } else if (tableNames[7].matches(key)) {
                        logCognitiveRelaxation = new LogCognitiveRelaxation(context, json);

                    } else if (tableNames[8].matches(key)) {
                        logSubstanceAbuse = new LogSubstanceAbuse(context, json);
                    }
                }
            }
            // Roles are joined with a trailing comma, so [a, b] is stored as "a,b," and no roles
            // give an empty entry.
            JSONArray roles = response.getJSONArray("roles");
            String rolesEntry = "";
            for (int i = 0; i < roles.length(); i++)
                rolesEntry += roles.getString(i) + ",";
            // Roles are stored under the id from User.getId, the same id the request URL used.
            User user = new User(context, User.getId(context));
            user.insertRoles(User.getId(context), rolesEntry);
            Log.e(TAG, "Stored the roles of the user");

            SQLiteDatabase db = new MySQLiteHelper(this.context).getWritableDatabase();
            // The upload body holds the user id, an empty preferences object and the local answers
            // added below.
            JSONObject body = new JSONObject();
            body.put("userid", User.getId(this.context));
            body.put("preferences", new JSONObject());

            JSONObject answersLocally = new JSONObject();
            String tablename;
            // Lists every table in the database; only names containing the lower-case substring
            // module are exported.
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    tablename = c.getString(0);
                    if (tablename.contains("module")) {
                        Cursor row = db.rawQuery("SELECT * FROM " + tablename, null);
                        JSONArray allTableEntries = new JSONArray();
                        // Each row becomes an object keyed by lower-cased column names, with
                        // values read as strings; a NULL column reads as null, and JSONObject.put
                        // drops the key for a null value.
                        while (row.moveToNext()) {
                            String[] columns = row.getColumnNames();

                            JSONObject tableAnswers = new JSONObject();
                            for (int j = 0; j < columns.length; j++) {
                                tableAnswers.put(columns[j].toLowerCase(), row.getString(row.getColumnIndex(columns[j])));
                            }
                            allTableEntries.put(tableAnswers);
                            // The array is put under the table name on each row, so a table with
                            // no rows never appears in the body; two rows in x_module give
                            // {x_module:[{...},{...}]}.
                            answersLocally.put(tablename, allTableEntries);
                        }
                        row.close();
                    }
                    c.moveToNext();
                }
            }
            // Cursor and database are closed before the upload, because the body already holds
            // everything it needs.
            c.close();
            db.close();

            body.put("answers", answersLocally);

            RequestQueue queue = Utils.getRequestQueue(this.context);
            String url = Utils.getURL(this.context) + "syncuser";
            // The answers and the user id stay out of the log
            Log.e(TAG, "Posting the local answers of " + answersLocally.length() + " tables");
            Log.e(TAG, url);
            // This second request is not chained further: success is only logged, failure shows a
            // toast and logs the error kind, and local rows are kept either way since nothing here
            // deletes them.
            JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, url, body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e(TAG, "The response was " + response.toString());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(context, "That didn't work service", Toast.LENGTH_LONG).show();
                            // Stays empty for other error kinds.
                            String message = "";
                            if (error instanceof NetworkError) {
                                message = "Network error";
                            } else if (error instanceof ServerError) {
                                message = "The server could not be found. Please try again after some time!!";
                            } else if (error instanceof AuthFailureError) {
                                message = "auth fail";
                            } else if (error instanceof ParseError) {
                                message = "Parsing error! Please try again after some time!!";
                            } else if (error instanceof NoConnectionError) {
                                message = "NoConnection";
                            } else if (error instanceof TimeoutError) {
                                message = "Connection TimeOut! Please check your internet connection.";
                            }
                            Log.e(TAG, "error " + message);
                        }
                    }
            );
            queue.add(mRequest);

            Log.e(TAG, "Sent the request to sync up");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }


    }
}

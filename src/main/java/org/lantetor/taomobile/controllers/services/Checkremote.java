/*
 * Uploads every row of the app's local SQLite tables to the remote server once a network
 * connection is available. onHandleIntent blocks its worker thread until Utils reports a
 * connection. It then takes the table names from Utils.getTableNames and passes them to
 * pushToRemoteDB, which reads each table in full and queues one POST request per row on the shared
 * Volley queue. The requests complete asynchronously after the loop has finished; their results
 * are only logged, and failures also show a toast.
 */
package org.lantetor.taomobile.controllers.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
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
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.lantetor.taomobile.core.databases.MySQLiteHelper;
import org.lantetor.taomobile.core.tools.Utils;
import org.lantetor.taomobile.models.User;

public class Checkremote extends IntentService{
    private final String TAG = getClass().getName();
    private final int REQUEST_TIMEOUT = 10;
    /**
     * Set at the start of each intent and read later from getParams, when Volley builds each
     * request body.
     */
    private int uid;

    public Checkremote() {
        super("Checkremote");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        uid = User.getId(getApplicationContext());
        Log.e(TAG, "Started the service");
        // Wait for a network connection, checking once an hour
        while (!Utils.isNetworkConnected(this))
        {
            Log.e(TAG, "Network NOT connected");
            try {
                Thread.sleep(3600000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.e (TAG, "Network connected");
        // These names go straight into SQL text in pushToRemoteDB, so they must be valid table
        // identifiers.
        String [] names = Utils.getTableNames(this, true);

        try {
            pushToRemoteDB(names);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void pushToRemoteDB(String[] tables) throws JSONException {
        MySQLiteHelper mHelper = new MySQLiteHelper(this);
        final SQLiteDatabase db = mHelper.getReadableDatabase();
        for (final String tablename : tables) {
            String sql = "SELECT * FROM " + tablename;
            Cursor row = db.rawQuery(sql , null);
            while(row.moveToNext()) {
                final String columns [] = row.getColumnNames();
                // Values are copied out of the cursor here because the cursor is closed before
                // Volley calls getParams.
                final ArrayList<String> valuesToPost = new ArrayList<>();
                final ArrayList <String> keysToPost = new ArrayList<>();
                String value;
                for (int j = 0; j < columns.length; j++)
                {
                    value = row.getString(row.getColumnIndex(columns[j]));
                    valuesToPost.add(value);
                    // Keys are the lower-cased column names and stay index-aligned with
                    // valuesToPost, so that getParams can pair them by position.
                    keysToPost.add(columns[j].toLowerCase());
                }

                // Every row goes through the app's one queue.
                RequestQueue queue = Utils.getRequestQueue(this);
                // Each row gets its own request; for example, a table with three rows sends three
                // separate POSTs to the "insert" endpoint.
                String url = Utils.getURL(this) + "insert";
                StringRequest mRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.e(TAG, "Received: " + response + " " + tablename);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Volley delivers the error callback on the main thread, so the
                                // toast can be shown here. The text chosen below goes only to the
                                // log, and it stays empty for error types that are not listed.
                                Toast.makeText(getApplicationContext(), "That didn't work service", Toast.LENGTH_LONG).show();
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
                ) {
                    @Override
                    protected Map<String, String> getParams(){
                        // For example, columns [_id, Answer, ts] produce tablename, user_id,
                        // answer and ts. Column keys are put after the two fixed keys, so a column
                        // named tablename or user_id would replace them.
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("tablename", tablename);
                        params.put("user_id", String.valueOf(uid));
                        // The first column is not sent. The lists stay whole, since Volley asks
                        // for the parameters again when it retries.
                        int j = 1;
                        for (String value: valuesToPost.subList(1, valuesToPost.size())) {
                            params.put(keysToPost.get(j),value);
                            j++;
                        }
                        if (tablename.equals("tao_module_anxiety_log_anxietymonitoring_answers"))
                            Log.e (TAG, params.toString());
                        return params;
                    }
                };

                // Add the request to the RequestQueue.
                queue.add(mRequest);
            }
            // Closed once all of this table's rows are queued; the requests already hold their own
            // copies of the values.
            row.close();
        }

        // Closing the database does not affect queued requests, because they read only the copied
        // lists.
        db.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "Exit the service");
    }
}

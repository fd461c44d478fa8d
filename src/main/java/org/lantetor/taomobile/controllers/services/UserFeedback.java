/*
 * An IntentService that, for each intent it handles, waits for a network connection and then
 * uploads stored user feedback. It checks the network every 5 seconds and then reads the pending
 * feedback list through Utils as a JSON array. Each entry is POSTed one at a time to the server's
 * "userfeedback" endpoint, and the service blocks up to 10 seconds for each reply. Entries that
 * fail, time out or get a "Feedback was not Saved" reply are kept. The list is then rewritten
 * through Utils while holding the Message.class lock.
 */
package org.lantetor.taomobile.controllers.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lantetor.taomobile.core.tools.Utils;
import org.lantetor.taomobile.models.Message;

public class UserFeedback extends IntentService {

    private String TAG = this.getClass().getName();

    public UserFeedback() {
        super("UserFeedback");
    }

    public UserFeedback(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.e(TAG, "Started the service");
        // This loop blocks the worker thread until a connection appears; an interrupt is only
        // printed and the polling continues.
        while(!Utils.isNetworkConnected(this)) {
            Log.e(TAG, "Network NOT connected");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        post_user_feedback();
    }

    private void post_user_feedback() {
        String feedback_list = Utils.getFeedbackList(this);
        try {
            // If the stored string is not a JSON array, this throws JSONException, which is caught
            // at the end, so nothing is sent or rewritten.
            JSONArray current_feedback_list = new JSONArray(feedback_list);
            JSONArray unsent = new JSONArray();
            Log.e(TAG, "current feedback list before " + current_feedback_list.toString());
            if(current_feedback_list.length() > 0) {
                for (int i = 0; i < current_feedback_list.length(); i++) {
                    // The future serves as both the success and error listener, so get() returns
                    // the reply or throws ExecutionException wrapping the Volley error.
                    RequestFuture<JSONObject> future = RequestFuture.newFuture();
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Utils.getURL(this) + "userfeedback", current_feedback_list.getJSONObject(i) , future, future);
                    RequestQueue requestQueue = Utils.getRequestQueue(getApplicationContext());
                    requestQueue.add(request);
                    try {
                        // Blocking here is fine because onHandleIntent runs on the IntentService
                        // worker thread, not the main thread.
                        JSONObject response = future.get(10, TimeUnit.SECONDS);
                        Log.e(TAG, "response " + response.toString());
                        // A reply without a "Result" key throws JSONException, which leaves this
                        // loop, so the stored list is not rewritten.
                        if (response.getString("Result").equals("Feedback was not Saved")) {
                            unsent.put(current_feedback_list.get(i));
                        }
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        unsent.put(current_feedback_list.get(i));
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        unsent.put(current_feedback_list.get(i));
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                        unsent.put(current_feedback_list.get(i));
                    }
                }
                Log.e(TAG, "current feedback list after " + unsent.toString());
                // The stored list keeps the failed entries and any feedback added while these were
                // sent. For example, 5 sent entries with 2 failures, and 1 added, leave 3.
                synchronized (Message.class) {
                    JSONArray stored = new JSONArray(Utils.getFeedbackList(this));
                    // This relies on new feedback being appended after the original entries. For
                    // example, if 5 were read and the stored list now has 6, only index 5 is
                    // carried over.
                    for (int i = current_feedback_list.length(); i < stored.length(); i++) {
                        unsent.put(stored.get(i));
                    }
                    Utils.updateFeedbackList(unsent.toString(), getApplicationContext());
                }
            }
            else {
                // The service stops by itself once no further request is queued
                Log.e(TAG, "Nothing to do here");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

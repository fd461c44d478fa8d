/*
 * Adds a feedback JSON object to the list stored through Utils when a Message is constructed, and
 * sendMessage then starts the UserFeedback service. The constructor reads the stored list, appends
 * the object and writes the whole list back, so construction must come before sendMessage for the
 * item to be included.
 */
package org.lantetor.taomobile.models;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lantetor.taomobile.controllers.services.UserFeedback;
import org.lantetor.taomobile.core.tools.Utils;

public class Message {

    private Context mcontext;
    private JSONObject current_feedback;
    private final String TAG = getClass().getName();


    public Message(JSONObject current_feedback, Context context){

        Log.e(TAG, "Current feedback "+current_feedback.toString());
        this.current_feedback = current_feedback;
        mcontext = context;

        // UserFeedback rewrites the stored list under the same lock, so no item is lost between
        // its read and its write.
        synchronized (Message.class) {
            String feedback_list = Utils.getFeedbackList(mcontext);
            Log.e(TAG, "feedback list b " + feedback_list);
            try {
                JSONArray current_feedback_list = new JSONArray(feedback_list);
                // Appends to the end, so earlier queued items keep their order.
                current_feedback_list.put(this.current_feedback);
                Utils.updateFeedbackList(current_feedback_list.toString(), mcontext);
                feedback_list = Utils.getFeedbackList(mcontext);
                Log.e(TAG, "feedback list a "+feedback_list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public void sendMessage(){
        Intent user_feedback =new Intent(mcontext, UserFeedback.class);
        mcontext.startService(user_feedback);
        Log.e(TAG, "Sending Message");

    }

}

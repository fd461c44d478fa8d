/*
 * Receives push messages, copies up to five known fields from the data payload and rebroadcasts
 * them inside the app. The broadcast goes through LocalBroadcastManager as an Intent with action
 * "MESSAGE". A message without content_id is logged and dropped. The send, send-error and
 * deleted-message callbacks only log.
 */
package org.lantetor.taomobile.controllers.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessaging extends FirebaseMessagingService {
    private final String TAG = getClass().getName();

    /**
     * Replaced on every incoming message; holds that message's data payload as JSON.
     */
    JSONObject json_data;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Each field below is read only after has() confirms it, so a missing key leaves its
        // variable null instead of throwing.
        json_data = new JSONObject(remoteMessage.getData());

        try {
            String content_title = null;
            String content_data = null;
            String content_id = null;
            String user_instance_id = null;
            String notification_tag_number = null;

            if (json_data.has("content_title"))
                content_title = json_data.getString("content_title");

            if (json_data.has("content_data"))
                content_data = json_data.getString("content_data");

            if (json_data.has("content_id"))
                content_id = json_data.getString("content_id");

            if (json_data.has("user_instance_id"))
                user_instance_id = json_data.getString("user_instance_id");

            if (json_data.has("notification_tag_number"))
                notification_tag_number = json_data.getString("notification_tag_number");

            Log.d(TAG, "Received message id: " + content_id);
            // Only content_id is required for a broadcast; the other four fields may be missing.
            if (content_id != null)
            {
                // content_data may be missing, and then is logged as null.
                Log.d(TAG, "Received message: " + content_id + ", content: "
                        + content_data);
                // Receivers must register for action "MESSAGE". Absent fields are put in as null
                // extras, so receivers get null for them.
                Intent intent = new Intent("MESSAGE");
                intent.putExtra("content_title", content_title);
                intent.putExtra("content_data", content_data);
                intent.putExtra("content_id", content_id);
                intent.putExtra("user_instance_id", user_instance_id);
                intent.putExtra("notification_tag_number", notification_tag_number);
                notifyUI (intent);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void  notifyUI(Intent intent) {
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager mLocal = LocalBroadcastManager.getInstance(this);
        mLocal.sendBroadcast(intent);
    }

    @Override
    public void onMessageSent(String messageId) {
        super.onMessageSent(messageId);
        Log.v(TAG, "onMessageSent " + messageId);
    }

    @Override
    public void onSendError(String messageId, Exception e) {
        super.onSendError(messageId, e);
        Log.v(TAG, "OnSendError " + messageId);
        e.printStackTrace();
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.v(TAG, "onDeletedMessages");
    }
}

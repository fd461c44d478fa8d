/*
 * Displays the title and text carried in the launching intent's extras. When the yes or no button
 * is tapped, it posts a JSON feedback record built from the same intent's ids and the stored user
 * id, then closes.
 */
package org.lantetor.taomobile.controllers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.lantetor.taomobile.R;
import org.lantetor.taomobile.models.Message;
import org.lantetor.taomobile.models.User;

/**
 * Shows a pushed message and sends the user's answer to whether it helped.
 */
public class ForegroundMessageActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foreground_message);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.messageTitle)).setText(intent.getStringExtra("content_title"));
        ((TextView) findViewById(R.id.messageContent)).setText(intent.getStringExtra("content_data"));
    }

    // Wired from the yes and no buttons of the layout
    public void sendFeedback(View v) {
        Intent intent = getIntent();
        JSONObject feedback = new JSONObject();
        try {
            // Values are put one at a time; if a put throws, the trace is printed and the record
            // is still sent with the keys put so far.
            feedback.put("userid", User.getId(this));
            feedback.put("content_id", intent.getStringExtra("content_id"));
            feedback.put("user_instance_id", intent.getStringExtra("user_instance_id"));
            feedback.put("notification_tag_number", intent.getStringExtra("notification_tag_number"));
            // The answer is sent as the localized yes or no string, chosen by which button's id v
            // carries.
            feedback.put("helpful", getString(v.getId() == R.id.helpfulYes ? R.string.yes : R.string.no));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Message(feedback, this).sendMessage();
        Toast.makeText(this, R.string.feedback_thanks, Toast.LENGTH_SHORT).show();
        finish();
    }
}

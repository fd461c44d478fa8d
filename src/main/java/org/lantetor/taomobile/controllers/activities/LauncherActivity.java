package org.lantetor.taomobile.controllers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import org.lantetor.taomobile.R;
import org.lantetor.taomobile.controllers.services.TokenSync;
import org.lantetor.taomobile.core.tools.Utils;

/**
 * Home screen after sign in. Checks the device token while it is not registered, and opens a
 * pushed message that LoginActivity forwarded in the launch intent.
 */
public class LauncherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Index 0 puts the content under the navigation list that BaseActivity added.
        drawer.addView(LayoutInflater.from(this).inflate(R.layout.activity_launcher, drawer, false), 0);
        getSupportActionBar().setTitle(R.string.app_name);

        if (!Utils.isTokenRegistered(this)) {
            startService(new Intent(this, TokenSync.class));
        }

        Intent launch = getIntent();
        // A content_id extra marks a forwarded message.
        if (launch.getStringExtra("content_id") != null) {
            // Copying the launch intent keeps every extra the message screen reads.
            Intent message = new Intent(launch);
            message.setClass(this, ForegroundMessageActivity.class);
            startActivity(message);
        }
    }
}

/*
 * Starts the TokenSync service on every broadcast it receives, without reading the intent's action
 * or extras. REQUEST_CODE and ACTION are exposed as public constants; onReceive itself reads
 * neither.
 */
package org.lantetor.taomobile.core.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.lantetor.taomobile.controllers.services.TokenSync;

public class Receiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 12345;
    public static final String ACTION = "org.lantetor.taomobile";
    public final String TAG = getClass().getName();


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "Received the broadcast");
        Intent i = new Intent(context, TokenSync.class);
        context.startService(i);

    }

}

/*
 * Registers this device's messaging token with the remote server for the current user, and once
 * the server confirms, records the registration and starts a daily alarm. onHandleIntent blocks
 * until a network is available. It then queues a POST to the "tokens" endpoint on the shared
 * Volley queue, with this object as both the listener and the error listener. onResponse treats
 * only the exact body "\"Success\"" as success, that is, the word inside double quotes as a JSON
 * string. Any other body and any error are only logged, with no retry.
 */
package org.lantetor.taomobile.controllers.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.lantetor.taomobile.core.tools.Receiver;
import org.lantetor.taomobile.core.tools.Utils;
import org.lantetor.taomobile.models.User;

public class TokenRegistration extends IntentService implements Response.ErrorListener, Response.Listener<String>{
    private final String TAG = getClass().getName();

    public TokenRegistration() {
        super("TokenRegistration");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        Log.e(TAG, "Started the service");
        // Polls every five seconds, blocking this service's worker thread until a connection
        // appears.
        while (!Utils.isNetworkConnected(this))
        {
            Log.e(TAG, "Network NOT connected");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        register_token_on_remote_server();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Something went wrong when registering the token");
        String message = "something else";
        // The checks run in order and the first matching type wins; error types that are not
        // listed keep "something else".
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
        Log.e (TAG, message);
    }

    @Override
    public void onResponse(String response) {
        Log.e (TAG, "response was " + response);
        // The whole body is compared, including the double quotes, so an unquoted Success does not
        // count.
        if (response.equals("\"Success\"")) {
            // The registered flag and the timestamp are saved before the alarm is set.
            Utils.registerToken(getApplicationContext(), true);
            Utils.saveTokenRegistrationTimestamp(this, System.currentTimeMillis());
            scheduleAlarm();
        }
    }

    /**
     * The first trigger time is now, so Receiver fires at once and then every INTERVAL_DAY;
     * RTC_WAKEUP wakes the device for each trigger.
     */
    public void scheduleAlarm() {
        Log.e (TAG, "Alarm scheduled");
        // Construct an intent that will execute the AlarmReceiver
        Intent intent = new Intent(getApplicationContext(), Receiver.class);
        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent pIntent = PendingIntent.getBroadcast(this, Receiver.REQUEST_CODE, intent,
                PendingIntent.FLAG_ONE_SHOT);
        // Setup periodic alarm every 24 hours from this point onwards
        long firstMillis = System.currentTimeMillis(); // alarm is set right away
        AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, firstMillis, AlarmManager.INTERVAL_DAY, pIntent);
    }

    private void register_token_on_remote_server ()
    {
        final HashMap<String, String> token_information = new HashMap<>();
        String userid = User.getId(getApplicationContext()) + "";
        // getToken may return null before a token has been issued; the log below records only
        // whether a token is present.
        String token_id = FirebaseInstanceId.getInstance().getToken();
        String device_name = Utils.getDeviceName();
        token_information.put("userid", userid);
        token_information.put("token_id", token_id);
        Log.e(TAG , "token is " + (token_id != null ? "present" : "null"));
        token_information.put("device_name", device_name);

        StringRequest stringRequest =
                new StringRequest(StringRequest.Method.POST, Utils.getURL(this) + "tokens",
                        this, this) {
                    // Volley calls getParams to build the form body; the map is already filled
                    // before the request is queued.
                    @Override
                    protected Map<String, String> getParams() throws
                            AuthFailureError {
                        return token_information;
                    }
                };
        // Create requestQueue
        RequestQueue requestQueue =
                Utils.getRequestQueue(getApplicationContext());
        // Add request into the queue
        requestQueue.add(stringRequest);

        Log.e(TAG, "Registering Token");


    }
}

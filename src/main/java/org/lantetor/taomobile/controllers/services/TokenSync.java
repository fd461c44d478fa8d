/*
 * Asks the remote server whether this device's messaging token is registered for the current user,
 * and starts TokenRegistration when it is not. onHandleIntent blocks until a network is available.
 * It then queues a GET to "checktoken" with the user id and the token in the query string, using
 * this object for both callbacks. A request error is only logged and starts nothing.
 */
package org.lantetor.taomobile.controllers.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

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
import com.google.firebase.iid.FirebaseInstanceId;

import org.lantetor.taomobile.core.tools.Utils;
import org.lantetor.taomobile.models.User;

public class TokenSync extends IntentService implements Response.ErrorListener, Response.Listener<String>{
    private final String TAG = getClass().getName();
    public TokenSync() {
        super("TokenSync");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.e(TAG, "Started the service");
        // Wait for a network connection, checking every five seconds
        while (!Utils.isNetworkConnected(this))
        {
            Log.e(TAG, "Network NOT connected");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        check_token_on_server();
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Something went wrong when registering the token");
        String message = "something else";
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
        // Logged under the tag "Error" rather than TAG.
        Log.e ("Error", message);
    }

    @Override
    public void onResponse(String response) {
        Log.e (TAG, "response was " + response);
        // Any body other than the exact quoted Success starts registration; for example, an empty
        // body does.
        if (!response.equals("\"Success\"")) {
            // If there's no previous token registered
            Log.e (TAG, "Called token registration");
            // Starts a separate service, which waits for the network again and sends its own POST.
            Intent intentService = new Intent(this, TokenRegistration.class);
            startService(intentService);
        }
    }

    private void check_token_on_server() {
        int userid = User.getId(getApplicationContext());
        // May be null; string concatenation then puts the text "null" into the query.
        String token_id = FirebaseInstanceId.getInstance().getToken();

        // Ask the server whether this device token is registered for the user
        RequestQueue queue = Utils.getRequestQueue(getApplicationContext());
        // The parameters are appended straight to the URL; the log below prints only the endpoint,
        // without them.
        String url = Utils.getURL(this) + "checktoken?userid=" + userid + "&token=" + token_id;
        Log.e (TAG, Utils.getURL(this) + "checktoken");
        StringRequest mRequest = new StringRequest(Request.Method.GET, url,
                this, this
        );

        // Add the request to the RequestQueue.
        queue.add(mRequest);
    }
}

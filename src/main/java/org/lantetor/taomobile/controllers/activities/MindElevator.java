/*
 * Lets the user type a short text, sends it to a sentiment-analysis service, shows the returned
 * polarity category in a FeedbackWindow and posts the text, user id and scores to the LRS address
 * kept by Utils. The LoadingButton follows each exchange: onClick starts loading and sends,
 * onResponse or onErrorResponse marks success or failure, and a tap on the text field or closing
 * the feedback window resets it. userResponse keeps the last sent text so the LRS request built
 * afterwards can read it.
 */
package org.lantetor.taomobile.controllers.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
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
import com.android.volley.toolbox.StringRequest;
import com.dx.dxloadingbutton.lib.LoadingButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.lantetor.taomobile.R;
import org.lantetor.taomobile.controllers.fragments.FeedbackWindow;
import org.lantetor.taomobile.core.tools.Utils;
import org.lantetor.taomobile.models.User;

public class MindElevator extends BaseActivity implements Response.ErrorListener,
        Response.Listener<JSONObject>, View.OnClickListener,
        TextView.OnEditorActionListener, FeedbackWindow.closeListener{

    EditText message;
    private String userResponse;
    private LoadingButton lb;
    private String TAG = getClass().getName();
    private SharedPreferences mPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added as the first child of drawer, a field inherited from
        // BaseActivity.
        View view = inflater.inflate(R.layout.activity_mind_elevator,
                null, false);
        drawer.addView(view, 0);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        Utils.setupUI(view,this);
        getSupportActionBar().setTitle(R.string.mindelevator_actionbar_title);
        // Make action bar title white
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        // The white span covers the whole title, from index 0 to its length.
        text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        message = findViewById(R.id.entry);
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lb.reset();
            }
        });
        message.setOnEditorActionListener(this);
        // Four lines without horizontal scrolling make long text wrap inside the field.
        message.setLines(4);
        message.setHorizontallyScrolling(false);
        lb = findViewById(R.id.sendMessage);
        lb.setOnClickListener(this);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

    }

    public void sendMessage(){

        userResponse = message.getText().toString();

        RequestQueue queue = Utils.getRequestQueue(this);

        String url = "https://interactives.example/interactives/all/mind-elevator/analyze_sentiment.php?text=" +
                Uri.encode(userResponse.replace("\n", " "));
        // The cast picks the constructor that takes a request body; null means the GET sends none.
        JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, this, this);
        queue.add(mRequest);

    }

    /**
     * Marks the button as failed and shows one toast; the error subclass only changes the logged
     * message, and this also handles failures of the LRS post.
     */
    @Override
    public void onErrorResponse(VolleyError error){
        lb.loadingFailed();
        Toast.makeText(this, R.string.volley_error_message, Toast.LENGTH_SHORT).show();

        String message = " ";

        if (error instanceof NetworkError)
            message = "Network error";

        else if (error instanceof ServerError)
            message = "The server could not be found. Please try again "
                    + "after some time!!";

        else if (error instanceof AuthFailureError)
            message = "auth fail";

        else if (error instanceof ParseError)
            message = "Parsing error! Please try again after some time!!";

        else if (error instanceof NoConnectionError)
            message = "NoConnection";

        else if (error instanceof TimeoutError)
            message = "Connection TimeOut! Please check your internet connection.";
        Log.e("Error", message);
    }

    /**
     * The field is cleared and the button marked successful before parsing; the LRS post runs
     * after the try, so it is sent even if reading the category fails.
     */
    @Override
    public void onResponse(JSONObject response) {
        message.setText("");
        try {
            lb.loadingSuccessful();

            String category = (String)response.get("Polarity Category");

            FeedbackWindow dialog = new FeedbackWindow();
            Bundle data = new Bundle();
            data.putString("message", category);
            dialog.setArguments(data);
            dialog.setCancelable(true);
            dialog.show(getFragmentManager(),"feedback");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendScoreToLRS(response);
    }

    private void sendScoreToLRS(final JSONObject response) {
        RequestQueue queueLRS = Utils.getRequestQueue(this);
        Log.e(TAG, Utils.getURLtoLRS(this));
        // Form-encoded POST to the LRS address from Utils; its reply is only logged, and errors go
        // to this activity's onErrorResponse.
        StringRequest mRequest = new StringRequest(Request.Method.POST, Utils.getURLtoLRS(this),
                new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "Response from LRS was " + response);
            }
        }, this) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("response", userResponse);
                params.put("userid", User.getId(getApplicationContext()) + "");
                try {
                    params.put("score", response.getDouble("Polarity Score") + "");
                    params.put("text", response.getString("Text") + "");
                    params.put("label", response.getString("Polarity Label") + "");
                    params.put("category", response.getString("Polarity Category") + "");
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
                Log.e(TAG, params.toString());
                return params;
            }
        };
        queueLRS.add(mRequest);
    }

    @Override
    public void onClick(View v) {
        lb.startLoading();
        sendMessage();
    }

    /**
     * Done hides the keyboard and then submits exactly as a button click does; other actions
     * return false.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Log.e(TAG, "On editor action called");
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
            handled = true;
            onClick(v);
        }
        return handled;
    }

    /**
     * Called when the FeedbackWindow closes, returning the button to its idle state for the next
     * message.
     */
    @Override
    public void onClose() {
        lb.reset();
    }


}

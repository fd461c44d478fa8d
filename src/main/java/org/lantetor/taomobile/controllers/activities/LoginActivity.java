/*
 * Shows the sign-in screen, posts the typed username and password as JSON to the backend and, when
 * the reply accepts them, stores the backend addresses it returns and forwards to
 * LauncherActivity. A changed user or a first login also resets local data first. On Android M and
 * later it also handles fingerprint sign-in: onCreate checks the permission and then
 * checkFingerprint, and when the stored preference enables it, startAuthentication makes a
 * keystore AES key, builds a cipher on it and gives it to FingerprintDialog. Preferences carry
 * state between runs: the last user name, the first-login flag, the fingerprint choice and whether
 * its offer dialog was already shown. Volley returns both the login result and any failure to this
 * activity's listener methods.
 */
package org.lantetor.taomobile.controllers.activities;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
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

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;
import org.lantetor.taomobile.R;
import org.lantetor.taomobile.controllers.fragments.FingerprintDialog;
import org.lantetor.taomobile.core.databases.MySQLiteHelper;
import org.lantetor.taomobile.core.tools.DatabaseSyncer;
import org.lantetor.taomobile.core.tools.PdfHandler;
import org.lantetor.taomobile.core.tools.Utils;
import org.lantetor.taomobile.models.User;

/**
 * The activity is its own listener for permission results, Volley success and error callbacks, the
 * password field's editor action and touches on both text fields.
 */
public class LoginActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        Response.ErrorListener, Response.Listener<JSONObject>, TextView.OnEditorActionListener, View.OnTouchListener {

    /**
     * Identifies the fingerprint permission request; onRequestPermissionsResult only acts when
     * this same code comes back.
     */
    public final int REQUEST_CODE = 1;
    private final String TAG = getClass().getName();
    /**
     * Holds the activity itself, so the anonymous dialog listeners and Volley callbacks can reach
     * a Context.
     */
    public final Context context = this;

    private KeyguardManager keyguardManager =  null;
    /**
     * Stays null until checkFingerprint runs, which needs Android M and a granted permission;
     * login() tests for null, so without it no fingerprint offer is shown.
     */
    private FingerprintManager fingerprintManager =  null;
    private KeyGenerator keyGenerator;
    private int permissionGranted;
    private Cipher cipher;
    private KeyStore keyStore;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Read from preferences in onCreate; onResponse can set firstLogin to true on a user switch
     * and clear sawFingerprintDialog, and login() reads both to decide on the fingerprint offer.
     */
    private boolean useFingerprint, firstLogin, sawFingerprintDialog;
    private SharedPreferences mSharedPreferences;
    private Button loginButton;
    private FloatingActionButton mFAB;
    private EditText username, password;
    private ProgressBar mSpinner;
    private TextView privacyStatement;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registered in onStart and removed in onStop, so only while the screen is visible is a local
     * "MESSAGE" broadcast turned into a launch of ForegroundMessageActivity.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retargets the received intent itself, so its extras reach ForegroundMessageActivity
            // unchanged.
            intent.setClass(context, ForegroundMessageActivity.class);
            intent.addCategory("LANTETOR_INTERNAL_LAUNCH");
            startActivity(intent);
        }
    };


    /**
     * Views are bound and the preference flags read before the fingerprint steps, because
     * startAuthentication and checkFingerprint depend on useFingerprint, firstLogin and mFAB.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        privacyStatement = findViewById(R.id.privacyStatement);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // last_user_id stores the typed username (see onResponse), so the field is prefilled with
        // it; the default "" leaves it empty on a first run.
        String previousUser = mSharedPreferences.getString(getResources().getString(R.string.last_user_id), "");
        loginButton = findViewById(R.id.loginButton);
        mSpinner = findViewById(R.id.loadingSpinner);
        username = findViewById(R.id.userName);
        username.setOnTouchListener(this);
        username.setText(previousUser);

        password = findViewById(R.id.passWord);
        password.setOnTouchListener(this);
        password.setOnEditorActionListener(this);
        privacyStatement.setMovementMethod(LinkMovementMethod.getInstance());
        mFAB = findViewById(R.id.fingerprintReader);

        useFingerprint = mSharedPreferences.getBoolean(getString(R.string.use_fingerprint_to_authenticate_key), false);
        // Defaults to true when the key is missing, so a fresh install treats the next accepted
        // login as a first login.
        firstLogin = mSharedPreferences.getBoolean(getString(R.string.first_time_login), true);

        // This flag is used so that the dialog asking to use the fingerprint
        // to login is only shown once
        sawFingerprintDialog = mSharedPreferences.getBoolean(getString(R.string.saw_fingerprint_dialog), false);

        // The fingerprint key can only be made while a fingerprint is enrolled
        if (useFingerprint && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ((FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE)).hasEnrolledFingerprints())
            startAuthentication(mFAB.findFocus());

        // Below Android M nothing is checked and fingerprintManager stays null; without the
        // permission checkFingerprint waits until the grant arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT);
            if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.USE_FINGERPRINT},REQUEST_CODE);
            } else {
                checkFingerprint();
            }
        }

    }

    // Opens the bundled privacy statement PDF
    public void openPDF(View v) { new PdfHandler(this).openPdf("PrivacyStatement.pdf"); }

    /**
     * Paired with the unregister in onStop, so the receiver is never registered twice.
     */
    @Override
    protected void onStart(){
        super.onStart();
        localBroadcastManager.registerReceiver(receiver, new IntentFilter("MESSAGE"));
    }

    @Override
    protected void onStop(){
        super.onStop();
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Hides the invalid-credentials text as soon as either field is touched; returning false lets
     * the EditText still take focus and place the cursor.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        findViewById(R.id.invalidCredentials).setVisibility(View.INVISIBLE);
        return false;
    }

    /**
     * Done on the password keyboard submits just like the button, then hides the error text and
     * the keyboard; other actions return false and keep their default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            verifyCredentials(loginButton.getRootView());
            findViewById(R.id.invalidCredentials).setVisibility(View.INVISIBLE);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
            handled = true;
        }
        return handled;
    }

    /**
     * Hides the form and shows the spinner, then queues the request; the result arrives in
     * onResponse or onErrorResponse, which bring the form back except on an accepted login.
     */
    public void verifyCredentials(View v) {
        username.setVisibility(View.INVISIBLE);
        password.setVisibility(View.INVISIBLE);
        loginButton.setVisibility(View.INVISIBLE);
        privacyStatement.setVisibility(View.INVISIBLE);
        mSpinner.setVisibility(View.VISIBLE);

        String user = username.getText().toString();
        String pass = password.getText().toString();
        RequestQueue queue = Utils.getRequestQueue(context);
        String query = "login";
        // The credentials go in the body of a POST, never in the address
        JSONObject credentials = new JSONObject();

        // If a put fails the exception is only printed and the request is still sent with whatever
        // fields were added.
        try {
            credentials.put("user", user);
            credentials.put("passwd", pass);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://appserver.example/" + query;

        Log.e(TAG, "Sending login request");
        // The activity is passed twice, as success listener and as error listener.
        JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, url, credentials, this, this);
        queue.add(mRequest);
    }

    /**
     * Brings the form back so the user can retry and shows one toast for every failure; the error
     * subclass chosen below only changes the logged message, and an unmatched type logs a single
     * space.
     */
    @Override
    public void onErrorResponse(VolleyError error){
        username.setVisibility(View.VISIBLE);
        password.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.INVISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        privacyStatement.setVisibility(View.VISIBLE);

        Toast.makeText(context, R.string.volley_error_message, Toast.LENGTH_SHORT).show();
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
     * The reply's user_id field decides the outcome: the string "false" means the credentials were
     * rejected, any other value is taken as the numeric id of the accepted user.
     */
    @Override
    public void onResponse(JSONObject response){
        try {
            Log.e("LOGS", response.toString());

            // A reply without user_id throws JSONException, which the catch at the end only
            // prints.
            String userId = response.getString("user_id");

            if (!userId.equals("false")){
                // The backend and LRS addresses come from each accepted login reply and are handed
                // to Utils.
                Utils.setURL(response.getString("url_backend"), this);

                Utils.setURLtoLRS(response.getString("url_mindelevator_to_lrs"), this);

                // determine if we are switching between users
                int currentUserId = User.getId(this);
                Log.e(TAG, "Current user is " + currentUserId);
                // Example: stored id 12 and a reply with "15" set firstLogin to true, so the reset
                // path below runs even if this device had logged in before.
                if(currentUserId!=Integer.parseInt(userId)){
                    Log.e(TAG, String.format("Switching to user %s",  userId));
                    firstLogin = true;
                }

                // Reset path: the local SQLite database is deleted before the new User (new id
                // plus previous id) is created and inserted and the schema sync starts; clearing
                // sawFingerprintDialog lets login() offer fingerprint sign-in to this user.
                if(firstLogin) {
                    context.deleteDatabase(MySQLiteHelper.DATABASE_NAME);
                    User newUser = new User(context,Integer.parseInt(userId),currentUserId);
                    Utils.registerToken(getApplicationContext(), false);
                    newUser.insertToPermanentDB();
                    DatabaseSyncer syncer = new DatabaseSyncer(this, userId, firstLogin);
                    syncer.sendSchemaSyncRequest();
                    Log.e(TAG, "Sent Schema Sync Request");
                    sawFingerprintDialog = false;
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    // force informational popup to show up
                    editor.putBoolean("sawPopupInformation", false);
                    editor.apply();
                }

                Log.e(TAG, String.format("User %s was authenticated properly ", userId));

                // Runs for every accepted login; the stored first-login flag becomes false, but
                // the field keeps this response's value so login() still sees a first login.
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean(getString(R.string.first_time_login), false);
                editor.putString(getString(R.string.last_user_id), username.getText().toString());
                editor.apply();

                login();
            }

            else {
                // Rejected credentials: the form comes back and the error text shakes; reset and
                // clearAnimation make a repeated failure replay the shake from its start.
                username.setVisibility(View.VISIBLE);
                password.setVisibility(View.VISIBLE);
                mSpinner.setVisibility(View.INVISIBLE);
                loginButton.setVisibility(View.VISIBLE);
                privacyStatement.setVisibility(View.VISIBLE);

                Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                shake.reset();
                TextView error = findViewById(R.id.invalidCredentials);
                error.setVisibility(View.VISIBLE);
                error.clearAnimation();
                error.startAnimation(shake);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stamps the current time through Utils.setLogoutTimestamp, then opens LauncherActivity and
     * finishes this screen, on Android M and later possibly after a fingerprint offer.
     */
    private void login() {
        final Intent login = new Intent(context, LauncherActivity.class);
        Utils.setLogoutTimestamp(this, System.currentTimeMillis());

        // Copies the extras this activity was started with, only when there are any, so they reach
        // LauncherActivity.
        if(getIntent().getExtras() != null){
            login.putExtras(getIntent());
        }

        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Every condition must hold: checkFingerprint has run, a fingerprint is enrolled,
            // hardware is present, this is a first login or a user switch, and the offer was not
            // seen. Example: the first accepted login with an enrolled finger shows the dialog;
            // the next login, with firstLogin false, goes straight on.
            if(fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints() &&
                    fingerprintManager.isHardwareDetected() && firstLogin && !sawFingerprintDialog){
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);

                mBuilder.setTitle(R.string.login_fingerprint_title);

                mBuilder.setMessage(R.string.login_fingerprint_message);

                // Yes and No both mark the offer as seen and differ only in the stored
                // use_fingerprint value; each then opens the launcher and finishes.
                mBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putBoolean(getString(R.string.use_fingerprint_to_authenticate_key), true);
                        editor.putBoolean(getString(R.string.saw_fingerprint_dialog), true);
                        editor.apply();

                        startActivity(login);
                        finish();
                    }
                });

                mBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putBoolean(getString(R.string.use_fingerprint_to_authenticate_key), false);
                        editor.putBoolean(getString(R.string.saw_fingerprint_dialog), true);
                        editor.apply();

                        startActivity(login);
                        finish();
                    }
                });

                AlertDialog mDialog = mBuilder.create();

                mDialog.show();
            }
            else {
                startActivity(login);
                finish();
            }
        } else {
            startActivity(login);
            finish();
        }
    }

    /**
     * Shows the fingerprint button only when hardware exists, this is not a first login and
     * fingerprint use was chosen; if no fingerprint is enrolled the button still shows and a
     * dialog tells the user.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkFingerprint() {
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

        if((fingerprintManager.isHardwareDetected()) && !firstLogin && useFingerprint){
            mFAB.setVisibility(View.VISIBLE);
            if(!fingerprintManager.hasEnrolledFingerprints()){
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);

                mBuilder.setTitle(R.string.checkfingerprint_title);

                mBuilder.setCancelable(true);

                mBuilder.setMessage(R.string.checkfingerprint_message);

                mBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog mDialog = mBuilder.create();
                mDialog.show();
            }
        }
    }

    /**
     * A new key is generated on every call; the dialog opens only when the cipher initialises, is
     * not cancelable, and gets the string form of useFingerprint ("true" or "false") as its tag.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    public void startAuthentication(View v) {
        generateKey();

        if (cipherInit()) {
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
            FingerprintDialog fragment = new FingerprintDialog();
            fragment.setCryptoObject(cryptoObject);
            fragment.setCancelable(false);
            fragment.show(getFragmentManager(), String.valueOf(useFingerprint));
        }
    }

    /**
     * Acts only for this request code with the first result granted; a denial does nothing, so
     * fingerprintManager stays null and login() skips the offer.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, R.string.fingerprint_permission_granted, Toast.LENGTH_SHORT).show();
            checkFingerprint();
        }
    }

    /**
     * Creates an AES key in the AndroidKeyStore under the alias that cipherInit later reads, for
     * CBC with PKCS7 padding; because user authentication is required, the key can only be used
     * after the user authenticates.
     */
    public void generateKey() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Obtain a reference to the Keystore using the standard Android keystore container identifier
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new RuntimeException("Failed to get KeyGenerator instance", e);
            }

            try {
                // The AndroidKeyStore must be loaded, with a null parameter, before it is used.
                keyStore.load(null);
                keyGenerator.init(new
                        KeyGenParameterSpec.Builder("taologs_key",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns false only for InvalidKeyException, which covers a key invalidated by changed
     * fingerprint enrolment; any other failure throws a RuntimeException.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean cipherInit() {
        boolean result = true;
        try {
            // The transformation must match the block mode and padding the key was generated with.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("taologs_key",
                    null);
            // The cipher is set up for encryption with the key read back by its alias; this object
            // is what FingerprintDialog receives in startAuthentication.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}

/*
 * Lets the user turn fingerprint authentication on or off. onCreate enables the switch only on API
 * 23 or later with fingerprint hardware present, and sets it from the stored preference, which
 * defaults to off. setFingerprintBoolean writes the switch state back under the same
 * string-resource key.
 */
package org.lantetor.taomobile.controllers.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;

import org.lantetor.taomobile.R;

public class Settings extends BaseActivity {

    private final String TAG = getClass().getName();
    private SharedPreferences mPreferences;
    private Switch mSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.activity_settings, null, false);
        drawer.addView(contentView, 0);

        // Settings for action bar
        getSupportActionBar().setTitle(R.string.settings_actionbar_title);
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);

        //Control for fingerprint
        mSwitch = contentView.findViewById(R.id.useFingerPrint);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        // FingerprintManager exists only from API 23, so older devices get a disabled switch
        // without ever calling checkFingerprint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkFingerprint()) {
                mSwitch = contentView.findViewById(R.id.useFingerPrint);
                // A user who never saved a choice sees the switch off.
                mSwitch.setChecked(mPreferences.getBoolean(getString(R.string.use_fingerprint_to_authenticate_key), false));
            } else {
                mSwitch.setEnabled(false);
            }
        } else {
            mSwitch.setEnabled(false);
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean checkFingerprint() {

        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        // Only detects the hardware; whether any fingerprint is enrolled is not checked here.
        return fingerprintManager.isHardwareDetected();

    }

    /**
     * Takes a View, the form a layout onClick handler needs, and stores whatever state the switch
     * shows after the tap.
     */
    public void setFingerprintBoolean(View v) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(getString(R.string.use_fingerprint_to_authenticate_key), mSwitch.isChecked());
        // commit writes synchronously; the success flag it returns is ignored.
        editor.commit();
    }
}

/*
 * Robolectric tests of fingerprint sign in on the login screen for a user who turned it on at an
 * earlier sign in. The set-up method registers a key store provider, grants the fingerprint
 * permission, shapes the shadow sensor and writes the two preferences, all before the login
 * activity is built, then drains the main looper. Each test then drives the shadow sensor, or
 * rebuilds the activity with no enrolled prints, and checks the started activity, the dialog
 * fragment tagged "true" and whether the password field shows.
 */
package org.lantetor.taomobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.view.View;

import androidkeystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lantetor.taomobile.controllers.activities.LauncherActivity;
import org.lantetor.taomobile.controllers.activities.LoginActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fingerprint sign in of a user who chose it at an earlier sign in. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowFingerprintManager sensor;
    private LoginActivity login;

    @Before
    public void fingerprintChosenEarlier() {
        // Adds a JCA provider to the test JVM so key store lookups made during sign in can find
        // one.
        Security.addProvider(new AndroidKeyStoreProvider());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // Shadow.extract returns the Robolectric shadow behind the system service, which lets the
        // test set hardware and enrolled prints and later fire success or failure callbacks.
        sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // Written and committed before buildActivity, so the activity already sees them when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.use_fingerprint_to_authenticate_key), true)
                .putBoolean(context.getString(R.string.first_time_login), false).commit();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs work posted to the main looper, such as showing the dialog fragment, before any
        // test checks the screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    AlertDialog dialog() {
        // Throws a NullPointerException when no fragment tagged "true" is shown, so callers must
        // know the dialog is up.
        return (AlertDialog) ((DialogFragment) login.getFragmentManager().findFragmentByTag("true")).getDialog();
    }

    @Test
    public void fingerprintSignsIn() {
        assertEquals(View.VISIBLE, login.findViewById(R.id.fingerprintReader).getVisibility());
        assertTrue(dialog().isShowing());
        sensor.authenticationSucceeds();
        // The success callback only takes effect once the looper runs it; before that no activity
        // has been started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void failureSaysSoAndCancelLeavesThePassword() {
        sensor.authenticationFails();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.fingerprint_failed), shadowOf(dialog()).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The negative button cancels: the login activity stays open, the password field shows and
        // the fragment is removed.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.passWord).getVisibility());
        assertNull(login.getFragmentManager().findFragmentByTag("true"));
    }

    @Test
    public void removedFingerprintsAskForOneInsteadOfTheReader() {
        // The activity built in set-up already exists, so a second one is built to see the
        // zero-prints case; it shows a prompt to enroll a print in place of the reader dialog.
        sensor.setDefaultFingerprints(0);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(again.getFragmentManager().findFragmentByTag("true"));
        assertEquals(context.getString(R.string.checkfingerprint_title),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.passWord).getVisibility());
    }
}

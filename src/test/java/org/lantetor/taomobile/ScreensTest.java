/*
 * Builds the app's screens under Robolectric with no backend and checks them through views,
 * recorded intents, dialogs and preferences. It covers the sign-in layout at start, the privacy
 * statement handed to a PDF viewer through a content URI, the drawer opening each screen, the
 * treatment buttons' dialog, and the fingerprint setting. The navigation helper finds the drawer's
 * list by its position under the content view, and the drawer test depends on that layout.
 */
package org.lantetor.taomobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lantetor.taomobile.controllers.activities.LauncherActivity;
import org.lantetor.taomobile.controllers.activities.LoginActivity;
import org.lantetor.taomobile.controllers.activities.MindElevator;
import org.lantetor.taomobile.controllers.activities.ReviewLog;
import org.lantetor.taomobile.controllers.activities.Settings;
import org.lantetor.taomobile.controllers.activities.Treatments;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens that need no server: start, privacy statement, navigation, treatments, settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void startShowsTheSignInScreen() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int id : new int[]{R.id.userName, R.id.passWord, R.id.loginButton, R.id.privacyStatement}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        // The spinner and the invalid-credentials text start INVISIBLE, taking space but not
        // drawn, rather than GONE.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loadingSpinner).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.invalidCredentials).getVisibility());
    }

    @Test
    public void privacyStatementAsksForAPdfViewerOfTheAsset() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.privacyStatement).performClick();

        // The click starts a chooser; the view intent it offers travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(login).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri uri = view.getData();
        // The PDF is shared through a content URI, not a file path.
        assertEquals("content", uri.getScheme());
        // Reading through the content resolver must yield the PrivacyStatement.pdf asset byte for
        // byte.
        try (InputStream shared = login.getContentResolver().openInputStream(uri);
             InputStream asset = login.getAssets().open("PrivacyStatement.pdf")) {
            assertArrayEquals(asset.readAllBytes(), shared.readAllBytes());
        }
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        Activity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView navigation = navigation(home);
        // The drawer list starts GONE; the home menu item shows it.
        assertEquals(View.GONE, navigation.getVisibility());
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertEquals(View.VISIBLE, navigation.getVisibility());

        // Entry 0 is null because the loop starts at 1; positions 1 to 4 map to these screens in
        // drawer order.
        Class<?>[] screens = {null, ReviewLog.class, MindElevator.class, Treatments.class, Settings.class};
        for (int i = 1; i < screens.length; i++) {
            // Clicks the entry with both position and id set to i.
            navigation.performItemClick(null, i, i);
            // Each click must start exactly the screen for that position.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Building the started screen checks that each one sets up with the same drawer
            // layout.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
            // The screen's content sits at index 0 of the drawer, under the navigation list
            assertEquals(2, ((ViewGroup) navigation(screen).getParent()).getChildCount());
        }
        // After the clicks the list is hidden again.
        assertEquals(View.GONE, navigation.getVisibility());
    }

    /**
     * The content view's first child is the drawer, and its last child is the navigation list;
     * with two children, as asserted above, the list is child 1.
     */
    static ListView navigation(Activity activity) {
        ViewGroup drawer = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ListView) drawer.getChildAt(drawer.getChildCount() - 1);
    }

    @Test
    public void everyTreatmentShowsComingSoon() {
        Activity treatments = Robolectric.buildActivity(Treatments.class).setup().get();
        for (int id : new int[]{R.id.treatment_1, R.id.treatment_2, R.id.treatment_3, R.id.treatment_4}) {
            treatments.findViewById(id).performClick();
            // Each click must raise a new dialog, read here as the latest one.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Comming soon", shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
        }
    }

    @Test
    public void fingerprintSwitchIsStoredAndNeedsHardware() {
        Context context = RuntimeEnvironment.getApplication();
        // Without reported fingerprint hardware, the switch is disabled.
        Settings without = Robolectric.buildActivity(Settings.class).setup().get();
        assertFalse(without.findViewById(R.id.useFingerPrint).isEnabled());

        // The fingerprint manager's shadow now reports hardware, which only screens built
        // afterwards see.
        ShadowFingerprintManager fingerprint = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        Settings with = Robolectric.buildActivity(Settings.class).setup().get();
        Switch useFingerprint = (Switch) with.findViewById(R.id.useFingerPrint);
        assertTrue(useFingerprint.isEnabled());
        String key = context.getString(R.string.use_fingerprint_to_authenticate_key);
        // The first click must store true and the second false; the default handed to getBoolean
        // is the opposite of the expected value, so a missing key fails the check.
        for (boolean expected : Arrays.asList(true, false)) {
            useFingerprint.performClick();
            assertEquals(expected, PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, !expected));
        }
    }
}

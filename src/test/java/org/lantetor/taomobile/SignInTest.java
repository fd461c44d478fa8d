/*
 * Signs in through the login screen against the backend at BACKEND and checks what the app then
 * holds: its SQLite tables through TestSupport.row, the user's roles and synced logs, the server
 * URL and the log output. Feeling logs are inserted on the backend first under a user id, so their
 * arrival in the local table proves the sync. Other tests cover a wrong password, an unreachable
 * server through a remapped hosts file, and the device token path. That path runs from TokenSync
 * to TokenRegistration to a daily alarm whose intent starts TokenSync again.
 */
package org.lantetor.taomobile;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.google.firebase.iid.FirebaseInstanceId;

import org.lantetor.taomobile.controllers.activities.LauncherActivity;
import org.lantetor.taomobile.controllers.activities.LoginActivity;
import org.lantetor.taomobile.controllers.services.TokenRegistration;
import org.lantetor.taomobile.controllers.services.TokenSync;
import org.lantetor.taomobile.core.tools.Receiver;
import org.lantetor.taomobile.core.tools.Utils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.lantetor.taomobile.TestSupport.BACKEND;
import static org.lantetor.taomobile.TestSupport.call;
import static org.lantetor.taomobile.TestSupport.pointAtNothing;
import static org.lantetor.taomobile.TestSupport.restoreHosts;
import static org.lantetor.taomobile.TestSupport.row;
import static org.lantetor.taomobile.TestSupport.signIn;
import static org.lantetor.taomobile.TestSupport.signedIn;
import static org.lantetor.taomobile.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/** Sign in through the backend stand-in: schema, user sync, wrong password, no server, token. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A feeling log that the server holds for the user, as if sent from another device. */
    static String serverHoldsFeelingLog(int userId) throws Exception {
        // A random uuid lets the sync check find this run's row.
        String uuid = UUID.randomUUID().toString();
        // Posts a form-encoded insert into the feeling answers table for the given user_id, with
        // time, activity, mood "Calm" and a fixed timestamp.
        call(BACKEND + "insert", "tablename=tao_module_behavioral_log_feeling_answers&user_id=" + userId
                + "&response_uuid=" + uuid + "&time_experienced=08:30&activity=Walking&mood=Calm&timestamp=1700000000",
                "application/x-www-form-urlencoded");
        return uuid;
    }

    void waitForSync(String uuid) throws InterruptedException {
        // Needs both the roles filled in and the held row present locally; row gives null on no
        // row or a failed query, such as one run before the tables exist.
        waitUntil("the user is synced", () -> row(context, "SELECT roles FROM users WHERE roles IS NOT NULL") != null
                && row(context, "SELECT mood FROM tao_module_behavioral_log_feeling_answers WHERE response_uuid = '" + uuid + "'") != null);
    }

    @Test
    public void signInBuildsTablesAndSyncsTheUser() throws Exception {
        String held = serverHoldsFeelingLog(1);
        LoginActivity login = signIn("alice", "alice-pass");
        waitForSync(held);

        // A successful sign in moves on to the launcher.
        assertEquals(LauncherActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", row(context, "SELECT user_id FROM users"));
        // Roles are stored as "client," with a trailing comma.
        assertEquals("client,", row(context, "SELECT roles FROM users"));
        assertEquals("Calm", row(context, "SELECT mood FROM tao_module_behavioral_log_feeling_answers WHERE response_uuid = '" + held + "'"));
        // User 1 gets ten available logs.
        assertEquals("10", row(context, "SELECT count(*) FROM tao_logs WHERE is_available = 'yes'"));
        // getQuestionsInLog for this log, less one, comes to five.
        assertEquals(5, Utils.getQuestionsInLog("Cognitive Relaxation Log", context) - 1);
        // After sign in the stored server URL equals BACKEND.
        assertEquals("https://appserver.example/", Utils.getURL(context));
        // The synced row's uuid must appear in no log message.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(held)));
    }

    @Test
    public void anotherUserResetsTheLocalData() throws Exception {
        String alices = serverHoldsFeelingLog(1);
        String carols = serverHoldsFeelingLog(3);
        signIn("alice", "alice-pass");
        waitForSync(alices);

        signIn("carol", "carol-pass");
        waitForSync(carols);
        // After carol signs in, only user 3 is held, alice's row is gone, and two logs are
        // available.
        assertEquals("3", row(context, "SELECT user_id FROM users"));
        assertNull(row(context, "SELECT mood FROM tao_module_behavioral_log_feeling_answers WHERE response_uuid = '" + alices + "'"));
        assertEquals("2", row(context, "SELECT count(*) FROM tao_logs WHERE is_available = 'yes'"));
    }

    @Test
    public void wrongPasswordShowsInvalidCredentials() throws Exception {
        LoginActivity login = signIn("alice", "wrong");
        waitUntil("the invalid credentials text shows",
                () -> login.findViewById(R.id.invalidCredentials).getVisibility() == View.VISIBLE);
        // The form stays on screen and the spinner is hidden again.
        assertEquals(View.VISIBLE, login.findViewById(R.id.passWord).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loadingSpinner).getVisibility());
    }

    @Test
    public void unreachableServerShowsTheErrorToast() throws Exception {
        // Maps the app server's host to an address where nothing listens, keeping the old hosts
        // file content.
        String mapped = pointAtNothing("appserver.example");
        try {
            LoginActivity login = signIn("alice", "alice-pass");
            waitUntil("the error toast shows", () -> context.getString(R.string.volley_error_message)
                    .equals(ShadowToast.getTextOfLatestToast()));
            // The sign-in form stays usable after the failure.
            assertEquals(View.VISIBLE, login.findViewById(R.id.userName).getVisibility());
            assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());
        } finally {
            restoreHosts(mapped);
        }
    }

    String nextService() {
        // Pops the next service start recorded for the application; null when there is none.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void deviceTokenIsCheckedThenRegisteredDaily() throws Exception {
        // Deletes the Firebase instance id before sign in, so the token path begins without the
        // earlier id.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        LoginActivity login = signedIn("alice");
        // Builds the launcher from the intent the login started; the launcher must start
        // TokenSync.
        Robolectric.buildActivity(LauncherActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        assertEquals(TokenSync.class.getName(), nextService());

        // handleIntent runs the IntentService's work on the test thread.
        Robolectric.buildIntentService(TokenSync.class, new Intent()).create().handleIntent();
        // peek leaves the start recorded for nextService to consume.
        waitUntil("the token check asks for a registration",
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(TokenRegistration.class.getName(), nextService());
        // The token counts as registered only after TokenRegistration runs.
        assertFalse(Utils.isTokenRegistered(context));

        Robolectric.buildIntentService(TokenRegistration.class, new Intent()).create().handleIntent();
        waitUntil("the token is registered", () -> Utils.isTokenRegistered(context));

        // The registration must leave an alarm that repeats every INTERVAL_DAY.
        ShadowAlarmManager.ScheduledAlarm daily = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        // getSavedIntent returns the intent wrapped in the alarm's PendingIntent.
        Intent fired = shadowOf(daily.operation).getSavedIntent();
        // Delivers that intent to Receiver by hand as the alarm would; it must start TokenSync
        // again.
        new Receiver().onReceive(context, fired);
        assertEquals(TokenSync.class.getName(), nextService());
    }
}

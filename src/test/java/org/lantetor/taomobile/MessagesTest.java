/*
 * Drives the push-message path end to end under Robolectric. An intent carrying the message extras
 * starts the messaging service, which opens ForegroundMessageActivity, and a click on a helpful
 * button there starts the feedback service. The tests then read the result both from the local
 * feedback list kept by Utils and from what the backend stored. Most tests sign in through
 * TestSupport first so the backend knows the user; one signs in nowhere and checks that the
 * refused answer stays queued. Two tests build Message objects and drive UserFeedback directly to
 * check the queue across overlapping answers and repeated runs.
 */
package org.lantetor.taomobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lantetor.taomobile.controllers.activities.ForegroundMessageActivity;
import org.lantetor.taomobile.controllers.activities.LauncherActivity;
import org.lantetor.taomobile.controllers.activities.LoginActivity;
import org.lantetor.taomobile.controllers.services.FirebaseMessaging;
import org.lantetor.taomobile.controllers.services.UserFeedback;
import org.lantetor.taomobile.core.tools.Utils;
import org.lantetor.taomobile.models.Message;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.lantetor.taomobile.TestSupport.get;
import static org.lantetor.taomobile.TestSupport.signedIn;
import static org.lantetor.taomobile.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/** Pushed messages reach the screen, and the answer to whether they helped reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * The application context, handed to Utils and Message to read and queue feedback.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the extras the messaging service reads for one message. The id goes into content_id
     * so a test can pick out its own answer among those the backend holds; the instance id "42"
     * and tag "7" reappear in the stored feedback the first test checks.
     */
    static Intent message(String id) {
        return new Intent().putExtra("content_title", "Breathe")
                .putExtra("content_data", "Take three slow breaths.")
                .putExtra("content_id", id)
                .putExtra("user_instance_id", "42")
                .putExtra("notification_tag_number", "7");
    }

    /** Delivers a message as the push service does, then returns the message screen it opened. */
    static ForegroundMessageActivity push(Activity screen, Intent message) {
        // Creates the service and hands it the message as its first start command (start id 1).
        Robolectric.buildService(FirebaseMessaging.class, message).create().startCommand(0, 1);
        // Idling the main looper runs any work the service posted there, so the activity start is
        // recorded before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Pops the next activity start Robolectric recorded; it must name the message screen, else
        // the assertion fails.
        Intent shown = shadowOf(screen).getNextStartedActivity();
        assertEquals(ForegroundMessageActivity.class.getName(), shown.getComponent().getClassName());
        // Builds the message screen from the very intent that was started, so it sees the extras
        // the service passed on.
        return Robolectric.buildActivity(ForegroundMessageActivity.class, shown).setup().get();
    }

    /** Runs the feedback service as the system does: its work runs on its own worker thread. */
    static void sendFeedback(Intent service) throws Exception {
        // Runs create and the first start command; get returns the service instance so its shadow
        // can be polled.
        UserFeedback feedback = Robolectric.buildService(UserFeedback.class, service).create().startCommand(0, 1).get();
        // The work runs off the test thread, so this polls, idling the main looper each round,
        // until the service stops itself, which ends its run.
        waitUntil("the feedback is sent", () -> shadowOf(feedback).isStoppedBySelf());
    }

    @Test
    public void messageIsShownAndItsFeedbackReachesTheServer() throws Exception {
        // Signing in first makes the backend know alice, so the answer is saved rather than
        // refused; it is stored with userid 1.0.
        signedIn("alice");
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Consumes the service start made by the launcher, so the next started service read after
        // the click is the feedback one.
        shadowOf(home).getNextStartedService();
        // A fresh random id keeps this run's answer apart from any others the backend already
        // stores.
        String id = UUID.randomUUID().toString();

        ForegroundMessageActivity shown = push(home, message(id));
        assertEquals("Breathe", ((TextView) shown.findViewById(R.id.messageTitle)).getText().toString());
        assertEquals("Take three slow breaths.", ((TextView) shown.findViewById(R.id.messageContent)).getText().toString());

        shown.findViewById(R.id.helpfulYes).performClick();
        // Answering closes the message screen.
        assertTrue(shown.isFinishing());
        // The click queued the feedback service start; running it sends the answer.
        sendFeedback(shadowOf(shown).getNextStartedService());
        // An empty JSON array shows the local queue was emptied once the server accepted the
        // answer.
        assertEquals("[]", Utils.getFeedbackList(context));
        String saved = get("stored?what=feedback");
        // The stored entry has userid as the number 1.0 and carries the message's content id,
        // instance id and tag beside the answer.
        assertTrue(saved, saved.contains("{\"userid\":1.0,\"content_id\":\"" + id
                + "\",\"user_instance_id\":\"42\",\"notification_tag_number\":\"7\",\"helpful\":\"Yes\"}"));
    }

    @Test
    public void feedbackNotSavedIsKept() throws Exception {
        // The backend as a sign in stores it, but no user the backend knows: it refuses to save
        Utils.setURL(TestSupport.BACKEND, context);
        // With no sign in, the message opens over the login screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ForegroundMessageActivity shown = push(login, message(UUID.randomUUID().toString()));
        shown.findViewById(R.id.helpfulNo).performClick();
        sendFeedback(shadowOf(shown).getNextStartedService());

        // The refused answer stays queued locally: exactly one entry, holding "No" and userid -1.
        JSONArray kept = new JSONArray(Utils.getFeedbackList(context));
        assertEquals(1, kept.length());
        assertEquals("No", kept.getJSONObject(0).getString("helpful"));
        assertEquals(-1, kept.getJSONObject(0).getInt("userid"));
    }

    @Test
    public void messageWithoutContentIsShown() {
        // No sign in is needed, since only the screen's text is checked.
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent titleOnly = message("title-only");
        // Dropping content_data leaves a title-only message; the screen must still open and show
        // the title.
        titleOnly.removeExtra("content_data");
        ForegroundMessageActivity shown = push(home, titleOnly);
        assertEquals("Breathe", ((TextView) shown.findViewById(R.id.messageTitle)).getText().toString());
    }

    /**
     * An answer in the shape Message is given here: userid, content id and the helpful value.
     */
    static JSONObject feedback(String id) throws JSONException {
        return new JSONObject().put("userid", 1).put("content_id", id).put("helpful", "Yes");
    }

    @Test
    public void feedbackGivenWhileSendingIsKept() throws Exception {
        signedIn("alice");
        String first = UUID.randomUUID().toString();
        String second = UUID.randomUUID().toString();
        // Each Message built with the context is expected to join the local list that UserFeedback
        // sends.
        new Message(feedback(first), context);
        // Starts sending the first answer without waiting for the run to end.
        Robolectric.buildService(UserFeedback.class, new Intent()).create().startCommand(0, 1);
        // The reply reaches the service through the main looper, which runs only when the test
        // idles it: the second answer is given meanwhile.
        for (int i = 0; i < 400 && !get("stored?what=feedback").contains(first); i++) Thread.sleep(50);
        new Message(feedback(second), context);
        // waitUntil idles the main looper, so the service now handles the reply; only the first
        // answer may leave the list.
        waitUntil("the first answer is sent", () -> !Utils.getFeedbackList(context).contains(first));
        JSONArray kept = new JSONArray(Utils.getFeedbackList(context));
        // Exactly one answer remains, and it is the second, given while the first was in flight.
        assertEquals(1, kept.length());
        assertEquals(second, kept.getJSONObject(0).getString("content_id"));
    }

    @Test
    public void feedbackQueuedAfterAnEmptyRunIsSent() throws Exception {
        signedIn("alice");
        // Starts the service with nothing queued.
        ServiceController<UserFeedback> service = Robolectric.buildService(UserFeedback.class, new Intent())
                .create().startCommand(0, 1);
        // The empty run must end with the service stopping itself.
        waitUntil("the empty list is handled", () -> shadowOf(service.get()).isStoppedBySelf());
        new Message(feedback(UUID.randomUUID().toString()), context);
        // A second start command, start id 2, reaches the same instance after it stopped itself;
        // the answer queued in between must still go out, which the list turning to "[]" shows.
        service.startCommand(0, 2);
        waitUntil("the queued answer is sent", () -> "[]".equals(Utils.getFeedbackList(context)));
    }

    @Test
    public void messageInTheLaunchIntentIsForwarded() {
        // The message extras ride on the launcher's own start intent; the launcher must pass them
        // on to the message screen.
        Intent launch = message("forwarded").setClass(context, LauncherActivity.class);
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        Intent shown = shadowOf(home).getNextStartedActivity();
        assertEquals(ForegroundMessageActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("forwarded", shown.getStringExtra("content_id"));
    }
}

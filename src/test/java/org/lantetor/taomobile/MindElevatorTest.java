/*
 * Exercises the Mind Elevator screen. A typed sentence goes out through the loading button to the
 * sentiment service, and the reply opens a dialog fragment tagged "feedback" that shows a mood
 * level, emoji scales, a title and a message drawn from a string-array set. The score is later
 * found in the backend's LRS store. The send helper drives one sentence and returns the dialog's
 * view after dismissing it, so each send waits for its own dialog. A second test maps the service
 * host to an address where nothing listens to check the failure path.
 */
package org.lantetor.taomobile;

import android.app.DialogFragment;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.android.volley.NetworkDispatcher;
import com.dx.dxloadingbutton.lib.LoadingButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lantetor.taomobile.controllers.activities.LoginActivity;
import org.lantetor.taomobile.controllers.activities.MindElevator;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.lantetor.taomobile.TestSupport.get;
import static org.lantetor.taomobile.TestSupport.pointAtNothing;
import static org.lantetor.taomobile.TestSupport.restoreHosts;
import static org.lantetor.taomobile.TestSupport.signedIn;
import static org.lantetor.taomobile.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/** Mind Elevator: a sentence scored by the sentiment service, shown as a mood level and sent to the LRS. */
@RunWith(RobolectricTestRunner.class)
public class MindElevatorTest {

    /**
     * Application context, used for the message sets and the error string.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Sends a sentence as the user does and returns the feedback dialog's view. */
    static android.view.View send(MindElevator elevator, String sentence) throws InterruptedException {
        LoadingButton button = (LoadingButton) elevator.findViewById(R.id.sendMessage);
        ((EditText) elevator.findViewById(R.id.entry)).setText(sentence);
        button.performClick();
        // Right after the click the button reads "Sending…", since replies are delivered only when
        // the main looper is idled.
        assertEquals("Sending…", button.getText().toString());
        // Waits until the "feedback" fragment exists and has built its dialog; the fragment alone
        // is not enough, since the views are looked up through the dialog.
        waitUntil("the feedback dialog shows", () -> elevator.getFragmentManager().findFragmentByTag("feedback") != null
                && ((DialogFragment) elevator.getFragmentManager().findFragmentByTag("feedback")).getDialog() != null);
        // Once the reply is handled, the button reads "Sent".
        assertEquals("Sent", button.getText().toString());
        DialogFragment feedback = (DialogFragment) elevator.getFragmentManager().findFragmentByTag("feedback");
        // Keeps the dialog window's root view so the caller can still read its views after the
        // dismiss below.
        android.view.View window = feedback.getDialog().findViewById(R.id.arc_progress).getRootView();
        // Dismissing before returning means a later send cannot be satisfied by this old dialog.
        feedback.dismiss();
        return window;
    }

    @Test
    public void sentencesAreScoredShownAndSentToTheLrs() throws Exception {
        signedIn("alice");
        MindElevator elevator = Robolectric.buildActivity(MindElevator.class).setup().get();

        // The nanoTime suffix makes the sentence unique, so the LRS check matches this run's
        // entry.
        String positive = "I feel happy and calm " + System.nanoTime();
        android.view.View window = send(elevator, positive);
        // A positive sentence gives arc value 5, the level-5 emoji scaled to 1.5, level 1 left at
        // 1.0, and a message from set3.
        assertEquals(5f, ((CircleProgressView) window.findViewById(R.id.arc_progress)).getValue(), 0);
        assertEquals(1.5f, window.findViewById(R.id.emojiLevel5).getScaleX(), 0);
        assertEquals(1.0f, window.findViewById(R.id.emojiLevel1).getScaleX(), 0);
        assertEquals("Very Positive", ((TextView) window.findViewById(R.id.title)).getText().toString());
        assertTrue(Arrays.asList(context.getResources().getStringArray(R.array.set3))
                .contains(((TextView) window.findViewById(R.id.receivedMessage)).getText().toString()));

        String negative = "Tired sad and worried " + System.nanoTime();
        window = send(elevator, negative);
        // Now level 1 is the one scaled to 1.5.
        assertEquals(1.5f, window.findViewById(R.id.emojiLevel1).getScaleX(), 0);
        assertEquals("Very Negative", ((TextView) window.findViewById(R.id.title)).getText().toString());
        // A drop from the last answer (5 to 1) picks the sixth set of messages
        assertTrue(Arrays.asList(context.getResources().getStringArray(R.array.set6))
                .contains(((TextView) window.findViewById(R.id.receivedMessage)).getText().toString()));

        // The LRS write is checked separately from the dialog, so this polls; any error from the
        // backend counts as not yet stored.
        waitUntil("the LRS holds both scores", () -> {
            try {
                String stored = get("stored?what=lrs");
                return stored.contains(negative) && stored.contains(positive);
            } catch (Exception e) {
                return false;
            }
        });
        JSONArray stored = new JSONArray(get("stored?what=lrs"));
        // Only the negative entry is checked field by field: score -1.0, label negative, category
        // Very Negative, userid 1, joined by "|".
        for (int i = 0; i < stored.length(); i++) {
            JSONObject score = stored.getJSONObject(i);
            if (score.getString("text").equals(negative)) {
                assertEquals("-1.0|negative|Very Negative|1", score.getString("score") + "|" + score.getString("label")
                        + "|" + score.getString("category") + "|" + score.getString("userid"));
            }
        }
        // Sign in, sync and both sentences went through the app's one queue and its four threads
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    @Test
    public void unreachableServiceFailsTheButton() throws Exception {
        String mapped = pointAtNothing("interactives.example");
        try {
            // No sign in is needed; only the request's failure is checked.
            MindElevator elevator = Robolectric.buildActivity(MindElevator.class).setup().get();
            ((EditText) elevator.findViewById(R.id.entry)).setText("Hello");
            LoadingButton button = (LoadingButton) elevator.findViewById(R.id.sendMessage);
            button.performClick();
            waitUntil("the button shows the failure", () -> button.getText().toString().equals("Failed"));
            // The toast must show the app's volley_error_message string.
            assertEquals(context.getString(R.string.volley_error_message), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restores the hosts file even when an assertion fails, so later tests resolve the
            // host again.
            restoreHosts(mapped);
        }
    }
}

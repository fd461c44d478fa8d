/*
 * End-to-end Robolectric tests of the log flow: choosing a log in the review screen, answering it
 * in Questionary, keeping and continuing a draft, submitting, pushing to the server and listing
 * entries. openReview stores the ReviewLog in the review field, and openStarted reads the next
 * activity that review started, so openReview must run first in each test. The static helpers find
 * the current answer widget, read the question text, tick an option and press next, so a test can
 * walk a questionary step by step. Stored results are read back through row, which joins the
 * selected columns with "|".
 */
package org.lantetor.taomobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lantetor.taomobile.controllers.activities.QuestionAnswerListing;
import org.lantetor.taomobile.controllers.activities.Questionary;
import org.lantetor.taomobile.controllers.activities.ReviewLog;
import org.lantetor.taomobile.controllers.services.Checkremote;
import org.lantetor.taomobile.core.tools.SyncHelper;
import org.lantetor.taomobile.core.tools.Utils;
import org.lantetor.taomobile.models.LogFeeling;
import org.lantetor.taomobile.models.LogMindfulness;
import org.lantetor.taomobile.models.TableDateTuple;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.lantetor.taomobile.TestSupport.get;
import static org.lantetor.taomobile.TestSupport.row;
import static org.lantetor.taomobile.TestSupport.signedIn;
import static org.lantetor.taomobile.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/** Logs: choose, fill in, keep a draft, continue, submit, push, review. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ReviewLog review;

    /**
     * Later helpers and assertions use this field, so each test reopens the review screen through
     * here.
     */
    ReviewLog openReview() {
        review = Robolectric.buildActivity(ReviewLog.class).setup().get();
        return review;
    }

    /**
     * Idles first so a dialog opened by a click has been created before it is looked up.
     */
    AlertDialog latestDialog() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    Questionary openStarted() {
        Intent started = shadowOf(review).getNextStartedActivity();
        assertEquals(Questionary.class.getName(), started.getComponent().getClassName());
        // Builds Questionary with the captured intent, so the log name and action extras reach it.
        return Robolectric.buildActivity(Questionary.class, started).setup().get();
    }

    static View answer(Questionary q) {
        return q.findViewById(R.id.answer);
    }

    static String question(Questionary q) {
        return ((TextView) q.findViewById(R.id.question)).getText().toString();
    }

    /**
     * Every child of the answer view is assumed to be a CompoundButton; an option that matches no
     * label leaves nothing checked.
     */
    static void choose(Questionary q, String option) {
        ViewGroup options = (ViewGroup) answer(q);
        for (int i = 0; i < options.getChildCount(); i++) {
            CompoundButton button = (CompoundButton) options.getChildAt(i);
            if (button.getText().toString().equals(option)) button.setChecked(true);
        }
    }

    static void next(Questionary q) {
        q.findViewById(R.id.next).performClick();
    }

    @Test
    public void newLogIsFilledInSubmittedAndPushed() throws Exception {
        signedIn("alice");
        openReview().findViewById(R.id.newLog).performClick();
        AlertDialog modules = latestDialog();
        // The module is found by its label, not its position, so a change in list order does not
        // break the test.
        int cognitive = Arrays.asList(shadowOf(modules).getItems()).indexOf("Cognitive");
        shadowOf(modules).clickOnItem(cognitive);
        AlertDialog logs = latestDialog();
        // The negative button is the continue action; it stays disabled here, with no draft saved
        // yet.
        assertFalse(logs.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        logs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Questionary q = openStarted();
        assertEquals("On which day did you relax?", question(q));
        ((DatePicker) answer(q)).updateDate(2026, Calendar.DECEMBER, 1);
        next(q);
        ((SeekBar) answer(q)).setProgress(7);
        next(q);
        choose(q, "Breathing");
        next(q);
        ((SeekBar) answer(q)).setProgress(3);
        next(q);
        ((EditText) answer(q)).setText("Felt lighter");
        next(q);
        // After the last question the next button turns into submit, and the following click saves
        // the log.
        assertEquals(context.getString(R.string.submit), ((Button) q.findViewById(R.id.next)).getText().toString());
        next(q);

        String table = "tao_module_cognitive_log_cognitiverelaxation_answers";
        assertEquals("12/01/2026|7|Breathing|3|Felt lighter",
                row(context, "SELECT day, current_stress_level, relaxation_technique, after_stress_level, experience FROM " + table));
        // Submitting empties the draft table as well as writing the permanent row.
        assertEquals("0", row(context, "SELECT count(*) FROM " + table + "Temp"));
        assertTrue(q.isFinishing());

        Intent push = shadowOf(q).getNextStartedService();
        assertEquals(Checkremote.class.getName(), push.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the test builds Checkremote
        // from the captured intent and calls handleIntent.
        Robolectric.buildIntentService(Checkremote.class, push).create().handleIntent();
        String uuid = row(context, "SELECT response_uuid FROM " + table);
        // Polls the server for the saved response_uuid; a failed request counts as not yet, so the
        // wait continues.
        waitUntil("the server holds the log", () -> {
            try {
                return get("syncuser?userid=1").contains(uuid);
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(get("syncuser?userid=1").contains("\"experience\":\"Felt lighter\""));
    }

    @Test
    public void draftIsKeptAndContinued() throws Exception {
        signedIn("alice");
        openReview().onLogClicked("Feeling Log", false);
        Questionary q = openStarted();
        ((TimePicker) answer(q)).setHour(8);
        ((TimePicker) answer(q)).setMinute(30);
        next(q);
        ((EditText) answer(q)).setText("Reading");
        next(q);
        // Leaving after two answers keeps them as a draft, which hasTempTable reports.
        q.finish();
        assertTrue(Utils.hasTempTable("Feeling Log", context));

        review.onOptionClicked("Behavioral");
        AlertDialog logs = latestDialog();
        assertEquals("Feeling Log", logs.getListView().getAdapter().getItem(0));
        Button continueButton = logs.getButton(DialogInterface.BUTTON_NEGATIVE);
        // With a draft saved, continue is enabled for the log that holds it.
        assertTrue(continueButton.isEnabled());
        continueButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Questionary continued = openStarted();
        // Continuing resumes at the first unanswered question, and going back shows the answer
        // kept from the draft.
        assertEquals("How did you feel?", question(continued));
        continued.findViewById(R.id.previous).performClick();
        assertEquals("Reading", ((EditText) answer(continued)).getText().toString());
        next(continued);
        choose(continued, "Calm");
        next(continued);
        // The second click is the submit, which saves the row and clears the draft.
        next(continued);
        // The time picker's hour and minute come back as a two-digit "08:30".
        assertEquals("08:30|Reading|Calm", row(context, "SELECT time_experienced, activity, mood FROM "
                + "tao_module_behavioral_log_feeling_answers WHERE activity = 'Reading'"));
        assertFalse(Utils.hasTempTable("Feeling Log", context));
    }

    @Test
    public void syncKeepsTheDraft() throws Exception {
        signedIn("alice");
        LogFeeling draft = new LogFeeling(context);
        draft.setActivity("Gardening");
        draft.setTimestamp(System.currentTimeMillis());
        // The draft is written through the model directly, skipping the questionary screens.
        draft.insertToTempDB();
        // Returns the response_uuid of a feeling log the server holds for user 1.
        String held = SignInTest.serverHoldsFeelingLog(1);

        new SyncHelper(context).synchronize("1");
        waitUntil("the server's log is imported", () -> row(context,
                "SELECT mood FROM tao_module_behavioral_log_feeling_answers WHERE response_uuid = '" + held + "'") != null);
        // An entry imported by sync must not clear the user's own draft row.
        assertEquals("Gardening", row(context, "SELECT activity FROM tao_module_behavioral_log_feeling_answersTemp"));
    }

    static void mindfulnessLogAt(Context context, long millis) {
        LogMindfulness log = new LogMindfulness(context);
        log.setDate("12/01/2026");
        log.setExercise("Body scan");
        log.setDifficulties("Staying focused");
        // The timestamp is passed in milliseconds; the review reports it in seconds (see 862).
        log.setTimestamp(millis);
        log.insertToPermanentDB();
    }

    // The review tests sign in as bob, whose server-held logs no other test dates today.
    @Test
    public void reviewListsLogsAndDraftsAndOpensThem() throws Exception {
        signedIn("bob");
        mindfulnessLogAt(context, System.currentTimeMillis());
        LogFeeling draft = new LogFeeling(context);
        draft.setActivity("Cooking");
        draft.setTimestamp(System.currentTimeMillis());
        draft.insertToTempDB();

        openReview();
        ListView completed = (ListView) review.findViewById(R.id.review_logs_completed);
        ListView drafts = (ListView) review.findViewById(R.id.review_logs_incomplete);
        assertEquals(View.VISIBLE, review.findViewById(R.id.completedLayout).getVisibility());
        assertEquals(View.VISIBLE, review.findViewById(R.id.incompleteLayout).getVisibility());
        // One completed entry and one draft, each saved at the current time, give one row in each
        // list.
        assertEquals(1, completed.getAdapter().getCount());
        assertEquals(1, drafts.getAdapter().getCount());

        View completedRow = completed.getAdapter().getView(0, null, completed);
        assertEquals("Mindfulness Log", ((TextView) completedRow.findViewById(R.id.logName)).getText().toString());
        // A completed entry reports full progress: 1.0 times 100 rounds to "100%".
        assertEquals("100%", ((TextView) completedRow.findViewById(R.id.progress)).getText().toString());
        completed.performItemClick(completedRow, 0, 0);
        Intent listing = shadowOf(review).getNextStartedActivity();
        assertEquals(QuestionAnswerListing.class.getName(), listing.getComponent().getClassName());
        ListView answers = (ListView) Robolectric.buildActivity(QuestionAnswerListing.class, listing).setup().get()
                .findViewById(R.id.logs_answers);
        // Position 1 is the second question; text1 holds the question and text2 the stored answer.
        View second = answers.getAdapter().getView(1, null, answers);
        assertEquals("Which exercise did you use?", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Body scan", ((TextView) second.findViewById(android.R.id.text2)).getText().toString());

        View draftRow = drafts.getAdapter().getView(0, null, drafts);
        // Only the activity of the three feeling columns is answered, so 1/3 times 100 is 33.3,
        // which rounds to "33%".
        assertEquals("33%", ((TextView) draftRow.findViewById(R.id.progress)).getText().toString());
        drafts.performItemClick(draftRow, 0, 0);
        Intent continueDraft = shadowOf(review).getNextStartedActivity();
        assertEquals("Feeling Log", continueDraft.getStringExtra("Log"));
        // A draft row reopens the log with the continue action and not as a new entry.
        assertEquals(context.getString(R.string.action_continue), continueDraft.getStringExtra("Action"));

        review.findViewById(R.id.filter).performClick();
        ListView filter = latestDialog().getListView();
        // Picking the first filter item hides the completed list and leaves the drafts showing.
        filter.performItemClick(null, 0, 0);
        assertEquals(View.GONE, review.findViewById(R.id.completedLayout).getVisibility());
        assertEquals(View.VISIBLE, review.findViewById(R.id.incompleteLayout).getVisibility());
    }

    @Test
    public void lateEveningLogIsFoundInItsDay() throws Exception {
        signedIn("bob");
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed so the day bounds are local; the finally block puts it back
        // for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Calendar evening = Calendar.getInstance();
            evening.set(Calendar.HOUR_OF_DAY, 21);
            long late = evening.getTimeInMillis();
            mindfulnessLogAt(context, late);
            // Moves one day back and sets 23:00, keeping the minutes, which puts the second entry
            // late on the day before.
            evening.add(Calendar.DAY_OF_MONTH, -1);
            evening.set(Calendar.HOUR_OF_DAY, 23);
            mindfulnessLogAt(context, evening.getTimeInMillis());

            ListView completed = (ListView) openReview().findViewById(R.id.review_logs_completed);
            // Only today's entry is listed, since the review opens on today's range and the
            // earlier entry falls outside it.
            assertEquals(1, completed.getAdapter().getCount());
            // The review holds seconds, so the millisecond value is divided by 1000 before
            // comparing.
            assertEquals(late / 1000, ((TableDateTuple) completed.getAdapter().getItem(0)).getTimestamp());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void wrongRangeIsRefused() throws Exception {
        signedIn("bob");
        openReview();
        Button from = (Button) review.findViewById(R.id.toolbar_from_edit);
        String today = from.getText().toString();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // A from date later than today is refused with an error dialog, and the button keeps its
        // text.
        review.returnDate(tomorrow, R.id.toolbar_from_edit);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.incorrect_dates_entered_title), shadowOf((AlertDialog) dialog).getTitle().toString());
        assertEquals(today, from.getText().toString());
    }
}

/*
 * Walks the user through a log one question per page, building each page from the model's question
 * text and layout id and restoring any answer kept for it. Each page passes its answer to the
 * model's column setter, and Next also writes the draft to the temp table. The page after the last
 * question submits: the entry goes to the permanent table, Checkremote is started and the screen
 * closes. Opening with the continue action reloads the draft and resumes at the last answered
 * question.
 */
package org.lantetor.taomobile.controllers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lantetor.taomobile.R;
import org.lantetor.taomobile.controllers.services.Checkremote;
import org.lantetor.taomobile.core.tools.Utils;
import org.lantetor.taomobile.models.LogAnxietyMonitoring;
import org.lantetor.taomobile.models.LogChallenge;
import org.lantetor.taomobile.models.LogCognitiveRelaxation;
import org.lantetor.taomobile.models.LogExposure;
import org.lantetor.taomobile.models.LogFeeling;
import org.lantetor.taomobile.models.LogInterface;
import org.lantetor.taomobile.models.LogLettingGo;
import org.lantetor.taomobile.models.LogMindfulness;
import org.lantetor.taomobile.models.LogRumination;
import org.lantetor.taomobile.models.LogSubstanceAbuse;

/**
 * Fills in a log one question a page ("Log": its full name, "Count": its questions + 1, "Action":
 * new or continue). Each Next keeps the draft; the last page submits the log and pushes the
 * stored answers to the server.
 */
public class Questionary extends AppCompatActivity {

    /**
     * The model is chosen by modelFor from the log's name; it stores drafts and submits the entry.
     */
    private LogInterface log;
    private String[] questions;
    /**
     * Layout ids, parallel to questions: page i shows questions[i] in layouts[i].
     */
    private int[] layouts;
    /**
     * One entry per question, null when unanswered; entries are shown again when a page is
     * revisited.
     */
    private String[] answers;
    /**
     * Counts the pages including the final submit page, so pages 0 to count - 2 are questions; a
     * missing extra gives 1, which leaves only the submit page.
     */
    private int count;
    private int page = 0;
    /**
     * Answer view of the page built last; readAnswer reads it, so it is only meaningful while a
     * question page is shown.
     */
    private View input;
    private ViewGroup pageView;
    private Button previous, next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionary);
        Intent intent = getIntent();
        String logName = intent.getStringExtra("Log");
        count = intent.getIntExtra("Count", 1);
        getSupportActionBar().setTitle(logName);

        log = modelFor(logName);
        questions = log.getQuestions();
        layouts = log.getResources();
        answers = new String[questions.length];
        if (getString(R.string.action_continue).equals(intent.getStringExtra("Action"))) {
            log.loadParams();
            // Draft columns come back in question order; toArray fills the existing array when the
            // list fits into it.
            answers = log.getColValues().toArray(answers);
            // Clamped so the resumed page is never past the submit page, e.g. a count of 4 caps it
            // at 3.
            page = Math.min(Utils.getLastAnsweredQuestion(logName, this), count - 1);
        }

        pageView = findViewById(R.id.page);
        previous = findViewById(R.id.previous);
        next = findViewById(R.id.next);
        showPage();
    }

    // The model of a log, in the order Utils.hasTempTable maps the full names
    private LogInterface modelFor(String logName) {
        String[] logs = getResources().getStringArray(R.array.logs);
        LogInterface[] models = {new LogAnxietyMonitoring(this), new LogChallenge(this),
                new LogExposure(this), new LogFeeling(this), null, new LogRumination(this),
                new LogLettingGo(this), new LogMindfulness(this), new LogCognitiveRelaxation(this),
                new LogSubstanceAbuse(this)};
        for (int i = 0; i < logs.length; i++) {
            // Position in R.array.logs picks the model; each entry is used as a regular expression
            // that the whole log name must match.
            if (logName.matches(logs[i])) return models[i];
        }
        throw new IllegalArgumentException("Unknown log " + logName);
    }

    private void showPage() {
        pageView.removeAllViews();
        // Back stays disabled on the first page, so page never drops below 0.
        previous.setEnabled(page > 0);
        // The last page shows only a ready prompt, and Next becomes Submit.
        if (page >= count - 1) {
            TextView ready = new TextView(this);
            ready.setText(R.string.ready_to_submit);
            pageView.addView(ready);
            next.setText(R.string.submit);
            return;
        }
        next.setText(R.string.next);
        View view = getLayoutInflater().inflate(layouts[page], pageView, false);
        ((TextView) view.findViewById(R.id.question)).setText(questions[page]);
        input = view.findViewById(R.id.answer);
        String answer = answers[page];
        // RadioGroup extends LinearLayout, so both single and multiple choice land here; the
        // option buttons are built fresh each time from the question's options.
        if (input instanceof LinearLayout) {
            // Choices are stored comma-joined, e.g. "Work,Home" checks the Work and Home options.
            List<String> chosen = answer == null ? new ArrayList<String>() : Arrays.asList(answer.split(","));
            for (String option : Utils.getOptionsForQuestion(questions[page], this)) {
                CompoundButton box = input instanceof RadioGroup ? new RadioButton(this) : new CheckBox(this);
                box.setText(option);
                ((ViewGroup) input).addView(box);
                box.setChecked(chosen.contains(option));
            }
        } else if (answer != null) {
            if (input instanceof DatePicker) {
                // Stored as MM/dd/yyyy with a 1-based month; DatePicker months are 0-based, so
                // month 3 is passed as 2.
                String[] date = answer.split("/");
                ((DatePicker) input).updateDate(Integer.parseInt(date[2]), Integer.parseInt(date[0]) - 1, Integer.parseInt(date[1]));
            } else if (input instanceof TimePicker) {
                // Stored as 24-hour HH:mm.
                String[] time = answer.split(":");
                ((TimePicker) input).setHour(Integer.parseInt(time[0]));
                ((TimePicker) input).setMinute(Integer.parseInt(time[1]));
            } else if (input instanceof SeekBar) {
                ((SeekBar) input).setProgress(Integer.parseInt(answer));
            } else {
                ((EditText) input).setText(answer);
            }
        }
        pageView.addView(view);
    }

    private String readAnswer() {
        if (input instanceof DatePicker) {
            DatePicker date = (DatePicker) input;
            // Written back in the same MM/dd/yyyy form, adding 1 to the 0-based month.
            return String.format("%02d/%02d/%04d", date.getMonth() + 1, date.getDayOfMonth(), date.getYear());
        } else if (input instanceof TimePicker) {
            TimePicker time = (TimePicker) input;
            return String.format("%02d:%02d", time.getHour(), time.getMinute());
        } else if (input instanceof SeekBar) {
            return String.valueOf(((SeekBar) input).getProgress());
        } else if (input instanceof EditText) {
            String text = ((EditText) input).getText().toString().trim();
            // Blank text counts as no answer.
            return text.isEmpty() ? null : text;
        }
        // Otherwise input is a choice group: the checked labels are joined with commas in child
        // order, or null is returned when none is checked.
        List<String> checked = new ArrayList<>();
        ViewGroup options = (ViewGroup) input;
        for (int i = 0; i < options.getChildCount(); i++) {
            CompoundButton option = (CompoundButton) options.getChildAt(i);
            if (option.isChecked()) checked.add(option.getText().toString());
        }
        return checked.isEmpty() ? null : TextUtils.join(",", checked);
    }

    private void keepAnswer() {
        // Kept both locally, to redisplay the page, and in the model, for the next database write.
        answers[page] = readAnswer();
        setAnswer(page, answers[page]);
    }

    // Wired from the Back button of the layout
    public void previous(View v) {
        // The submit page has no answer view, so nothing is read there.
        if (page < count - 1) keepAnswer();
        page--;
        showPage();
    }

    // Wired from the Next button of the layout: keeps the draft, or submits on the last page
    public void next(View v) {
        // Stamped in milliseconds on every press, so the draft and the submitted entry carry the
        // time of the latest step.
        log.setTimestamp(System.currentTimeMillis());
        if (page < count - 1) {
            keepAnswer();
            // The draft is saved after every question, so leaving the screen loses at most the
            // current page's changes.
            log.insertToTempDB();
            page++;
            showPage();
        } else {
            log.insertToPermanentDB();
            // Checkremote is started after the permanent insert, so the new entry is among the
            // stored answers it sends.
            startService(new Intent(this, Checkremote.class));
            finish();
        }
    }

    /**
     * Numeric columns take 0 for an unanswered question; any other value must be digits, as a
     * SeekBar gives.
     */
    private static int number(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    // Hands the answer of a question to the model's setter for that column
    private void setAnswer(int question, String value) {
        // The question index selects the column, and each model's last branch takes every higher
        // index; e.g. anxiety monitoring maps 0 to day, 1 to situation and 2 onward to symptoms.
        if (log instanceof LogAnxietyMonitoring) {
            LogAnxietyMonitoring l = (LogAnxietyMonitoring) log;
            if (question == 0) l.setDay(value); else if (question == 1) l.setSituation(value); else l.setSymptoms(value);
        } else if (log instanceof LogChallenge) {
            LogChallenge l = (LogChallenge) log;
            if (question == 0) l.setDay(value); else if (question == 1) l.setThought(value); else l.setAlternative(value);
        } else if (log instanceof LogExposure) {
            LogExposure l = (LogExposure) log;
            if (question == 0) l.setDay(value); else if (question == 1) l.setSituation(value); else l.setOutcome(value);
        } else if (log instanceof LogFeeling) {
            LogFeeling l = (LogFeeling) log;
            if (question == 0) l.setTime(value); else if (question == 1) l.setActivity(value); else l.setMood(value);
        } else if (log instanceof LogRumination) {
            LogRumination l = (LogRumination) log;
            switch (question) {
                case 0: l.setDate(value); break;
                case 1: l.setTheme(value); break;
                case 2: l.setWhen(value); break;
                case 3: l.setFunction(value); break;
                default: l.setFeeling(value);
            }
        } else if (log instanceof LogLettingGo) {
            LogLettingGo l = (LogLettingGo) log;
            switch (question) {
                case 0: l.setDate(value); break;
                case 1: l.setFeelings(value); break;
                // Numeric answers go through number, so an unanswered one is stored as 0.
                case 2: l.setStrengths(number(value)); break;
                case 3: l.setDuration(value); break;
                default: l.setBenefits(value);
            }
        } else if (log instanceof LogMindfulness) {
            LogMindfulness l = (LogMindfulness) log;
            if (question == 0) l.setDate(value); else if (question == 1) l.setExercise(value); else l.setDifficulties(value);
        } else if (log instanceof LogCognitiveRelaxation) {
            LogCognitiveRelaxation l = (LogCognitiveRelaxation) log;
            switch (question) {
                case 0: l.setDate(value); break;
                case 1: l.setCurrentStress(number(value)); break;
                case 2: l.setRelaxationTechnique(value); break;
                case 3: l.setAfterStress(number(value)); break;
                default: l.setExperience(value);
            }
        } else if (log instanceof LogSubstanceAbuse) {
            LogSubstanceAbuse l = (LogSubstanceAbuse) log;
            switch (question) {
                case 0: l.setWhenUsed(value); break;
                case 1: l.setWhatUsed(value); break;
                case 2: l.setHowMuchUsed(value); break;
                default: l.setHowMuchSpent(value);
            }
        }
    }
}

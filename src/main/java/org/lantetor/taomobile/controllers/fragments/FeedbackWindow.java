/*
 * Shows a dialog that turns a sentiment label from the "message" argument into a level from 1 to
 * 5. It draws that level on a progress arc, enlarges the matching emoji and shows a random text
 * chosen by comparing this level with the previous one. The hosting activity must implement
 * closeListener and is told when the close button is pressed. The view is built once in
 * onCreateDialog and filled again on every resume by fillItems, which reads the earlier level from
 * the default SharedPreferences before writing the current one over it.
 */
package org.lantetor.taomobile.controllers.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import java.util.Random;

import org.lantetor.taomobile.R;

public class FeedbackWindow extends DialogFragment {
    private View dialogView;
    private String message;
    /**
     * The hosting activity, cast in onCreateDialog and called when the close button is pressed.
     */
    private closeListener listener;
    public interface closeListener {
        void onClose();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The label is kept in a field because it is read later, from onResume, when fillItems
        // runs.
        message = getArguments().getString("message");
        // The cast throws ClassCastException if the activity does not implement closeListener.
        listener = (closeListener) getActivity();
        // Kept in a field so that every later fill looks up its views inside this same inflated
        // layout.
        dialogView = inflater.inflate(R.layout.dialog_custom_window, null);
        builder.setView(dialogView)
        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                        // The dialog is cancelled first and the activity is notified afterwards.
                        FeedbackWindow.this.getDialog().cancel();
                        listener.onClose();
                    }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void onResume()
    {
        super.onResume();
        // Runs on every resume; the comparison keeps to the answer stored before the dialog first
        // showed.
        fillItems();
    }

    /**
     * Picks one entry with equal chance using a fresh Random; an empty array makes nextInt(0)
     * throw IllegalArgumentException.
     */
    private String getRandom (String[] messages)
    {
        Random r = new Random();
        int i = r.nextInt(messages.length);

        return messages[i];
    }

    /**
     * Resets all five emoji to normal size and makes them visible, so an icon enlarged on an
     * earlier resume does not stay enlarged when a different level is drawn.
     */
    private void unveilIcons()
    {
        ImageView one = dialogView.findViewById(R.id.emojiLevel1);
        one.setScaleY(1.0f);
        one.setScaleX(1.0f);
        ImageView second = dialogView.findViewById(R.id.emojiLevel2);
        second.setScaleY(1.0f);
        second.setScaleX(1.0f);
        ImageView third = dialogView.findViewById(R.id.emojiLevel3);
        third.setScaleY(1.0f);
        third.setScaleX(1.0f);
        ImageView fourth = dialogView.findViewById(R.id.emojiLevel4);
        fourth.setScaleY(1.0f);
        fourth.setScaleX(1.0f);
        ImageView fifth = dialogView.findViewById(R.id.emojiLevel5);
        fifth.setScaleY(1.0f);
        fifth.setScaleX(1.0f);
        one.setVisibility(View.VISIBLE);
        second.setVisibility(View.VISIBLE);
        third.setVisibility(View.VISIBLE);
        fourth.setVisibility(View.VISIBLE);
        fifth.setVisibility(View.VISIBLE);
    }

    private void fillItems()
    {
        // The reset must come before upscaleIcon; otherwise it would undo the enlargement.
        unveilIcons();
        CircleProgressView progressArc = dialogView.findViewById(R.id.arc_progress);
        // The listener returns true for every event, so touches are consumed here and are not
        // handed on to the arc's own handling.
        progressArc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        progressArc.setVisibility(View.VISIBLE);
        // An unknown label gives 0, so the arc shows 0 and no icon is enlarged.
        int progress = calculateProgress(message);
        Log.e("Progress was", progress+"");
        progressArc.setValueAnimated(progress);
        upscaleIcon(progress);
        // Must run before the new level is written below, because it reads the stored value as the
        // previous answer.
        compareToPreviousResponse (progress);
        SharedPreferences mPreferences =
                PreferenceManager.
                        getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor =
                mPreferences.edit();
        // The stored level becomes the previous answer for the next dialog; commit writes it
        // synchronously.
        editor.putInt("previousAnswer", progress);
        editor.commit();
    }

    /*
    Let's assume that the lowest has a 1.0 scaleX and 1.0 scaleY
     */
    private void upscaleIcon (int progress)
    {
        // Only levels 1 to 5 match a case; 0 or any other value leaves every icon at scale 1.0.
        switch(progress)
        {
            case 1:
                ImageView one = dialogView.findViewById(R.id.emojiLevel1);
                one.setScaleX(1.5f);
                one.setScaleY(1.5f);
                break;
            case 2:
                ImageView second = dialogView.findViewById(R.id.emojiLevel2);
                second.setScaleX(1.5f);
                second.setScaleY(1.5f);
                break;
            case 3:
                ImageView third = dialogView.findViewById(R.id.emojiLevel3);
                third.setScaleX(1.5f);
                third.setScaleY(1.5f);
                break;
            case 4:
                ImageView fourth = dialogView.findViewById(R.id.emojiLevel4);
                fourth.setScaleX(1.5f);
                fourth.setScaleY(1.5f);
                break;
            case 5:
                ImageView fifth = dialogView.findViewById(R.id.emojiLevel5);
                fifth.setScaleX(1.5f);
                fifth.setScaleY(1.5f);
                break;
        }

    }

    private int calculateProgress (String text)
    {
        // Matching is exact and case-sensitive; a null text makes the String switch throw
        // NullPointerException.
        switch (text)
        {
            case "Very Negative":
                return 1;
            case "Somewhat Negative":
                return 2;
            case "Neutral":
                return 3;
            case "Somewhat Positive":
                return 4;
            case "Very Positive":
                return 5;
            default:
                return 0;
        }
    }

    /*
    If the person just selected a new answer, compare it to their previous answer, to give a message that makes sense
     */
    private void compareToPreviousResponse (int currentAnswer)
    {
        // The title shows the raw label in every branch; only the array that supplies the long
        // text differs.
        TextView responseFromServer = dialogView.findViewById(R.id.title);
        TextView longMessage = dialogView.findViewById(R.id.receivedMessage);
        responseFromServer.setVisibility(View.VISIBLE);
        longMessage.setVisibility(View.VISIBLE);
        SharedPreferences sp =
                PreferenceManager.
                        getDefaultSharedPreferences(getActivity());
        // -1 marks that no answer has been stored yet.
        // Kept in the arguments at the first fill, since the stored one is then replaced by this
        // answer.
        int previousResponse = getArguments().getInt("previousAnswer", sp.getInt("previousAnswer", -1));
        getArguments().putInt("previousAnswer", previousResponse);

        // With no stored answer the pair becomes current:current; for example, a first answer of 3
        // gives "3:3" and set2.
        if (previousResponse == -1)
            previousResponse = currentAnswer;

        // The key is "previous:current"; for example, an earlier 2 and a current 4 give "2:4",
        // which selects set5.
        final String key = String.valueOf(previousResponse) + ":" + String.valueOf(currentAnswer);

        switch (key)
        {
            // Staying low or moving within levels 1 and 2 uses set1, staying neutral uses set2,
            // staying high uses set3, moving from low to neutral uses set4, and rising to a
            // positive level uses set5.
            case "1:1": case "1:2": case "2:2": case "2:1":
                responseFromServer.setText(message);
                String[] array1 = getResources().getStringArray(R.array.set1);
                longMessage.setText(getRandom(array1));
                break;
            case "3:3":
                responseFromServer.setText(message);
                String[] array2 = getResources().getStringArray(R.array.set2);
                longMessage.setText(getRandom(array2));
                break;
            case "4:5": case "5:4": case "5:5": case "4:4":
                responseFromServer.setText(message);
                String[] array3 = getResources().getStringArray(R.array.set3);
                longMessage.setText(getRandom(array3));
                break;
            case "1:3": case "2:3":
                responseFromServer.setText(message);
                String[] array4 = getResources().getStringArray(R.array.set4);
                longMessage.setText(getRandom(array4));
                break;
            case "1:4": case "1:5": case "2:4": case "2:5": case "3:4": case "3:5":
                responseFromServer.setText(message);
                String[] array5 = getResources().getStringArray(R.array.set5);
                longMessage.setText(getRandom(array5));
                break;
            // Every other pair lands here and uses set6. This includes falls such as "4:1" or
            // "3:2", and any pair holding 0 from an unknown label, such as "3:0".
            default:
                responseFromServer.setText(message);
                String[] array6 = getResources().getStringArray(R.array.set6);
                longMessage.setText(getRandom(array6));
                break;
        }
    }
}

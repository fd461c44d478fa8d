/*
 * Lets the user pick one log name from the "logs" argument in a single-choice dialog and reports
 * the pick to the hosting activity, which must implement notificationLogListener. The positive
 * button reports the pick as new, the negative button reports it as continued, and the neutral
 * button opens a CategorySelector instead. The negative button is enabled only while
 * Utils.hasTempTable accepts the checked log; this is checked again on each selection and once at
 * start.
 */
package org.lantetor.taomobile.controllers.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import org.lantetor.taomobile.R;
import org.lantetor.taomobile.core.tools.Utils;

public class LogSelector extends DialogFragment implements DialogInterface.OnClickListener {
    public interface notificationLogListener {
        void onLogClicked (String checkedItem, boolean continuing);
    }
    notificationLogListener mListener;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    /**
     * Runs on every tap on a list item. The which argument is ignored, and the checked position is
     * read from the list, the same way the buttons read it.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ListView lw = ((AlertDialog)dialog).getListView();
        String checkedItem = (String) lw.getAdapter().getItem(lw.getCheckedItemPosition());
        // Only the negative (continue) button is toggled; the other two buttons stay enabled.
        if (Utils.hasTempTable (checkedItem, getActivity().getApplicationContext() ))
            ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
        else
            ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        mListener = (notificationLogListener) getActivity();
        String[] logs = getArguments().getStringArray("logs");
        Log.e("Selector", logs.toString());
        builder = new AlertDialog.Builder(getActivity());

        // Item 0 is checked at the start, so a button pressed before any tap reports the first
        // log.
        builder.setTitle(R.string.logSelectorTitle)
                .setSingleChoiceItems(logs, 0, this)
                .setNeutralButton(R.string.logselector_neutral_option, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CategorySelector cs = new CategorySelector ();
                        // The dialog is dismissed before CategorySelector is shown, so the
                        // listener is not called on this path.
                        cs.show(getFragmentManager(), "modules");
                    }
                })
                .setPositiveButton(R.string.action_new, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ListView lw = ((AlertDialog) dialog).getListView ();
                        String checkedItem = (String) lw.getAdapter ().getItem (lw.getCheckedItemPosition ());
                        if (mListener != null)
                            mListener.onLogClicked(checkedItem, false);
                    }

                })
                .setNegativeButton(R.string.action_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ListView lw = ((AlertDialog) dialog).getListView ();
                        String checkedItem = (String) lw.getAdapter ().getItem (lw.getCheckedItemPosition ());
                        if (mListener != null)
                            mListener.onLogClicked(checkedItem, true);
                    }
                })
        ;
        dialog = builder.create();

        return dialog;
    }


    @Override
    public void onStart() {
        super.onStart();
        // super.onStart shows the dialog, and its buttons exist only after that; this call sets
        // the negative button's first state for the preselected item 0.
        onClick(dialog, 0);
    }
}

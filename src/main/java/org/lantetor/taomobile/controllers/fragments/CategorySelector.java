/*
 * Builds a dialog listing the modules returned by User.getAvailableInfoForUser for the current
 * user, and reports the tapped one to the host activity through notificationModuleListener.
 */
package org.lantetor.taomobile.controllers.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import org.lantetor.taomobile.R;
import org.lantetor.taomobile.models.User;

/**
 * List of the modules (log categories) available to the user; the chosen one goes to the hosting
 * activity, which must implement notificationModuleListener.
 */
public class CategorySelector extends DialogFragment implements DialogInterface.OnClickListener {
    public interface notificationModuleListener {
        void onOptionClicked(String option);
    }

    /**
     * Kept so onClick can turn the tapped row index back into its module name.
     */
    private String[] modules;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean isClient = User.isUserClientOnly(getActivity());
        modules = User.getAvailableInfoForUser(getActivity(), true, isClient, null);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.categorySelectorTitle)
                .setItems(modules, this)
                .create();
    }

    /**
     * The cast throws ClassCastException if the host activity does not implement
     * notificationModuleListener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((notificationModuleListener) getActivity()).onOptionClicked(modules[which]);
    }
}

/*
 * Shows a dialog while FingerprintManager listens for a fingerprint tied to the crypto object set
 * beforehand. Each time the dialog starts, it creates a fresh CancellationSignal and begins
 * authentication; the Cancel button cancels that signal and dismisses. On success it starts
 * LauncherActivity with the host activity's extras and finishes the host. Failures and errors only
 * change the dialog's message.
 */
package org.lantetor.taomobile.controllers.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import org.lantetor.taomobile.R;
import org.lantetor.taomobile.controllers.activities.LauncherActivity;

/**
 * Asks for a fingerprint through FingerprintManager with the given crypto object. Success signs
 * the stored user in; a failure says so and keeps listening; Cancel leaves the password fields.
 */
public class FingerprintDialog extends DialogFragment {

    /**
     * Must be set through setCryptoObject before the dialog starts, since onStart hands it to
     * authenticate.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private CancellationSignal cancellationSignal;

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fingerprint_title)
                .setMessage(R.string.fingerprint_hint)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancellationSignal.cancel();
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new signal is created on each start, because a cancelled signal stays cancelled and
        // cannot serve the next request.
        cancellationSignal = new CancellationSignal();
        FingerprintManager manager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
        // With flags 0 and a null handler, the callbacks run on the main thread's looper.
        manager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                Intent login = new Intent(getActivity(), LauncherActivity.class);
                // Forwards the host's extras, such as a pushed message, so LauncherActivity can
                // still open it.
                if (getActivity().getIntent().getExtras() != null) {
                    login.putExtras(getActivity().getIntent());
                }
                // CLEAR_TOP removes any activities above an existing LauncherActivity in the task
                // before that activity is shown.
                login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(login);
                dismiss();
                getActivity().finish();
            }

            @Override
            public void onAuthenticationFailed() {
                ((AlertDialog) getDialog()).setMessage(getString(R.string.fingerprint_failed));
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (getDialog() != null) ((AlertDialog) getDialog()).setMessage(errString);
            }
        }, null);
    }
}

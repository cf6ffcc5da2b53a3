package com.jalvetix.bespoke.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

/**
 * This is the base for helpers tied to one Activity. Subclasses build dialogs by id and are
 * refreshed from that activity's onResume.
 */
public abstract class Worker {

    public abstract Dialog onCreateDialog(int id);

    protected Activity mActivity;

    public Worker(Activity activity) {
        mActivity = activity;
    }

    /**
     * Invoked in the {@link Activity#onResume()} methods.
     */
    public abstract void onResume();

    /**
     * Convenience method for creating a simple error dialog
     * 
     * @param msg the error message
     * @return The created error dialog
     */
    public Dialog createSimpleErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // The null listener means OK only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null).
                setIcon(android.R.drawable.ic_dialog_alert).
                setTitle(R.string.error).
                setMessage(msg);

        return builder.create();
    }

    /**
     * Creates a simple progress dialog
     * 
     * @param message The message to be displayed
     * @return The created progress dialog
     */
    public Dialog createProgressDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(mActivity);
        // Back can dismiss the dialog. The spinner is indeterminate because no progress amount is
        // known.
        dialog.setCancelable(true);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        return dialog;
    }
}

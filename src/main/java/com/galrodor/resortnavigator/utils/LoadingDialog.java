package com.galrodor.resortnavigator.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.galrodor.resortnavigator.R;

/**
 * A modal progress dialog shown while a remote call runs. The constructor shows it at once;
 * dismissDialog closes it and may be called from any thread (the callers close it from task
 * continuations).
 */
public class LoadingDialog {
    private final Activity mActivity;
    private final ProgressDialog mDialog;

    /**
     * Shows the dialog with the default "please wait" message.
     */
    public LoadingDialog(Activity activity) {
        this(activity, activity.getString(R.string.loading_dialog_message));
    }

    /**
     * Shows the dialog with the given message; it cannot be cancelled by the user.
     */
    public LoadingDialog(Activity activity, String message) {
        mActivity = activity;
        mDialog = new ProgressDialog(activity);
        mDialog.setMessage(message);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * Closes the dialog on the activity's main thread.
     */
    public void dismissDialog() {
        mActivity.runOnUiThread(mDialog::dismiss);
    }
}

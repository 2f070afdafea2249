/*
 * Ties a ProgressDialog to a DownloadTask: showing the dialog starts the task, and its Cancel
 * button asks the task to stop.
 */
package com.mibetia.dict.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a task's progress. Showing the dialog starts the task; its Cancel button cancels it.
 */
public class DownloadProgressDialog extends ProgressDialog {

    /**
     * Must be set through setTask before the dialog is shown, since onStart and the Cancel button
     * use it with no null check.
     */
    private DownloadTask task;

    public DownloadProgressDialog(Context context) {
        super(context);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                task.cancel();
            }
        });
    }

    public void setTask(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void onStart() {
        super.onStart();
        task.start();
    }
}

/*
 * Runs MixdownActivity.exportToWav off the UI thread and handles the result on the UI thread.
 * Success calls finishExport; failure marks the export idle, hides the controls and shows an error
 * dialog.
 */
package com.lanrato.loopr;

import android.os.AsyncTask;

class MixdownWriteTask extends AsyncTask<Void, Void, Void> {
    final MixdownActivity activity;
    /**
     * Written in the background and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private boolean success = false;

    MixdownWriteTask(MixdownActivity mixdownActivity) {
        activity = mixdownActivity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        success = activity.exportToWav();
        return null;
    }

    @Override
    protected void onPostExecute(Void voids) {
        if (success) {
            activity.finishExport();
        } else {
            activity.exportIdle = true;
            activity.hideControls();
            activity.showMessageDialog("Error",
                    "Could not write file", R.drawable.ic_action_error,
                    activity, false, 0, "OK", null);
        }
    }
}

/*
 * Encodes the mixdown to Ogg off the UI thread, at foreground priority. On success it hands over
 * to MixdownActivity.finishExport. On failure it sets exportIdle again, hides the controls and
 * shows an error dialog.
 */
package com.lanrato.loopr;

import android.os.AsyncTask;

class SaveMixdownTask extends AsyncTask<Void, Void, Void> {

    final MixdownActivity activity;

    private boolean succeeded = false;

    SaveMixdownTask(MixdownActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Raises this background thread's priority so encoding competes less with other background
        // work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

        succeeded = activity.encodeToOgg();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (succeeded){
            activity.finishExport();

        } else {
            // exportIdle is reset here only on failure; on success finishExport takes over.
            activity.exportIdle = true;
            activity.hideControls();

            activity.showMessageDialog("Error", "Could not write file", R.drawable.ic_action_error, activity, false, 0, "OK", null);
        }
    }
}

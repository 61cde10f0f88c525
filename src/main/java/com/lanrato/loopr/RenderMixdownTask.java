/*
 * Renders the mixdown off the UI thread through MixdownActivity.render and clears exportIdle while
 * it works. Back on the UI thread it sets exportIdle again, then either starts playback and
 * refreshes the export button or shows an error dialog.
 */
package com.lanrato.loopr;

import android.os.AsyncTask;

class RenderMixdownTask extends AsyncTask<Void, Void, Void> {

    final MixdownActivity activity;

    private boolean succeeded = false;

    RenderMixdownTask(MixdownActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        activity.exportIdle = false;

        // Stored in a field because doInBackground returns nothing, and onPostExecute reads it on
        // the UI thread.
        succeeded = activity.render();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        activity.exportIdle = true;

        if (succeeded){
            activity.actionInfo.setText("");
            activity.startPlayer();
            activity.updateExportButton();

        } else {
            activity.showMessageDialog("Error", "Could not write file", R.drawable.ic_action_error, activity, false, 0, "OK", null);
        }
    }
}

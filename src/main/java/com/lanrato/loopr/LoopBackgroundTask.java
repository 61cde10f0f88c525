/*
 * Redraws a loop's secondary waveform off the UI thread, then calls finishLoading once drawing
 * completes, on the UI thread where AsyncTask runs onPostExecute.
 */
package com.lanrato.loopr;

import android.os.AsyncTask;

public class LoopBackgroundTask extends AsyncTask<Void, Void, Void> {
    final LoopView loopView;

    public LoopBackgroundTask(LoopView loopView) {
        this.loopView = loopView;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        loopView.drawSecondaryWaveform();
        return null;
    }

    @Override
    protected void onPostExecute(Void voids) {
        loopView.finishLoading();
    }
}

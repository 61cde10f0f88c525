/*
 * Measures the device's round-trip audio delay. It plays one click placed halfway through one
 * second of audio while recording, then compares where the loudest sample falls in the played and
 * recorded buffers. onCreate decodes the click, builds a drawing summary and opens the latency
 * stream; a button press starts the stream after 100 ms, and finishTest runs 1200 ms after that.
 * The difference in samples is saved as the LATENCY preference, and both waveforms are drawn with
 * the recording shifted back by it. onStop cancels the timers and closes the stream, and onRestart
 * opens it again.
 */
package com.lanrato.loopr;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class LatencyActivity extends android.support.v7.app.AppCompatActivity {

    JNIBridge bridge;
    private float[] clickSamples;
    private Button startButton;
    private LatencyView clickView;
    private LatencyView recordView;
    /**
     * Samples in each test buffer, equal to the sample rate, so the click and record buffers cover
     * one second.
     */
    private int frameCount;
    private boolean bridgeReady = false;
    private boolean testRunning = false;
    private boolean testDone = false;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Max/min summary of the click for drawing, one float per 64 samples plus 8 spare bytes; at
     * 48000 Hz, 375 pairs fill 3000 of its 3008 bytes.
     */
    private ByteBuffer clickPeaks;
    boolean latencyReady = false;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_latency);

        startButton = (Button) findViewById(R.id.start_btn);
        clickView = (LatencyView) findViewById(R.id.click_view);
        recordView = (LatencyView) findViewById(R.id.record_view);
        bridge = new JNIBridge(this);
        frameCount = AudioConfig.create(this).getSampleRate();
        clickPeaks = ByteBuffer.allocateDirect(frameCount * 4 / 64 + 8);

        loadClickSamples();

        bridgeReady = bridge.initLatency(clickSamples, frameCount, frameCount);

        if(!bridgeReady) {
            Toast.makeText(this, "Could not create Audioengine", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the index of the largest positive float; ties keep the earliest index, and a buffer
     * with nothing above zero gives 0. It reads by absolute index, so the buffer's position does
     * not matter.
     */
    private int findPeakIndex(ByteBuffer dataBuffer) {

        float max = 0f;
        int peak = 0;

        for(int i = 0; i < dataBuffer.capacity() / 4; i++) {

            float val = dataBuffer.getFloat(i*4);
            if( val > max) {
                peak = i;
                max = val;
            }
        }
        return peak;
    }

    /**
     * The click goes in at frameCount / 2, for example at sample 24000 of 48000, with zeros before
     * and after it. clickSamples stays null if the asset cannot be read.
     */
    private void loadClickSamples() {

        short[] buffer;

        try {
            // skip the 44-byte WAV header and decode 16-bit little-endian samples
            InputStream stream = getAssets().open("click2.wav");
            byte[] rawBuffer = new byte[stream.available() - 44];
            stream.skip(44);
            stream.read(rawBuffer);
            buffer = new short[rawBuffer.length / 2];
            for(int sampleIndex = 0; sampleIndex + 1 < rawBuffer.length; sampleIndex += 2) {
                short val = (short) ((rawBuffer[sampleIndex + 1] << 8) | (rawBuffer[sampleIndex] & 0xff));
                buffer[sampleIndex / 2] = val;
            }
            stream.close();

        }catch (IOException e) {
            Log.e("create-lat-metro", e.toString(), e);
            return;
        }

        clickSamples = new float[frameCount];

        for(int sampleIndex = 0; sampleIndex < buffer.length; sampleIndex++) {
            clickSamples[frameCount/ 2 + sampleIndex] = buffer[sampleIndex] / 32767f;
        }

        float max = 0f;
        float min = 0f;

        // store max/min pairs every 128 samples for drawing
        for(int i = 0; i < clickSamples.length; i++) {

            float sample = clickSamples[i];
            if(sample > max) {
                max = sample;
            }else   if(sample < min) {
                min = sample;
            }
            // A pair is written at every index divisible by 128, including 0. The first pair
            // covers only sample 0, and each later pair covers the 128 samples ending at its
            // index; because max and min restart at zero, a window that never crosses zero records
            // 0.
            if(i % 128 == 0) {
                clickPeaks.putFloat(max);
                clickPeaks.putFloat(min);
                min = 0f;
                max = 0f;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.latency, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed and does nothing.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop closed the stream, so it is opened again as in onCreate.
        bridgeReady = bridge.initLatency(clickSamples, frameCount, frameCount);
    }

    @Override
    protected void onStop() {
        // Timers still pending would start or read the stream after it is closed; the cut test
        // can be run again.
        handler.removeCallbacksAndMessages(null);
        if(testRunning){
            bridge.stopLatencyStream();
            testRunning = false;
        }
        // bridgeReady is false when initLatency failed, leaving nothing to close.
        if(bridgeReady) {
            bridge.closeLatencyStream();
        }
        super.onStop();
    }

    /**
     * Runs from the timer and stops the stream before reading its buffers. diff is positive when
     * the recording lags: a click at 24000 heard at 26400 gives 2400 samples, which is 50 ms at
     * 48000 Hz. The value is committed synchronously, and testDone turns the next button press
     * into an exit.
     */
    final void finishTest() {

        bridge.stopLatencyStream();

        int playPeak = findPeakIndex(bridge.clickBuffer);

        Log.e("metro", "" + clickPeaks.capacity());

        int recPeak = findPeakIndex(bridge.recordBuffer);

        Log.e("record", "" + bridge.recordSummary.capacity());

        int diff = recPeak - playPeak;

        clickView.setSamples(clickPeaks, 0);
        recordView.setSamples(bridge.recordSummary, diff);
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        prefsEditor.putInt("LATENCY", diff);
        prefsEditor.commit();

        testDone = true;
        startButton.setText("Done");
        testRunning = false;

        Log.e("latency", "" + diff);
    }

    /**
     * testRunning is set at once, so further presses are ignored until the test finishes or fails.
     * After a finished test the press acts as back, and a failed start shows a toast and allows
     * another try.
     */
    public void startLatencyTest(View v){

        if(!testRunning) {
            if (testDone) {
                onBackPressed();
            } else {
                testRunning = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        latencyReady = bridge.startLatencyStream();
                        if(!latencyReady) {
                            Toast.makeText(LatencyActivity.this, "Could not start Audioengine", Toast.LENGTH_LONG).show();
                            testRunning = false;
                        }else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finishTest();
                                }
                            }, 1200);                        }
                    }
                }, 100);
            }
        }
    }
}

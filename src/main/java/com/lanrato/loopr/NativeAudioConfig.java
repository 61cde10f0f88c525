/*
 * Reads the device's preferred output sample rate and frames per buffer from AudioManager once, at
 * construction. If a property fails to parse, a default is kept: 44100 Hz and 64 frames.
 */
package com.lanrato.loopr;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class NativeAudioConfig extends AudioConfig {
  private final int sampleRate;

  private final int framesPerBuffer;

  NativeAudioConfig(Context context) {
    super();

    AudioManager audioManager =
        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    int samplerate = 44100;
    int buffersize = 64;
    try {
      // Integer.parseInt throws NumberFormatException on a null or non-numeric property. If only
      // the second parse fails, the rate read by the first is kept and the buffer size stays 64.
      samplerate = Integer.parseInt(audioManager.getProperty(
          AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
      buffersize = Integer.parseInt(audioManager.getProperty(
          AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
    } catch (NumberFormatException e) {
      Log.w(getClass().getName(), "Failed to read native OpenSL config: " + e);
    }

    sampleRate = samplerate;
    framesPerBuffer = buffersize;
  }

  @Override
  public int getSampleRate() { return sampleRate; }

}

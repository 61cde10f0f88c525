/*
 * Chooses how the app learns its output sample rate: on API 17 and up it asks the device, and on
 * older devices it uses a fixed rate.
 */
package com.lanrato.loopr;

import android.content.Context;
import android.os.Build;

public abstract class AudioConfig {

  AudioConfig() { }

  public static AudioConfig create(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return new NativeAudioConfig(context);
    } else {
      return new LegacyAudioConfig();
    }
  }

  public abstract int getSampleRate();
}

/*
 * Gives a fixed 44100 Hz sample rate for devices below API 17.
 */
package com.lanrato.loopr;

class LegacyAudioConfig extends AudioConfig {

  LegacyAudioConfig() {
    super();
  }

  @Override
  public int getSampleRate() { return 44100; }
}

/*
 * Plain record of one saved loop state: level file name, samples and volumes.
 */
package com.lanrato.loopr;

class LoopSnapshot {
    public String fileName;
    public float[] samples;
    public float volume;
    public float baseVolume;
    public float volumeRatio;
}

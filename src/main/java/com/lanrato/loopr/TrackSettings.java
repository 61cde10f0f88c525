package com.lanrato.loopr;

class TrackSettings {
    public int trackId;
    /**
     * These are transient, so serializers that honour the modifier leave pan and reverb out of the
     * settings.
     */
    public transient int pan;
    public transient int reverbPercent;
    public float volume;
    public float leftVolume;
    public float rightVolume;
}

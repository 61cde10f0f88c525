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

    /**
     * Reads what SaveFragment wrote: only STATIC is excluded there, so pan and reverbPercent are
     * read back too.
     */
    static TrackSettings[] fromJson(String json) {
        return new com.google.gson.GsonBuilder().excludeFieldsWithModifiers(java.lang.reflect.Modifier.STATIC).create().fromJson(json, TrackSettings[].class);
    }

    /** SaveFragment saves all three volumes as 0 for a track with no audio. */
    boolean holdsAudio() {
        return volume != 0 || leftVolume != 0 || rightVolume != 0;
    }
}

/*
 * Serializable record of a saved or pending session: its name, audio file, optional imported file,
 * tempo data, settings JSON and size on disk. An id of -1 marks an entry not yet stored, which
 * SaveFragment reads as a save that cannot overwrite.
 */
package com.lanrato.loopr;

import java.io.File;

public class SavedLoop implements java.io.Serializable {
    public long id;
    public String name;
    public String audioFile;
    public String secondaryFile = null;
    public int bars;
    public int beats;
    public int bpm;
    public int seconds = 0;
    public String settingsJson;
    public long sizeBytes;
    public int version = 0;

    public SavedLoop(long id, String name, String audioFile, String secondaryFile) {
        this.id = id;
        this.name = name;
        this.audioFile = audioFile;
        this.secondaryFile = secondaryFile;

        // audioFile must not be null here, as File rejects a null child name; a missing file
        // leaves sizeBytes at 0.
        File parsedFile = new File(LauncherActivity.dataDir, audioFile);

        if (parsedFile.exists())
            sizeBytes = parsedFile.length();

        // The imported file's size, looked up in the import directory, is added only when that
        // file exists.
        if (secondaryFile != null) {
            parsedFile = new File(LauncherActivity.importDir, secondaryFile);
            if (parsedFile.exists())
                sizeBytes += parsedFile.length();

        }
    }

    public SavedLoop(long id) {
        this.id = id;
    }

    /**
     * Builds an unsaved entry for an imported file, whose path is kept in secondaryFile.
     */
    public SavedLoop(String filepath, int seconds) {
        this.bars = seconds;
        this.beats = 0;
        this.bpm = 0;
        this.settingsJson = null;
        this.id = -1;
        this.audioFile = null;
        this.secondaryFile = filepath;
    }

    /**
     * Builds an unsaved entry for a new session with the given tempo data and no files yet.
     */
    public SavedLoop(int bars, int beats, int bpm) {
        this.bars = bars;
        this.beats = beats;
        this.bpm = bpm;
        this.settingsJson = null;
        this.id = -1;
        this.audioFile = null;
    }
}

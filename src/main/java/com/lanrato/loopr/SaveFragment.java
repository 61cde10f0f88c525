/*
 * Panel for naming the current session and saving it. startSave checks storage, creates a .dat
 * file with a random UUID name in the data directory and checks free space. It then starts a
 * SaveWriterThread, which writes the tracks' audio and calls finishSave back on the UI thread.
 * finishSave builds per-track settings JSON, updates the shared SavedLoop and stores it through
 * PatchDatabase. When an existing entry is overwritten, it also deletes the audio file that was
 * replaced. onCreate must run before onCreateView, since the view reads savedLoop.
 */
package com.lanrato.loopr;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class SaveFragment extends Fragment implements View.OnClickListener, DialogCallback {

    /**
     * Shared with MainActivity and read by SaveWriterThread; index 0 is handled apart from the
     * others, and tracks start at 1.
     */
    LoopView[] loopViews;

    /**
     * Taken from the LATENCY argument, default 5120; SaveWriterThread skips latency * 4 bytes at
     * the start of each level buffer.
     */
    int latency;

    private ImageButton closeButton;
    private Button saveButton;
    private EditText nameEdit;
    private RelativeLayout screenLayout;
    private ProgressBar progressBar;

    private View rootView;

    private SavedLoop savedLoop;

    private void startSave() {
        if(!isStorageWritable()) {
            showError("Error", "Unable to save, storage not writable");
            return;
        }

        // Dims the screen and shows progress before any file work, so the user sees the save has
        // started.
        screenLayout.setBackgroundColor(0xdd000000);
        progressBar.setVisibility(View.VISIBLE);

        String filename = UUID.randomUUID().toString() + ".dat";
        File file =  new File(LauncherActivity.dataDir, filename);

        try {
            // createNewFile reserves the name now, so getUsableSpace below is asked of a file on
            // the target partition.
            file.createNewFile();
        } catch (IOException e) {
            showError("Error", "Unable to save, could not create file");
            return;
        }

        long neededBytes = estimateSizeBytes();

        // Uses <=, so free space exactly equal to the estimate is rejected, and the empty file is
        // deleted.
        if(file.getUsableSpace() <= neededBytes) {
            file.delete();
            showError("Error", "Unable to save, not enough free disk space");
            return;
        }

        // Closing is disabled while the writer thread runs, since it calls back into this
        // fragment.
        closeButton.setEnabled(false);

        // The writer gets both the full path to write and the bare name to store in the database.
        new SaveWriterThread(this, file.getAbsolutePath(), filename).start();

    }

    /**
     * Sums, for each track from 1 with recordings, four bytes per sample of its latest entry plus
     * the size of that entry's file in the app files directory. File.length gives 0 for a missing
     * file. For example, 88200 samples and a 10000-byte file give 352800 + 10000 = 362800.
     */
    private long estimateSizeBytes() {
        long size = 0;
        LoopSnapshot loopFile;
        for (int i=1; i<loopViews.length; i++) {
            if(loopViews[i].entries.size() == 0)
                continue;

            loopFile = loopViews[i].entries.get(loopViews[i].entries.size() - 1);
            size += loopFile.samples.length * 4 + new File(getActivity().getFilesDir(), loopFile.fileName).length();
        }

        return size;
    }

    private boolean isStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED means external storage is mounted for reading and writing; read-only
        // and absent states fail.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void closeFragment() {
        ((MainActivity)getActivity()).hideBottomMenu();
    }

    /**
     * This fragment is the dialog callback, so confirming an error reaches onPositive and closes
     * the panel.
     */
    private void showError(String title, String text) {
        ((MainActivity)getActivity()).showErrorDialog(title, text, R.drawable.ic_action_error, this, false, 0, "OK");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.save_fragment, container, false);

        screenLayout = (RelativeLayout) rootView.findViewById(R.id.screen);
        // A click listener makes the full-screen layer clickable, so taps on it are consumed even
        // though onClick does nothing for it.
        screenLayout.setOnClickListener(this);

        closeButton = (ImageButton) rootView.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        saveButton = (Button) rootView.findViewById(R.id.start_save_btn);
        saveButton.setOnClickListener(this);

        nameEdit = (EditText) rootView.findViewById(R.id.edit_text);
        if(savedLoop.name != null)
            nameEdit.setText(savedLoop.name);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        return rootView;
    }

    @Override
    public void onPositive(int id, Object returnValues) {
        closeFragment();
    }

    @Override
    public void onNegative(int id, Object returnValues) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedLoop = ((MainActivity)getActivity()).session;
        loopViews = ((MainActivity)getActivity()).loopViews;
        latency = getArguments().getInt("LATENCY", 5120);
    }

    void finishSave(String filename, boolean success) {
        if(!success) {
            showError("Error", "Unable to save, IO error");

        } else {
            // Rename a .temp secondary file to .dat
            if(savedLoop.secondaryFile != null) {
                // The secondary file lives in the import directory; a .temp name becomes .dat,
                // e.g. loop.temp becomes loop.dat, and the stored name changes to match.
                File secondaryFile = new File(LauncherActivity.importDir + "/" + savedLoop.secondaryFile);

                if(secondaryFile.getName().endsWith(".temp")) {
                    savedLoop.secondaryFile = savedLoop.secondaryFile.substring(0, savedLoop.secondaryFile.length() - ".temp".length()) + ".dat";
                    secondaryFile.renameTo(new File(LauncherActivity.importDir +
                        "/" + savedLoop.secondaryFile));
                }
            }

            // One entry per track, in loopViews order, including track 0.
            TrackSettings[] trackSettings = new TrackSettings[loopViews.length];

            for (int i=0; i<trackSettings.length; i++) {
                trackSettings[i] = new TrackSettings();
                trackSettings[i].trackId = loopViews[i].barCount;
                trackSettings[i].pan = loopViews[i].getPan();
                trackSettings[i].reverbPercent = loopViews[i].getReverbPercent();

                // Track 0 always stores its left and right gains from buffer offset 0, with volume
                // fixed at 1.
                if(i == 0) {
                    trackSettings[i].leftVolume = loopViews[i].volumeBuffer.getFloat(0);
                    trackSettings[i].rightVolume = loopViews[i].gainBuffer.getFloat(0);
                    trackSettings[i].volume = 1.f;
                } else {
                    // Tracks without recordings keep all three volumes at 0, which
                    // TrackSettings.holdsAudio reads as no audio.
                    if(loopViews[i].entries.size() > 0) {
                        trackSettings[i].leftVolume = loopViews[i].volumeBuffer.getFloat(0);
                        trackSettings[i].rightVolume = loopViews[i].gainBuffer.getFloat(0);
                        trackSettings[i].volume = loopViews[i].baseVolumeBuffer.getFloat(0);
                    }
                }
            }

            // Gson skips transient fields by default; setting STATIC as the only exclusion keeps
            // pan and reverbPercent in the JSON.
            String settingsJson = new com.google.gson.GsonBuilder().excludeFieldsWithModifiers(java.lang.reflect.Modifier.STATIC)
                .create()
                .toJson(trackSettings);

            // Overwrites only a stored loop whose name is unchanged. The comparison uses the
            // trimmed text, as the stored name was trimmed.
            boolean overwrite = savedLoop.id != -1
                    && savedLoop.name.equals(nameEdit.getText().toString().trim());

            // Captured before the fields are replaced, so the file can be deleted only after the
            // database save succeeds.
            String oldAudioFile = savedLoop.audioFile;

            savedLoop.name = nameEdit.getText().toString().trim();
            savedLoop.audioFile = filename;
            savedLoop.settingsJson = settingsJson;

            if(PatchDatabase.getInstance(getActivity())
                .savePatch(savedLoop, overwrite)) {
                // Overwrite save was successful, delete the audio file that was replaced
                if(oldAudioFile != null && overwrite) {
                    new File(LauncherActivity.dataDir, oldAudioFile).delete();
                }

                closeFragment();
            } else {
                showError("Error", "Unable to save, could not write to database");
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            closeFragment();
        } else if (view == saveButton) {
            // Nothing happens while the name field is empty.
            if(nameEdit.getText().length() == 0)
                return;

            startSave();
        }
    }
}

/*
 * Lists saved loops from PatchDatabase, reloading them on every resume, and starts MainActivity,
 * MixdownActivity, ImportActivity or LatencyActivity. onCreate must run before the other
 * activities use the static storage folders it sets. Deleting goes through a confirm dialog whose
 * positive callback removes the database row and the loop's files, then reloads the list.
 */
package com.lanrato.loopr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;

/**
 * The start screen: the saved loops, the knobs for a new deck, and the ways to the import screen
 * and the latency test. dataDir holds saved audio and importDir the imported master loops, both
 * on external storage.
 */
public class LauncherActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, DialogCallback {

    /**
     * Set in every onCreate and read by MainActivity and MixdownActivity to resolve saved and
     * imported file names.
     */
    public static File dataDir;
    public static File importDir;

    /**
     * Request code given to the delete dialog; onPositive does not check it, as this is the only
     * dialog here.
     */
    private static final int DELETE_REQUEST = 1;

    private SavedLoopAdapter adapter;
    private CreateView createView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        dataDir = getExternalFilesDir("loops");
        importDir = getExternalFilesDir("import");
        // Creates the folders if absent, so later file writes in them do not fail for a missing
        // directory.
        dataDir.mkdirs();
        importDir.mkdirs();

        adapter = new SavedLoopAdapter(this, R.layout.saved_loop_entry);
        ListView listView = (ListView) findViewById(R.id.loop_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only marks the row selected; opening or deleting goes through openPatch,
                // openMixdown and confirmDelete with that position.
                adapter.setSelectedPosition(position);
            }
        });

        createView = (CreateView) findViewById(R.id.create_view);
        Button createButton = (Button) findViewById(R.id.create_btn);
        // The create view is handed its button, while the button's clicks still come to onClick
        // here.
        createView.setCreateBtn(createButton);
        createButton.setOnClickListener(this);
        findViewById(R.id.import_btn).setOnClickListener(this);
        findViewById(R.id.latency_btn).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up loops saved, imported or deleted in the other screens.
        adapter.setItems(PatchDatabase.getInstance(this).loadAllPatches());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.create_btn:
                Intent intent = new Intent(this, MainActivity.class);
                // dbid -1 tells MainActivity to build a fresh deck from bars, beats and bpm.
                intent.putExtra("dbid", -1L);
                intent.putExtra("bars", createView.getBars());
                intent.putExtra("beats", createView.getBeats());
                intent.putExtra("bpm", createView.getBpm());
                startActivity(intent);
                break;
            case R.id.import_btn:
                startActivity(new Intent(this, ImportActivity.class));
                break;
            case R.id.latency_btn:
                startActivity(new Intent(this, LatencyActivity.class));
                break;
        }
    }

    void openPatch(int position) {
        startActivity(new Intent(this, MainActivity.class).putExtra("dbid", adapter.getSavedLoop(position).id));
    }

    void openMixdown(int position) {
        startActivity(new Intent(this, MixdownActivity.class).putExtra("dbid", adapter.getSavedLoop(position).id));
    }

    void confirmDelete(int position) {
        SavedLoop savedLoop = adapter.getSavedLoop(position);
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        // The SavedLoop rides along as the dialog target, so onPositive receives it back without
        // looking up a position again.
        dialog.configure("Delete", "Delete " + savedLoop.name + "?", R.drawable.ic_action_error, this, true, DELETE_REQUEST, "Delete", savedLoop);
        dialog.show(getSupportFragmentManager(), "delete");
    }

    @Override
    public void onPositive(int requestCode, Object target) {
        SavedLoop savedLoop = (SavedLoop) target;
        PatchDatabase.getInstance(this).deletePatch(savedLoop);
        // Null file names are skipped: a loop may lack saved audio or an imported master.
        if (savedLoop.audioFile != null) new File(dataDir, savedLoop.audioFile).delete();
        if (savedLoop.secondaryFile != null) new File(importDir, savedLoop.secondaryFile).delete();
        // Selection is cleared before reloading, since the old position would point at a different
        // row once this one is gone.
        adapter.setSelectedPosition(-1);
        adapter.setItems(PatchDatabase.getInstance(this).loadAllPatches());
    }

    @Override
    public void onNegative(int requestCode, Object target) {}
}

/*
 * Stores loop patches as rows of one SQLite table and maps them to and from SavedLoop objects.
 * getInstance hands out one helper built on the application context, and that helper reads the
 * audio sample rate once for the length estimates in loadAllPatches. Callers save with savePatch,
 * list with loadAllPatches, fetch one patch by id with loadPatch and remove one with deletePatch.
 */
package com.lanrato.loopr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Process-wide single instance over the "patches" table.
 */
public class PatchDatabase extends SQLiteOpenHelper
{
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, and onUpgrade must
	 * then bring older tables up to the columns that onCreate makes.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "loopr_data"; 
	private int sampleRate;
	private static PatchDatabase instance = null;
	
	private PatchDatabase (Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		AudioConfig config = AudioConfig.create(context);
		sampleRate = config.getSampleRate();
	}
	
	public static PatchDatabase getInstance (Context context)
	{
		if (instance == null)
		{
			// The application context is kept so the shared instance doesn't hold on to whichever
			// activity asked for it first.
			instance = new PatchDatabase(context.getApplicationContext());
		}
		return instance;
	}
	
	public SavedLoop loadPatch (long id)
	{
		SavedLoop patch = null;
		String query = "SELECT * FROM patches WHERE id = " + id; 
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		// An id with no row returns null.
		if (cursor.getCount() == 0)
		{
			cursor.close();
		}
		else
		{
			cursor.moveToFirst();
			patch = new SavedLoop(id);
			patch.bars = cursor.getInt(cursor.getColumnIndex("bars"));
			patch.beats = cursor.getInt(cursor.getColumnIndex("beats"));
			patch.bpm = cursor.getInt(cursor.getColumnIndex("bpm"));
			patch.name = cursor.getString(cursor.getColumnIndex("name"));
			// The loops column holds the patch's settings JSON, and masterloop holds its secondary
			// file name.
			patch.settingsJson = cursor.getString(cursor.getColumnIndex("loops"));
			patch.audioFile = cursor.getString(cursor.getColumnIndex("file"));
			patch.secondaryFile = cursor.getString(cursor.getColumnIndex("masterloop"));
			patch.version = cursor.getInt(cursor.getColumnIndex("version"));
			cursor.close();
			db.close();
		}
		return patch;
	}
	
	public ArrayList loadAllPatches ()
	{
		ArrayList items = new ArrayList();
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM patches ORDER BY id";
		Cursor cursor = db.rawQuery(selectQuery, null);
		// An empty table skips the loop and returns an empty list.
		if (cursor.moveToFirst())
		{
			do
			{
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String filename = cursor.getString(cursor.getColumnIndex("file"));
				String masterloop = cursor.getString(cursor.getColumnIndex("masterloop"));
				SavedLoop patch = new SavedLoop(id, name, filename, masterloop);
				patch.bars = cursor.getInt(cursor.getColumnIndex("bars"));
				patch.beats = cursor.getInt(cursor.getColumnIndex("beats"));
				patch.bpm = cursor.getInt(cursor.getColumnIndex("bpm"));
				patch.version = cursor.getInt(cursor.getColumnIndex("version"));
				// masterloop is null for rows saved without a master loop, and for rows that
				// predate the column. seconds then keeps its constructed value.
				if (masterloop != null)
				{
					// 4 bytes per float sample
					File loopFile = new File(LauncherActivity.importDir, masterloop);
					// Integer division truncates: a 1,764,000-byte file at 44100 Hz is 441,000
					// samples, or 10 seconds, so a 4-bar patch gets seconds = 40.
					int loopSeconds = (int)(loopFile.length() / 4) / sampleRate;
					patch.seconds = patch.bars * loopSeconds;
				}
				items.add(patch);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return items;
	}
	
	public void deletePatch (SavedLoop patch)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("patches", "id=" + patch.id, null);
		db.close();
	}
	
	public boolean savePatch (SavedLoop patch, boolean replace)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
        values.put("file", patch.audioFile);
        values.put("name", patch.name);
        values.put("bpm", patch.bpm);
        values.put("bars", patch.bars);
        values.put("beats", patch.beats);
        values.put("loops", patch.settingsJson);
        values.put("masterloop", patch.secondaryFile);
        // The version column is written as 3 on every save, whatever patch.version holds.
        values.put("version", 3);
		if (!replace)
		{
			// A new row's id is written back into patch.id, so a later save with replace set to
			// true updates that row.
			patch.id = db.insert("patches", null, values);
		}
		else
		{
			db.update("patches", values, "id = ?", new String[]{ String.valueOf(patch.id) });
		}
		db.close();
		// The result is true on every path.
		return true;
	}
	
	@Override
	public void onCreate (SQLiteDatabase db)
	{
		// A fresh database gets every column at once, so onUpgrade does not run for it.
		String createQuery = "CREATE TABLE patches(id INTEGER PRIMARY KEY,name TEXT, bpm INTEGER, bars INTEGER, beats INTEGER, loops TEXT, file TEXT, masterloop TEXT, version INTEGER DEFAULT 0)";
		db.execSQL(createQuery);
	}

	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.e("DB", "upgrade");
		// The steps add up by old version: from version 1 both masterloop and version are added,
		// and from version 2 only version is added.
		if (oldVersion == 1)
		{
			db.execSQL("ALTER TABLE patches ADD COLUMN masterloop TEXT");
		}
		if (oldVersion < 3)
		{
			db.execSQL("ALTER TABLE patches ADD COLUMN version INTEGER DEFAULT 0");
		}
	}
	
}

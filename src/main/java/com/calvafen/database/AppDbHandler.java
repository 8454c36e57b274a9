/*
 * Keeps a local SQLite copy of a bundled app catalogue on external storage and reads and writes
 * its applist table. The constructor copies the asset database to storage when no copy exists or
 * when the stored version number is below VERSION, and then opens it. insert, list and
 * getAppByPackage all share that one open handle, so close must come only after the last of them.
 */
package com.calvafen.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.calvafen.function.app.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AppDbHandler {
	/**
	 * Raising this forces one recopy. The stored number for apps.db defaults to 0, so a fresh
	 * install (0 < 3) or a later bump to 4 deletes the storage copy, and the asset is copied again
	 * on the next construction.
	 */
	public static final int VERSION = 3;
	
	private SQLiteDatabase db;
	private String dbName = "apps.db";
	private String dbPath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/com.calvafen/database/";

	public AppDbHandler(Context context) {
		SharedPreferences sp = context.getSharedPreferences("com.calvafen",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		int lastVersion = sp.getInt(dbName, 0);
		// an outdated copy on storage is dropped so the bundled one is copied again
		if (lastVersion < VERSION) {
			File file = new File(dbPath + dbName);
			if (file.exists() && file.isFile()) {
				file.delete();
			}
			lastVersion = VERSION;
		}
		// The number is written back even when it is unchanged. commit runs synchronously, so the
		// version is saved before the copy below starts.
		editor.putInt(dbName, lastVersion);
		editor.commit();
		boolean dbExist = checkDataBase();
		if (!dbExist) {
			copyDataBase(context);
		}
		// The database is opened without a create flag, so the file must exist by now; if the copy
		// failed, this call fails.
		db = SQLiteDatabase.openDatabase(dbPath + dbName, null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	private boolean checkDataBase() {
		File file = new File(dbPath + dbName);
		return file.exists();
	}

	private void copyDataBase(Context context) {
		InputStream myInput = null;
		FileOutputStream myOutput = null;
		try {
			// The asset is looked up under app/database/ with the same file name as the storage
			// copy.
			myInput = context.getAssets().open("app/database/" + dbName);
			File file = new File(dbPath);
			if (!file.exists()) {
				file.mkdirs();
			}

			File dbFile = new File(dbPath + dbName);
			myOutput = new FileOutputStream(dbFile);

			byte[] buffer = new byte[1024];
			int size = 0;

			// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
			while ((size = myInput.read(buffer)) >= 0) {
				myOutput.write(buffer, 0, size);
			}

			myOutput.close();
			myInput.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// a partial copy is removed, so that the next handler copies the database again
			new File(dbPath + dbName).delete();
		} finally {
			try {
				if (myOutput != null)
					myOutput.close();
				if (myInput != null)
					myInput.close();
			} catch (IOException e) {
			}
		}
	}

	public void close() {
		db.close();
	}

	/**
	 * Upserts keyed on name. When a row with the same name exists, every column of it is
	 * overwritten through update; otherwise a new row is added. id and packge are not used to find
	 * the match.
	 */
	public void insert(App app) {
		if (hasApp(app)) {
			update(app);
		} else {
			ContentValues values = new ContentValues();
			values.put("apk", app.getApk());
			values.put("content", app.getContent());
			values.put("icon", app.getIcon());
			values.put("name", app.getName());
			values.put("version", app.getVersion());
			values.put("id", app.getId());
			values.put("packge", app.getPackge());
			db.insert("applist", null, values);
		}
	}

	private boolean hasApp(App app) {
		String sql = "select * from applist where name=?";
		// String.valueOf turns a null name into the text null, so a null name matches only rows
		// whose name is that text.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(app.getName()) });
		boolean result = cursor.getCount() > 0;
		cursor.close();
		return result;
	}

	private void update(App app) {
		ContentValues values = new ContentValues();
		values.put("apk", app.getApk());
		values.put("content", app.getContent());
		values.put("icon", app.getIcon());
		values.put("name", app.getName());
		values.put("version", app.getVersion());
		values.put("id", app.getId());
		values.put("packge", app.getPackge());
		// Every row sharing the name is rewritten, including name itself with the same value.
		db.update("applist", values, "name=?", new String[] { String.valueOf(app.getName()) });
	}

	/**
	 * Maps every applist row to a new App in query order; an empty table gives an empty list,
	 * never null.
	 */
	public List<App> list() {
		String sql = "select * from applist";
		List<App> list = new ArrayList<App>();
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			App app = new App();
			app.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
			app.setIcon(cursor.getString(cursor.getColumnIndexOrThrow("icon")));
			app.setApk(cursor.getString(cursor.getColumnIndexOrThrow("apk")));
			app.setContent(cursor.getString(cursor
					.getColumnIndexOrThrow("content")));
			app.setVersion(cursor.getString(cursor
					.getColumnIndexOrThrow("version")));
			app.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
			app.setPackge(cursor.getString(cursor.getColumnIndexOrThrow("packge")));
			list.add(app);
		}
		cursor.close();
		return list;
	}

	public App getAppByPackage(String packge) {
		String sql = "select * from applist where packge=?";
		App app = null;
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(packge) });
		// Only the first matching row is read; when none match, the method returns null.
		if (cursor.moveToNext()) {
			app = new App();
			app.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
			app.setIcon(cursor.getString(cursor.getColumnIndexOrThrow("icon")));
			app.setApk(cursor.getString(cursor.getColumnIndexOrThrow("apk")));
			app.setContent(cursor.getString(cursor
					.getColumnIndexOrThrow("content")));
			app.setVersion(cursor.getString(cursor
					.getColumnIndexOrThrow("version")));
			app.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
			app.setPackge(cursor.getString(cursor.getColumnIndexOrThrow("packge")));
		}
		cursor.close();
		return app;
	}
}

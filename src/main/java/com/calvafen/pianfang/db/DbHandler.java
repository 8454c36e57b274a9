/*
 * Opens the remedies SQLite database on construction, copying it from the bundled resource when no
 * file exists yet. All list reads go through query, which turns each row of id, title and content
 * into a PianFang. Favorites are ids kept in table favorite and joined back to pianfang when they
 * are listed. The handle stays open until close is called, so each instance owns one connection
 * and its holder must close it.
 */
package com.calvafen.pianfang.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvafen.pianfang.R;
import com.calvafen.pianfang.entity.PianFang;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The remedies database. The bundled R.raw.pianfang is copied once to the app's database folder;
 * favorites are kept in its table favorite, so they survive between runs.
 */
public class DbHandler {
	/**
	 * Also the file name inside the app's database folder, so the copy and the open always use the
	 * same path.
	 */
	private static final String	dbName	= "pianfang";

	private SQLiteDatabase		db;

	public DbHandler(Context context) {
		File file = context.getDatabasePath(dbName);
		// The copy is skipped whenever the file exists, so favorites written earlier are never
		// overwritten by the bundled copy.
		if (!file.exists()) {
			copyDataBase(context, file);
		}
		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	private void copyDataBase(Context context, File file) {
		try {
			// getDatabasePath does not create the folder, and FileOutputStream fails if the folder
			// is missing on first run.
			file.getParentFile().mkdirs();
			InputStream myInput = context.getResources().openRawResource(R.raw.pianfang);
			FileOutputStream myOutput = new FileOutputStream(file);

			byte[] buffer = new byte[1024];
			int size = 0;
			// read returns -1 only at the end of the stream, so a read of zero bytes writes
			// nothing and the loop goes on.
			while ((size = myInput.read(buffer)) >= 0) {
				myOutput.write(buffer, 0, size);
			}

			myOutput.close();
			myInput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		db.close();
	}

	public List<PianFang> listPianFang(String type) {
		return query("select id, title, content from pianfang where type=? order by id", new String[] { type });
	}

	public List<PianFang> search(String key) {
		// The key is passed as a bound argument, but % and _ inside it still act as LIKE
		// wildcards; a key of 冰 becomes %冰% and matches that character anywhere in the title or
		// the content.
		String like = "%" + key + "%";
		return query("select id, title, content from pianfang where title like ? or content like ? order by id", new String[] { like, like });
	}

	public List<PianFang> listFavorite() {
		// The join drops favorite ids that have no remedy row; args is null because this SQL has
		// no placeholders.
		return query("select p.id, p.title, p.content from pianfang p, favorite f where p.id=f.id order by p.id", null);
	}

	public boolean hasFavorite(int id) {
		Cursor cursor = db.rawQuery("select id from favorite where id=?", new String[] { String.valueOf(id) });
		boolean result = cursor.getCount() > 0;
		cursor.close();
		return result;
	}

	public void addFavorite(int id) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		// hasFavorite is not consulted here, so a repeated id is left to the favorite table's own
		// constraints.
		db.insert("favorite", null, values);
	}

	public void delFavorite(int id) {
		db.delete("favorite", "id=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Columns are read by position, so every SQL string passed in must select id, title and
	 * content in that order.
	 */
	private List<PianFang> query(String sql, String[] args) {
		List<PianFang> list = new ArrayList<PianFang>();
		Cursor cursor = db.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			PianFang p = new PianFang();
			p.setId(cursor.getInt(0));
			p.setTitle(cursor.getString(1));
			p.setContent(cursor.getString(2));
			list.add(p);
		}
		cursor.close();
		return list;
	}
}

/*
 * Creates the SQLite schema of exercises, supersets and the links between them, and seeds superset
 * 1 with 3 circles. It also offers static helpers that Exercises and Supersets call. Each helper
 * opens its own connection, runs one statement and closes it, so callers hold no database across
 * calls.
 */
package com.ralvodor.sixpack.my_class_advanced;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: exercises, supersets and the exercises of each superset.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "sixpack.db";

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE exercises (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT, language TEXT, photo TEXT, number_photo INTEGER)");
        db.execSQL("CREATE TABLE supersets (_id INTEGER PRIMARY KEY, repeat_circles INTEGER)");
        db.execSQL("CREATE TABLE superset_exercises (_id INTEGER PRIMARY KEY AUTOINCREMENT, superset_id INTEGER, exercise_id INTEGER, repeat_circles INTEGER, circles_reps TEXT, exercise_order INTEGER)");
        // The superset that the app works in from its first start.
        ContentValues superset = new ContentValues();
        // Id 1 is the superset that MainActivity opens, and its 3 circles set how many time fields
        // the dialog shows.
        superset.put("_id", 1);
        superset.put("repeat_circles", 3);
        db.insert("supersets", null, superset);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Turns bind values into strings for selection arguments, e.g. (1, "en") gives {"1", "en"}.
     * Their order has to follow the ? marks.
     */
    static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    // The first column of the first row, 0 when there is none.
    static int queryInt(Context context, String sql, Object... values) {
        SQLiteDatabase db = new DataBaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(sql, args(values));
        // MAX over no rows still returns one row holding NULL, which getInt reads as 0 here, so
        // both cases give 0.
        int value = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        db.close();
        return value;
    }

    static void insert(Context context, String table, ContentValues values) {
        SQLiteDatabase db = new DataBaseHelper(context).getWritableDatabase();
        db.insert(table, null, values);
        db.close();
    }

    static void update(Context context, String table, ContentValues values, String where, Object... whereValues) {
        SQLiteDatabase db = new DataBaseHelper(context).getWritableDatabase();
        // Every row matching the where text is updated; if none match, nothing changes.
        db.update(table, values, where, args(whereValues));
        db.close();
    }
}

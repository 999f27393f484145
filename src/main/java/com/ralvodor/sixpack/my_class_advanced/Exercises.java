/*
 * Reads and writes exercises in the database through DataBaseHelper. Listing joins each superset
 * link row to its exercise, filters by superset and language, sorts by exercise order and fills
 * one instance per row. A new exercise is saved in two steps. saveExercise inserts it without
 * photos, then saveExercisePhoto stamps the photo stem and count on the row with the highest id,
 * so it must follow directly.
 */
package com.ralvodor.sixpack.my_class_advanced;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class Exercises {

    private static final String PHOTO = "photo_";

    public int idExercise;
    public String nameExerciseString;
    public String descriptionExerciseString;
    // The superset row's time text.
    public String circleRepsString;
    // The photo files' name stem, null while the exercise has no saved photos.
    public String photoExerciseString;
    public int numberPhoto;

    /**
     * The exercises of the superset in the given language, in their order.
     */
    public List<Exercises> getExercisesSuperSets(Context context, int supersetId, String language) {
        return query(context, "", supersetId, language);
    }

    public Exercises getExercisesSuperSetsByID(Context context, int supersetId, String language, int exerciseId) {
        // The extra filter's value comes after superset and language, matching the order of the ?
        // marks; when nothing matches, the result is null.
        List<Exercises> list = query(context, " AND e._id = ?", supersetId, language, exerciseId);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<Exercises> query(Context context, String where, Object... args) {
        SQLiteDatabase db = new DataBaseHelper(context).getReadableDatabase();
        // The where text is added after the two fixed filters and before ORDER BY, so it has to
        // begin with AND or be empty.
        Cursor c = db.rawQuery("SELECT e._id, e.name, e.description, s.circles_reps, e.photo, e.number_photo"
                + " FROM superset_exercises s JOIN exercises e ON e._id = s.exercise_id"
                + " WHERE s.superset_id = ? AND e.language = ?" + where + " ORDER BY s.exercise_order", DataBaseHelper.args(args));
        List<Exercises> list = new ArrayList<>();
        while (c.moveToNext()) {
            Exercises exercise = new Exercises();
            exercise.idExercise = c.getInt(0);
            exercise.nameExerciseString = c.getString(1);
            exercise.descriptionExerciseString = c.getString(2);
            exercise.circleRepsString = c.getString(3);
            exercise.photoExerciseString = c.getString(4);
            // A NULL number_photo, as saveExercise leaves it, reads as 0.
            exercise.numberPhoto = c.getInt(5);
            list.add(exercise);
        }
        c.close();
        db.close();
        return list;
    }

    public void saveExercise(Context context, String name, String language, String description) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("language", language);
        values.put("description", description);
        DataBaseHelper.insert(context, "exercises", values);
    }

    /**
     * Ids are AUTOINCREMENT and only rise, so the maximum is the newest exercise; the result is 0
     * when the table is empty.
     */
    public int getMaxExercise(Context context) {
        return DataBaseHelper.queryInt(context, "SELECT MAX(_id) FROM exercises");
    }

    /**
     * Records the photos of the newest exercise.
     */
    public void saveExercisePhoto(Context context, int count) {
        updateExercisePhoto(context, count, getMaxExercise(context));
    }

    public void updateExercise(Context context, int id, String name, String description) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("description", description);
        // The language and photo columns stay as they were.
        DataBaseHelper.update(context, "exercises", values, "_id = ?", id);
    }

    public void updateExercisePhoto(Context context, int count, int id) {
        ContentValues values = new ContentValues();
        // The stem is built from the id, e.g. id 1 gives "photo_1".
        values.put("photo", PHOTO + id);
        values.put("number_photo", count);
        DataBaseHelper.update(context, "exercises", values, "_id = ?", id);
    }
}

/*
 * Reads a superset's circle count and manages its link rows to exercises, which carry each
 * exercise's time text and position.
 */
package com.ralvodor.sixpack.my_class_advanced;

import android.content.ContentValues;
import android.content.Context;

public class Supersets {

    public int getRepeatCircles(Context context, int supersetId) {
        // Returns 0 when the superset does not exist.
        return DataBaseHelper.queryInt(context, "SELECT repeat_circles FROM supersets WHERE _id = ?", supersetId);
    }

    /**
     * The order number of the next exercise of the superset: one past the last, 1 for the first.
     */
    public int determineExerciseOrder(Context context, int supersetId) {
        // E.g. with orders 1 and 2 present, the next order is 3.
        return DataBaseHelper.queryInt(context, "SELECT MAX(exercise_order) FROM superset_exercises WHERE superset_id = ?", supersetId) + 1;
    }

    public void saveSuperSetExercises(Context context, int supersetId, int exerciseId, int repeatCircles, String circlesReps, int order) {
        ContentValues values = new ContentValues();
        values.put("superset_id", supersetId);
        values.put("exercise_id", exerciseId);
        // The circle count is copied into the link row when it is saved.
        values.put("repeat_circles", repeatCircles);
        values.put("circles_reps", circlesReps);
        values.put("exercise_order", order);
        DataBaseHelper.insert(context, "superset_exercises", values);
    }

    /**
     * The argument order is time text, then exercise, then superset. Every matching link row gets
     * the new text.
     */
    public void updateSuperSetExercisesCirclesReps(Context context, String circlesReps, int exerciseId, int supersetId) {
        ContentValues values = new ContentValues();
        values.put("circles_reps", circlesReps);
        DataBaseHelper.update(context, "superset_exercises", values, "exercise_id = ? AND superset_id = ?", exerciseId, supersetId);
    }
}

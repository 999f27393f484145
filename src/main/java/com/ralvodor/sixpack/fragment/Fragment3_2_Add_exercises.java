/*
 * Lists the exercises of one superset and opens the custom exercise page, either empty to add an
 * exercise or loaded to edit a tapped row. The superset id arrives in the arguments and is passed
 * on to the custom page, which replaces this one on the back stack. Coming back rebuilds the view,
 * so onCreateView registers for the back key and reloads the rows each time. Back on this page
 * clears the registration and closes the activity.
 */
package com.ralvodor.sixpack.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvodor.sixpack.Global.FragmentBackInterface;
import com.ralvodor.sixpack.Global.Vars;
import com.ralvodor.sixpack.R;
import com.ralvodor.sixpack.my_class_advanced.Exercises;

/**
 * The superset's exercises, and the way to add a custom one
 */
public class Fragment3_2_Add_exercises extends Fragment implements FragmentBackInterface {

    private int supersetId;

    @Override
    public void onBackPressed() {
        // Cleared first, so that MainActivity does not route a later back press to a page that is
        // gone.
        Vars.fragBack = null;
        getActivity().finish();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Vars.fragBack = this;
        View v = inflater.inflate(R.layout.fragment3_2_add_exercises, container, false);
        Typeface type_bold = Typeface.createFromAsset(getActivity().getAssets(), "font/BebasNeue_Bold.ttf");
        Typeface type_regular = Typeface.createFromAsset(getActivity().getAssets(), "font/BebasNeue_Regular.ttf");
        ((TextView) v.findViewById(R.id.title)).setTypeface(type_bold);
        // getInt yields 0 when the key is missing, and 0 matches no superset row, so the list
        // would stay empty.
        supersetId = getArguments().getInt("superset_id");

        LinearLayout list = (LinearLayout) v.findViewById(R.id.exercises_list);
        for (final Exercises exercise : new Exercises().getExercisesSuperSets(getActivity(), supersetId, "en")) {
            TextView row = new TextView(getActivity());
            row.setTypeface(type_regular);
            row.setTextColor(Color.WHITE);
            row.setTextSize(18);
            row.setPadding(0, 16, 0, 16);
            // Three spaces separate the name from the time text, e.g. "Plank   30/40/50".
            row.setText(exercise.nameExerciseString + "   " + exercise.circleRepsString);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCustomExercise(true, exercise.idExercise);
                }
            });
            list.addView(row);
        }

        v.findViewById(R.id.add_custom_exercise).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCustomExercise(false, 0);
            }
        });
        return v;
    }

    private void openCustomExercise(boolean isEdit, int exerciseId) {
        Bundle bundle = new Bundle();
        bundle.putInt("superset_id", supersetId);
        bundle.putBoolean("is_edit", isEdit);
        // exercise_id is put only for an edit; an add carries is_edit false and the superset id
        // alone.
        if (isEdit) {
            bundle.putInt("exercise_id", exerciseId);
        }
        Fragment3_2_4_Custom_exercise customExercise = new Fragment3_2_4_Custom_exercise();
        customExercise.setArguments(bundle);
        // The transaction is named "frag3_2" on the back stack, so back or a pop returns to this
        // list.
        getFragmentManager().beginTransaction().replace(R.id.fragment, customExercise).addToBackStack("frag3_2").commit();
    }
}

/*
 * Shows one number field per circle of the superset and preloads the fields from a slash-joined
 * text when one is given. On OK it joins the fields back into such a text and delivers it to the
 * target fragment's onActivityResult. The caller has to set the target fragment and request code
 * and pass repeat_circles; circles_seconds is optional.
 */
package com.ralvodor.sixpack.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvodor.sixpack.R;

/**
 * Asks for the seconds of each circle and hands them, joined, to the target fragment
 */
public class TimeDialogFragment extends DialogFragment {

    // Joins the seconds of the circles into the exercise's time text.
    private static final String SEPARATOR = "/";

    private EditText[] seconds;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Called before the dialog's content is set, which a window feature request requires.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.time_dialog, container, false);
        Typeface type_bold = Typeface.createFromAsset(getActivity().getAssets(), "font/BebasNeue_Bold.ttf");
        Typeface type_regular = Typeface.createFromAsset(getActivity().getAssets(), "font/BebasNeue_Regular.ttf");
        ((TextView) v.findViewById(R.id.title)).setTypeface(type_bold);

        // For example "30/40/50" becomes {"30","40","50"}. With fewer parts than circles the later
        // fields stay empty, and extra parts are dropped.
        String[] preset = getArguments().containsKey("circles_seconds")
                ? getArguments().getString("circles_seconds").split(SEPARATOR) : new String[0];
        LinearLayout circles = (LinearLayout) v.findViewById(R.id.circles_layout);
        // A missing repeat_circles reads as 0, which builds no fields, and OK then sends an empty
        // text.
        seconds = new EditText[getArguments().getInt("repeat_circles")];
        for (int i = 0; i < seconds.length; i++) {
            seconds[i] = new EditText(getActivity());
            seconds[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            seconds[i].setTypeface(type_regular);
            seconds[i].setTextColor(Color.WHITE);
            seconds[i].setHintTextColor(Color.LTGRAY);
            seconds[i].setHint("Circle " + (i + 1) + ", seconds");
            if (i < preset.length) {
                seconds[i].setText(preset[i]);
            }
            circles.addView(seconds[i]);
        }

        v.findViewById(R.id.ok_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String timeText = "";
                for (EditText second : seconds) {
                    // An empty field ends the click with no result and no dismiss, so the dialog
                    // stays open until every field is filled.
                    if (second.getText().length() == 0) {
                        return;
                    }
                    // The separator goes before every part except the first: 30, 40 and 50 give
                    // "30/40/50".
                    timeText += (timeText.isEmpty() ? "" : SEPARATOR) + second.getText();
                }
                Intent intent = new Intent();
                intent.putExtra("TAG_TIME_EXERCISE", timeText);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
            }
        });
        return v;
    }
}

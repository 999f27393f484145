/*
 * Hosts the app's pages in the R.id.fragment container and starts on the exercise list of the
 * seeded superset. It passes the back key to whichever page has registered itself in
 * Vars.fragBack.
 */
package com.ralvodor.sixpack;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralvodor.sixpack.Global.Vars;
import com.ralvodor.sixpack.fragment.Fragment3_2_Add_exercises;

public class MainActivity extends FragmentActivity {

    // The superset that the database ships with.
    private static final int SUPERSET_ID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The loader is one instance for the whole process, and this check keeps a recreated
        // activity from configuring it a second time.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        // On recreation the fragment manager restores the page that was shown, so adding one here
        // would put a second list over it.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("superset_id", SUPERSET_ID);
            Fragment3_2_Add_exercises addExercisesFragment = new Fragment3_2_Add_exercises();
            addExercisesFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, addExercisesFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (Vars.fragBack != null) {
            Vars.fragBack.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}

package com.ralvodor.sixpack.Global;

/**
 * A page that handles the back key itself. MainActivity hands the key to Vars.fragBack.
 */
public interface FragmentBackInterface {
    void onBackPressed();
}

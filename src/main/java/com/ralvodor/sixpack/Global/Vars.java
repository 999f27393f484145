package com.ralvodor.sixpack.Global;

public class Vars {
    // The page that receives back presses, or null.
    public static FragmentBackInterface fragBack;
}

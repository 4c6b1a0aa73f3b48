/*
 * Sends debug text to the Android log under one fixed tag.
 */
package com.obvidex.clockwidget.utils;

public class Log {

    private final static String TAG = "SIAPv3"; 
    
    public static void d( String text ){
        android.util.Log.d(TAG, text);
    }
    
}

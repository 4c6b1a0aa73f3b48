/*
 * Keeps one lazily created Picasso instance that all callers share; destroy drops it, so the next
 * getSharedInstance call builds a new one.
 */
package com.obvidex.clockwidget.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class ImageHandler {
    
    private static Picasso instance;

    /**
     * Only the first caller's context is used to build the instance.
     */
    public static Picasso getSharedInstance(Context context) {
        if (instance == null) {
            instance = Picasso.with(context);
            return instance;
        } else {
            return instance;
        }
    }

    public static void destroy() {
        instance = null;
    }
}

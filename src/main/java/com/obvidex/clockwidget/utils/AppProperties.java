/*
 * Holds one shared constant string for other classes to read.
 */
package com.obvidex.clockwidget.utils;

public class AppProperties {
    
    public static final String BASE_64_KEY = "YOUR_BASE64_PUBLIC_KEY";
}

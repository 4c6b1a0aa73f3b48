/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant.
 */
package com.obvidex.clockwidget;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.obvidex.clockwidget.permission.C2D_MESSAGE";
  }
}

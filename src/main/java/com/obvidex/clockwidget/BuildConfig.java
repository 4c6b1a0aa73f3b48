/**
 * Hand-written in place of the Gradle-generated build constants (free flavor, release build).
 */
package com.obvidex.clockwidget;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.obvidex.clockwidget";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "free";
	public static final int VERSION_CODE = 157;
	public static final String VERSION_NAME = "1.157";
}

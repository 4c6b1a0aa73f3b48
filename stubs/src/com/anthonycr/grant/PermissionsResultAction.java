/*
 * A small stand-in replacing com.anthonycr.grant's PermissionsResultAction (the "grant" permissions
 * library, not served by any registry): the callback PermissionsManager calls once it knows the
 * outcome.
 */
package com.anthonycr.grant;

public abstract class PermissionsResultAction {

	public PermissionsResultAction() {
	}

	/** All asked permissions are granted. */
	public abstract void onGranted();

	/** The given permission was refused. */
	public abstract void onDenied(String permission);
}

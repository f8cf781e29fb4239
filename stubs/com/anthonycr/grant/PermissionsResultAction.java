/*
 * Stand-in for the Grant library's com.anthonycr.grant.PermissionsResultAction, which no Maven
 * registry serves: what to do once PermissionsManager knows whether the permissions are held.
 * Exactly one of the two methods is called, once.
 */
package com.anthonycr.grant;

public abstract class PermissionsResultAction {

    /** Every requested permission is held. */
    public abstract void onGranted();

    /** permission was refused (the first refused one of the request). */
    public abstract void onDenied(String permission);
}

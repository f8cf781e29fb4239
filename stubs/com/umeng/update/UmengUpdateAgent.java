/*
 * Plain stand-in for Umeng's update agent (com.umeng.update.UmengUpdateAgent), an update service
 * that is not rebuilt: it never finds an update and only lets the app's call run.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    /** Would ask the service for a newer build; without one there is never an update to offer. */
    public static void update(Context context) {
    }
}

/*
 * Plain stand-in for Umeng's analytics agent (com.umeng.analytics.MobclickAgent), an analytics
 * service that is not rebuilt: it collects and sends nothing and only lets the app's calls run.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    /** Would fetch the online parameters; there is no service, so nothing changes. */
    public static void updateOnlineConfig(Context context) {
    }
}

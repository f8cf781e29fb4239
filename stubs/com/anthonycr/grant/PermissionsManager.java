/*
 * Stand-in for the Grant library's com.anthonycr.grant.PermissionsManager, which no Maven
 * registry serves: runtime permission requests with a callback. When every permission is already
 * held, onGranted runs at once, inside the request call. Otherwise the missing ones are asked for
 * with Activity.requestPermissions, and the answer is reported when the activity forwards its
 * onRequestPermissionsResult to notifyPermissionsChange(permissions, grantResults).
 * Only the members the app calls exist.
 */
package com.anthonycr.grant;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PermissionsManager {
    private static final int REQUEST_CODE = 1;
    private static final PermissionsManager INSTANCE = new PermissionsManager();

    /** Requests still waiting for the user's answer. */
    private final List<Pending> pending = new ArrayList<Pending>();

    private PermissionsManager() {
    }

    public static PermissionsManager getInstance() {
        return INSTANCE;
    }

    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity,
            String[] permissions, PermissionsResultAction action) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (!isHeld(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // before runtime permissions, one not held now can never be granted
            action.onDenied(missing.get(0));
        } else {
            pending.add(new Pending(activity.getApplicationContext(), permissions, action));
            request(activity, missing.toArray(new String[missing.size()]));
        }
    }

    /**
     * The answer to a request, as Activity.onRequestPermissionsResult receives it. Every waiting
     * request that asked for one of these permissions is settled; an empty answer (the request
     * was interrupted) settles all of them, by the permissions held now.
     */
    public synchronized void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        List<String> answered = Arrays.asList(permissions);
        Iterator<Pending> it = pending.iterator();
        List<Pending> settled = new ArrayList<Pending>();
        while (it.hasNext()) {
            Pending p = it.next();
            if (answered.isEmpty() || !Collections.disjoint(answered, p.permissions)) {
                it.remove();
                settled.add(p);
            }
        }
        for (Pending p : settled) {
            String denied = null;
            for (String permission : p.permissions) {
                int i = answered.indexOf(permission);
                boolean granted = i >= 0 && i < grantResults.length
                        ? grantResults[i] == PackageManager.PERMISSION_GRANTED
                        : isHeld(p.context, permission);
                if (!granted) {
                    denied = permission;
                    break;
                }
            }
            if (denied == null) {
                p.action.onGranted();
            } else {
                p.action.onDenied(denied);
            }
        }
    }

    private static boolean isHeld(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void request(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, REQUEST_CODE);
    }

    private static final class Pending {
        final Context context;
        final List<String> permissions;
        final PermissionsResultAction action;

        Pending(Context context, String[] permissions, PermissionsResultAction action) {
            this.context = context;
            this.permissions = Arrays.asList(permissions);
            this.action = action;
        }
    }
}

/*
 * Stand-in for the push SDK's com.xiaomi.mipush.sdk.PushMessageReceiver, part of the push service
 * stand-in (see MiPushClient, which says how to deliver a message). A BroadcastReceiver that turns
 * the two broadcasts of the stand-in into the callbacks the app overrides:
 *   action com.xiaomi.mipush.RECEIVE_MESSAGE -> onReceiveMessage, with the MiPushMessage under the
 *     extra "mipush_message", or else built from the string extras "content", "description",
 *     "topic" and "alias" (so that adb can send one);
 *   action com.xiaomi.mipush.ERROR -> onCommandResult, with the MiPushCommandMessage under the
 *     extra "mipush_command".
 * The app's subclass must be declared in the manifest with both actions in its intent filter.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String ACTION_COMMAND_RESULT = "com.xiaomi.mipush.ERROR";
    static final String EXTRA_MESSAGE = "mipush_message";
    static final String EXTRA_COMMAND = "mipush_command";

    @Override
    @SuppressWarnings("deprecation") // getSerializableExtra(String, Class) needs API 33
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_RECEIVE_MESSAGE.equals(action)) {
            MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
            if (message == null) {
                message = new MiPushMessage(intent.getStringExtra("content"),
                        intent.getStringExtra("description"), intent.getStringExtra("topic"),
                        intent.getStringExtra("alias"));
            }
            if (message.getContent() == null) {
                Logger.log("dropped a message without content");
                return;
            }
            Logger.log("received " + message);
            onReceiveMessage(context, message);
        } else if (ACTION_COMMAND_RESULT.equals(action)) {
            MiPushCommandMessage command =
                    (MiPushCommandMessage) intent.getSerializableExtra(EXTRA_COMMAND);
            if (command != null) {
                Logger.log("command result " + command);
                onCommandResult(context, command);
            }
        }
    }

    /** A pushed message has arrived. */
    public void onReceiveMessage(Context context, MiPushMessage message) {
    }

    /** A command of MiPushClient has finished. */
    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}

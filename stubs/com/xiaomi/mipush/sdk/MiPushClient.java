/*
 * Stand-in for the push SDK's com.xiaomi.mipush.sdk.MiPushClient: a push service that works on
 * the device alone, with no push server. Commands keep their state in the stand-in's own
 * SharedPreferences ("mipush_stand_in": the subscribed topics) and report
 * their result to the app's PushMessageReceiver as a broadcast of action com.xiaomi.mipush.ERROR,
 * limited to the app's package.
 *
 * Delivering a pushed message (what the server would do):
 *   in code or a test:  MiPushClient.pushMessage(context, content, description, topic);
 *   from a shell:       adb shell am broadcast -a com.xiaomi.mipush.RECEIVE_MESSAGE
 *                         -p <application id> --es content "<text>" --es description "<title>"
 *                         [--es topic <topic>]
 * pushMessage delivers a message to a topic only while the topic is subscribed, and one with no
 * topic always; a broadcast sent by hand is delivered as it is.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MiPushClient {
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";

    private static final String PREFS = "mipush_stand_in";
    private static final String KEY_TOPICS = "topics";

    /** Subscribes to topic; category is not used. */
    public static void subscribe(Context context, String topic, String category) {
        changeTopic(context, topic, true);
        sendCommandResult(context, COMMAND_SUBSCRIBE_TOPIC, topic);
    }

    /** Unsubscribes from topic; category is not used. */
    public static void unsubscribe(Context context, String topic, String category) {
        changeTopic(context, topic, false);
        sendCommandResult(context, COMMAND_UNSUBSCRIBE_TOPIC, topic);
    }

    /**
     * Delivers a pushed message to the app's PushMessageReceiver, as the push server would: a
     * message to a topic only while the topic is subscribed (returns false when it is dropped);
     * topic may be null for a message sent to the device itself.
     */
    public static boolean pushMessage(Context context, String content, String description,
            String topic) {
        if (topic != null && !isSubscribed(context, topic)) {
            Logger.log("dropped a message to the unsubscribed topic " + topic);
            return false;
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_MESSAGE,
                new MiPushMessage(content, description, topic, null));
        context.sendBroadcast(intent);
        return true;
    }

    private static boolean isSubscribed(Context context, String topic) {
        synchronized (MiPushClient.class) {
            return prefs(context).getStringSet(KEY_TOPICS, Collections.<String>emptySet())
                    .contains(topic);
        }
    }

    private static void changeTopic(Context context, String topic, boolean subscribed) {
        synchronized (MiPushClient.class) {
            SharedPreferences sp = prefs(context);
            // the set returned by getStringSet must not be changed in place
            Set<String> topics = new HashSet<String>(
                    sp.getStringSet(KEY_TOPICS, Collections.<String>emptySet()));
            if (subscribed) {
                topics.add(topic);
            } else {
                topics.remove(topic);
            }
            sp.edit().putStringSet(KEY_TOPICS, topics).apply();
        }
        Logger.log((subscribed ? "subscribed to " : "unsubscribed from ") + topic);
    }

    private static void sendCommandResult(Context context, String command, String argument) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_COMMAND_RESULT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, new MiPushCommandMessage(command,
                Collections.singletonList(argument), 0L));
        context.sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

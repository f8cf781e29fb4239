/*
 * Handles Xiaomi push messages by opening a graph screen for the pushed text, and stores the
 * results of push-client commands. onReceiveMessage copies the content into cont, getContentType
 * scans cont for a marker to choose the step, listicle or default tree activity, and then the
 * markers are stripped. The cleaned text, the message description as title, and a recommended flag
 * are passed to the activity as extras. onCommandResult keeps registration, alias, topic and
 * accept-time values, but only from commands whose result code is 0.
 */
package com.pelredor.whatson.easymindmap.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelredor.whatson.easymindmap.GraphListicleActivity;
import com.pelredor.whatson.easymindmap.GraphStepsActivity;
import com.pelredor.whatson.easymindmap.GraphTreeActivity;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class NewsPushReceiver extends PushMessageReceiver {
    private String mRegId;
    private long mResultCode = -1L;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mStartTime;
    private String mEndTime;
    /**
     * Working copy of the pushed content; getContentType reads this field, so it must be assigned
     * before that call.
     */
    private String cont;
    /**
     * Markers embedded in the content to pick the graph type; replaceAll treats them as regex
     * patterns, but they contain no regex metacharacters, so they match literally.
     */
    private static final String MARK_STEP = "<<<stepgraph>>>";
    private static final String MARK_LISTICLE = "<<<listicle>>>";
    private static final int COMMON = 0x00;
    private static final int STEP_GRAPH = 0x01;
    private static final int LISTICLE_GRAPH = 0x02;

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        cont = message.getContent();
        Intent pageIntent;
        // The type must be chosen before the markers are stripped below, because stripping erases
        // the only evidence of the type.
        int type = this.getContentType();
        if (type == STEP_GRAPH) {
            pageIntent = new Intent(context, GraphStepsActivity.class);
        } else if (type == LISTICLE_GRAPH) {
            pageIntent = new Intent(context, GraphListicleActivity.class);
        } else {
            pageIntent = new Intent(context, GraphTreeActivity.class);
        }
        // The context here is not an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from outside one.
        pageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // strip the graph type markers from the pushed content
        cont = cont.replaceAll(MARK_STEP, "");
        cont = cont.replaceAll(MARK_LISTICLE, "");

        Bundle b = new Bundle();
        b.putString("cont", cont);
        b.putString("title", message.getDescription());
        b.putBoolean("recommended", true);  //mark the cont is recommended by the system
        pageIntent.putExtras(b);
        context.startActivity(pageIntent);
    }

    /**
     * The step marker is checked first, so content with both markers, such as
     * "a<<<listicle>>>b<<<stepgraph>>>", yields STEP_GRAPH; content with neither yields COMMON.
     */
    private int getContentType() {
        return (cont.contains(MARK_STEP)) ? STEP_GRAPH : (cont
                .contains(MARK_LISTICLE)) ? LISTICLE_GRAPH : COMMON;
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A missing or short argument list gives null here instead of an index exception.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
                .get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments
                .get(1) : null);
        // Every branch updates its field only on result code 0, so a failed command leaves the
        // previous value in place.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }
}

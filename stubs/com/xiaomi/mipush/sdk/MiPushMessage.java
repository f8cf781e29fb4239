/*
 * Stand-in for the push SDK's com.xiaomi.mipush.sdk.MiPushMessage, part of the push service
 * stand-in (see MiPushClient): one pushed message. It is Serializable so that it can travel as an
 * extra of the broadcast that PushMessageReceiver turns into onReceiveMessage.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String content;
    private final String description;
    private final String topic;
    private final String alias;

    /**
     * @param content     the message body
     * @param description a short text shown with it (the app uses it as the title)
     * @param topic       the topic it was pushed to, or null
     * @param alias       the alias it was pushed to, or null
     */
    public MiPushMessage(String content, String description, String topic, String alias) {
        this.content = content;
        this.description = description;
        this.topic = topic;
        this.alias = alias;
    }

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public String toString() {
        return "MiPushMessage{topic=" + topic + ", alias=" + alias + ", description="
                + description + ", content=" + content + "}";
    }
}

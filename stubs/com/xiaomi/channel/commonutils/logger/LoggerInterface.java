/*
 * Stand-in for the push SDK's logger callback (com.xiaomi.channel.commonutils.logger
 * .LoggerInterface), part of the push service stand-in in com.xiaomi.mipush.sdk. The app hands one
 * to Logger.setLogger; the stand-in's MiPushClient and PushMessageReceiver write their lines to it.
 */
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {

    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}

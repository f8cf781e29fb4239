/*
 * Shows one status-bar notification with a title, a text and a tap intent, through a shared
 * instance created on first use.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.pelredor.whatson.easymindmap.R;

public class NotificationUtils {
    private Context ctx;
    private int count;
    private static NotificationUtils nu;

    public NotificationUtils(Context ctx, int count) {
        super();
        this.ctx = ctx;
        this.count = count;
    }

    /**
     * Creates the instance only on the first call; later calls return it and ignore their ctx and
     * count.
     */
    public static NotificationUtils getInstance(Context ctx, int count) {
        if (nu == null) {
            nu = new NotificationUtils(ctx, count);
        }
        return nu;
    }

    /**
     * Posts under the fixed id R.string.notification_remind_id, so each call replaces the
     * notification already shown instead of adding another; tapping it fires contentIntent and
     * dismisses it.
     */
    @SuppressLint("NewApi")
    public void showMsg(PendingIntent contentIntent, String ntitle,
                        String ncontent) {
        // 1.获取通知管理器
        NotificationManager nm = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder nf = new Notification.Builder(ctx);
        // 2.获取通知建造器
        nf.setWhen(System.currentTimeMillis());
        // 3.为通知建造器设置属性
        nf.setSmallIcon(R.drawable.logo48);
        nf.setAutoCancel(true);
        Notification noti;
        // Below JELLY_BEAN the notification comes from getNotification, with FLAG_AUTO_CANCEL also
        // set on it directly; newer versions use build().
        if (Utils.getAndroidSDKVersion() < Build.VERSION_CODES.JELLY_BEAN) {
            nf.setContentTitle(ntitle).setContentText(ncontent)
                    .setContentIntent(contentIntent);
            noti = nf.getNotification();
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            nf.setContentTitle(ntitle).setContentText(ncontent);
            nf.setContentIntent(contentIntent);
            noti = nf.build();
        }

        // 5.调用NotificationManager对象的notify方法将Notification对象显示到状态栏上。
        nm.notify(R.string.notification_remind_id, noti);

    }

}

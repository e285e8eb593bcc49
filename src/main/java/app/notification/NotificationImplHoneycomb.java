package app.notification;

import android.app.Notification;

class NotificationImplHoneycomb implements NotificationImpl {
    
    @SuppressWarnings("deprecation")
    public Notification build(NotificationBuilder builder) {
        return create(builder).getNotification();
    }
    
    Notification.Builder create(NotificationBuilder builder) {
        Notification notification = builder.notification;
        return new Notification.Builder(builder.context)
                .setWhen(notification.when)
                .setSmallIcon(notification.icon)
                .setTicker(notification.tickerText)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setContentTitle(builder.contentTitle)
                .setContentText(builder.contentText)
                .setContentIntent(builder.contentIntent)
                .setDeleteIntent(notification.deleteIntent);
    }
    
}

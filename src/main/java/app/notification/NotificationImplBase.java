/*
 * Builds a notification for the oldest API levels by filling the builder's own Notification
 * through the legacy setLatestEventInfo call and returning that same object.
 */
package app.notification;

import android.app.Notification;

class NotificationImplBase implements NotificationImpl {
    
    @SuppressWarnings("deprecation")
    public Notification build(NotificationBuilder builder) {
        Notification notification = builder.notification;
        notification
                .setLatestEventInfo(builder.context, builder.contentTitle,
                        builder.contentText, builder.contentIntent);
        // Only priorities above PRIORITY_DEFAULT set the flag; lower values are dropped.
        if (builder.priority > Notification.PRIORITY_DEFAULT) {
            notification.flags |= Notification.FLAG_HIGH_PRIORITY;
        }
        
        return notification;
    }
    
}

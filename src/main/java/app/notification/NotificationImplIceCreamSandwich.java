package app.notification;

import android.app.Notification;

class NotificationImplIceCreamSandwich extends NotificationImplHoneycomb {
    
    @SuppressWarnings("deprecation")
    public Notification build(NotificationBuilder builder) {
        return create(builder).setProgress(builder.progressMax,
                builder.progress, builder.indeterminate).getNotification();
    }
    
}

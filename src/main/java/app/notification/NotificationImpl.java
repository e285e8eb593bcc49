package app.notification;

import android.app.Notification;

interface NotificationImpl {
    
    Notification build(NotificationBuilder builder);
}

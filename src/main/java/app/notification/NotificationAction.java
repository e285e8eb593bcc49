package app.notification;

import android.app.PendingIntent;

class NotificationAction {
    
    int icon;
    
    CharSequence title;
    
    PendingIntent actionIntent;
}

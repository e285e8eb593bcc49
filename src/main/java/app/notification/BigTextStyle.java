package app.notification;

class BigTextStyle extends NotificationStyle {
    
    CharSequence bigText;
}

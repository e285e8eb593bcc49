package app.notification;

abstract class NotificationStyle {
    
    CharSequence title;
    
    CharSequence summaryText;
    
    boolean hasSummary;
}

/*
 * Builds through NotificationBuilderWrapper: copies the builder's stored fields into a platform
 * Notification.Builder, adds each stored action in order, applies at most one expanded style
 * chosen by its runtime type, then builds.
 */
package app.notification;

import android.app.Notification;

class NotificationImplJellyBean implements NotificationImpl {
    
    public Notification build(NotificationBuilder builder) {
        // The arguments are positional and many share a type, so their order must match the
        // wrapper constructor exactly.
        NotificationBuilderWrapper b = new NotificationBuilderWrapper(
                builder.context, builder.notification, builder.contentTitle,
                builder.contentText, builder.contentInfo, builder.tickerView,
                builder.number, builder.contentIntent,
                builder.fullScreenIntent, builder.largeIcon,
                builder.progressMax, builder.progress, builder.indeterminate,
                builder.useChronometer, builder.priority, builder.subText);
        
        for (NotificationAction action : builder.actions) {
            b.addAction(action.icon, action.title, action.actionIntent);
        }
        
        // A null style, or one that is none of the three known types, leaves the notification
        // without an expanded style.
        if (builder.style != null) {
            if (builder.style instanceof BigTextStyle) {
                BigTextStyle style = (BigTextStyle) builder.style;
                b.setBigTextStyle(style.title, style.hasSummary,
                        style.summaryText, style.bigText);
            } else if (builder.style instanceof InboxStyle) {
                InboxStyle style = (InboxStyle) builder.style;
                b.setInboxStyle(style.title, style.hasSummary,
                        style.summaryText, style.lines);
            } else if (builder.style instanceof BigPictureStyle) {
                BigPictureStyle style = (BigPictureStyle) builder.style;
                b.setBigPictureStyle(style.title, style.hasSummary,
                        style.summaryText, style.bigPicture, style.largeIcon,
                        style.showLargeIcon);
            }
        }
        
        return b.build();
    }
}

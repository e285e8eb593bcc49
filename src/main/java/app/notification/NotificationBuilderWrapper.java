/*
 * Turns the stored builder state into a platform Notification.Builder for the Jelly Bean path. The
 * constructor copies every plain setting at once and turns Notification flag bits back into the
 * builder's boolean setters. Actions and one expanded style may then be added before build()
 * produces the result.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.ArrayList;

class NotificationBuilderWrapper {
    
    private Notification.Builder builder;
    
    public NotificationBuilderWrapper(Context context,
                                      Notification notification,
                                      CharSequence contentTitle,
                                      CharSequence contentText,
                                      CharSequence contentInfo,
                                      RemoteViews tickerView,
                                      int number,
                                      PendingIntent contentIntent,
                                      PendingIntent fullScreenIntent,
                                      Bitmap largeIcon,
                                      int max,
                                      int progress,
                                      boolean indeterminate,
                                      boolean useChronometer,
                                      int priority,
                                      CharSequence subText) {
        Notification.Builder b = new Notification.Builder(context);
        // Flags are read back bit by bit: FLAG_ONGOING_EVENT, FLAG_ONLY_ALERT_ONCE and
        // FLAG_AUTO_CANCEL each feed their boolean setter, and FLAG_HIGH_PRIORITY decides whether
        // the full-screen intent is marked high priority. Values left unset on the Notification,
        // such as sound, vibrate or lights, pass their default null or 0 through.
        b.setWhen(notification.when)
                .setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView)
                .setTicker(notification.tickerText, tickerView)
                .setSound(notification.sound, notification.audioStreamType)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS,
                        notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(notification.defaults)
                .setContentTitle(contentTitle).setContentText(contentText)
                .setSubText(subText).setContentInfo(contentInfo)
                .setContentIntent(contentIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(fullScreenIntent,
                        (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon(largeIcon).setNumber(number)
                .setUsesChronometer(useChronometer).setPriority(priority)
                .setProgress(max, progress, indeterminate);
        this.builder = b;
    }
    
    /**
     * Actions are appended in call order.
     */
    public void addAction(int icon, CharSequence title,
                          PendingIntent intent) {
        builder.addAction(icon, title, intent);
    }
    
    public void setBigTextStyle(CharSequence title, boolean hasSummary,
                                CharSequence summaryText,
                                CharSequence bigText) {
        // Constructing the style with the builder attaches it to that builder, so the local
        // variable need not be kept; build() uses whichever style was attached last.
        Notification.BigTextStyle style = new Notification.BigTextStyle(builder)
                .setBigContentTitle(title).bigText(bigText);
        // The summary is set only when hasSummary is true; otherwise summaryText is ignored even
        // if it is non-null.
        if (hasSummary) {
            style.setSummaryText(summaryText);
        }
    }
    
    public void setBigPictureStyle(CharSequence title, boolean hasSummary,
                                   CharSequence summaryText, Bitmap bigPicture,
                                   Bitmap largeIcon, boolean showLargeIcon) {
        Notification.BigPictureStyle style = new Notification.BigPictureStyle(
                builder).setBigContentTitle(title)
                .bigPicture(bigPicture);
        // The expanded view's large icon is replaced only when showLargeIcon is set; otherwise the
        // large icon given to the constructor stays in use.
        if (showLargeIcon) {
            style.bigLargeIcon(largeIcon);
        }
        if (hasSummary) {
            style.setSummaryText(summaryText);
        }
    }
    
    public void setInboxStyle(CharSequence title, boolean hasSummary,
                              CharSequence summaryText,
                              ArrayList<CharSequence> lines) {
        Notification.InboxStyle style = new Notification.InboxStyle(
                builder).setBigContentTitle(title);
        if (hasSummary) {
            style.setSummaryText(summaryText);
        }
        // Lines are added in list order, and an empty list adds none.
        for (CharSequence line : lines) {
            style.addLine(line);
        }
    }
    
    public Notification build() {
        return builder.build();
    }
    
}

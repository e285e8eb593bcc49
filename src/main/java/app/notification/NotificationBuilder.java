/*
 * Collects notification settings through chained setters and turns them into a Notification in
 * build(), which passes the whole builder to the implementation NotificationHelper chose for the
 * running API level. Icon, delete intent, ticker and flags are written straight into the wrapped
 * Notification. Title, text, intents, progress and priority are only stored in fields that the
 * implementation reads later. The fields are package-private so the implementation classes can
 * read them directly.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class NotificationBuilder {
    
    Context context;
    
    Notification notification;
    
    CharSequence contentTitle;
    
    CharSequence contentText;
    
    PendingIntent contentIntent;
    
    PendingIntent fullScreenIntent;
    
    RemoteViews tickerView;
    
    Bitmap largeIcon;
    
    CharSequence contentInfo;
    
    int number;
    
    boolean useChronometer;
    
    int priority;
    
    int progressMax;
    
    int progress;
    
    boolean indeterminate;
    
    CharSequence subText;
    
    NotificationStyle style;
    
    /**
     * Read only by the Jelly Bean implementation; no method of this class adds to it.
     */
    ArrayList<NotificationAction> actions = new ArrayList<NotificationAction>();
    
    public NotificationBuilder(Context context) {
        this.context = context;
        
        // The base implementation returns this same object from build(), so anything the setters
        // write into it ends up in the result.
        notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        // Priority is kept in a field, not in the Notification; the base implementation turns any
        // value above the default into FLAG_HIGH_PRIORITY.
        priority = Notification.PRIORITY_DEFAULT;
    }
    
    public NotificationBuilder setIcon(int icon) {
        notification.icon = icon;
        return this;
    }
    
    public NotificationBuilder setContentTitle(CharSequence contentTitle) {
        this.contentTitle = contentTitle;
        return this;
    }
    
    public NotificationBuilder setContentText(CharSequence contentText) {
        this.contentText = contentText;
        return this;
    }
    
    public NotificationBuilder setProgress(int max, int progress,
                                           boolean indeterminate) {
        this.progressMax = max;
        this.progress = progress;
        this.indeterminate = indeterminate;
        return this;
    }
    
    public NotificationBuilder setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
        return this;
    }
    
    public NotificationBuilder setDeleteIntent(PendingIntent deleteIntent) {
        notification.deleteIntent = deleteIntent;
        return this;
    }
    
    public NotificationBuilder setTicker(CharSequence tickerText) {
        notification.tickerText = tickerText;
        return this;
    }
    
    public NotificationBuilder setAutoCancel(boolean autoCancel) {
        setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
        return this;
    }
    
    /**
     * Sets or clears only the given bits, e.g. flags 0x11 with mask 0x10 and value false become
     * 0x01.
     */
    private void setFlag(int mask, boolean value) {
        if (value) {
            notification.flags |= mask;
        } else {
            notification.flags &= ~mask;
        }
    }
    
    public Notification build() {
        return NotificationHelper.impl.build(this);
    }
}

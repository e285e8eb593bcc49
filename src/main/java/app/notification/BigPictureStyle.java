package app.notification;

import android.graphics.Bitmap;

class BigPictureStyle extends NotificationStyle {
    
    Bitmap bigPicture;
    
    Bitmap largeIcon;
    
    boolean showLargeIcon;
}

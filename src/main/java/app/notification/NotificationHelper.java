package app.notification;

import android.os.Build;

public class NotificationHelper {
    
    static NotificationImpl impl;
    
    static {
        if (Build.VERSION.SDK_INT >= 16) {
            impl = new NotificationImplJellyBean();
        } else if (Build.VERSION.SDK_INT >= 14) {
            impl = new NotificationImplIceCreamSandwich();
        } else if (Build.VERSION.SDK_INT >= 11) {
            impl = new NotificationImplHoneycomb();
        } else {
            impl = new NotificationImplBase();
        }
    }
}

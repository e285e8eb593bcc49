/*
 * Picks one NotificationImpl once, when the class is first loaded, by testing SDK_INT from the
 * newest level down so each device gets the newest implementation it supports;
 * NotificationBuilder.build() always goes through it.
 */
package app.notification;

import android.os.Build;

public class NotificationHelper {
    
    static NotificationImpl impl;
    
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            impl = new NotificationImplJellyBean();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            impl = new NotificationImplIceCreamSandwich();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            impl = new NotificationImplHoneycomb();
        } else {
            impl = new NotificationImplBase();
        }
    }
}

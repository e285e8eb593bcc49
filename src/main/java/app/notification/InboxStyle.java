package app.notification;

import java.util.ArrayList;

class InboxStyle extends NotificationStyle {
    
    ArrayList<CharSequence> lines = new ArrayList<CharSequence>();
}

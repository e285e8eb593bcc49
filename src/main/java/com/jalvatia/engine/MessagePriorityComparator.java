package com.jalvatia.engine;

import android.os.Message;

import com.jalvatia.util.Logger;

public class MessagePriorityComparator implements java.util.Comparator {
    public MessagePriorityComparator() {

    }

    // A higher arg1 sorts first.
    public int compareByPriority(Message lhs, Message rhs) {
        int l = lhs.arg1;
        int r = rhs.arg1;

        if (l > r) {
            Logger.debug("CoCoAd-ClientMsgCompare", "lhs has high PRI");
            return -1;
        } else if (l < r) {
            Logger.debug("CoCoAd-ClientMsgCompare", "rhs has high PRI");
            return 1;
        } else {
            Logger.debug("CoCoAd-ClientMsgCompare", "lhs and rhs has same PRI");
            return 0;
        }
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByPriority((Message) lhs, (Message) rhs);
    }
}

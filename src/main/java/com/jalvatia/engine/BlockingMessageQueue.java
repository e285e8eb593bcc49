package com.jalvatia.engine;

import android.os.Message;

import com.jalvatia.util.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * @ClassName:BlockingMessageQueue
 * @Description:阻塞消息队列
 */
public class BlockingMessageQueue extends PriorityQueue {
	private static final String TAG = "CoCoAd-ClientBlockQueue";

    private final Object lock = new Object();

    /**
     * constructor
     * 
     * @param size
     *            : the initial size of the queue
     */
    BlockingMessageQueue(int size, Comparator comparator) {
        super(size, comparator);
    }

    /**
     * Add a message into the queue and wake up a waiting taker.
     * 
     * @param e
     *            : the message to be put into the queue
     * @return : true if put suc, otherwise false
     */
    public boolean enqueue(Message e) {
        // notify wakes at most one thread waiting in awaitHead, and it happens only when the add
        // succeeded.
		synchronized (lock) {
        boolean result = super.add(e);
        if (result) {
            lock.notify();
        }
        return result;
		}
    }

    /**
     * Wait until the queue is not empty and return its head without removing it.
     * 
     * @return
     */
    public Message awaitHead() throws InterruptedException {
    	Logger.debug(TAG, "Enter take()");
        Message result = null;
        try {
            // Peeks without removing, so the head stays queued until the caller removes it. The
            // loop re-checks after every wake-up, which covers spurious wake-ups.
    			synchronized (lock) {
            while ((result = (Message) super.peek()) == null) {
    				Logger.debug(TAG, "Before mLock.wait()");
                lock.wait();
    				Logger.debug(TAG, "After mLock.wait()");
                }
            }
        } catch (InterruptedException e) {
        	Logger.warn(TAG, "Interrupted exception received.");
            // Rethrown after logging so the caller's loop can end.
            throw e;
        }
        return result;
    }

    @Override
    public boolean add(Object object) {
        // Routes plain add() through enqueue so every insertion wakes a waiter. A non-Message
        // object throws ClassCastException.
        return enqueue((Message) object);
    }

    @Override
    public boolean remove(Object object) {
        // The worker removes while apps enqueue, so every change of the heap holds the lock.
        synchronized (lock) {
            return super.remove(object);
        }
    }

    @Override
    public Iterator iterator() {
        // A copy, so that dumping the queue never meets a concurrent change.
        synchronized (lock) {
            return new ArrayList(this).iterator();
        }
    }
}

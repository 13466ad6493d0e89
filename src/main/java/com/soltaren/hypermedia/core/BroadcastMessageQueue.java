/*
 * FIFO of engine broadcast messages; every method synchronizes on the class, so messages can be
 * added and taken from different threads.
 */
package com.soltaren.hypermedia.core;

import java.util.LinkedList;

/**
 * The messages the engine broadcasts from content (for example "__close", "__capture",
 * "__bookmarkon"), kept in the order they were sent until MTopLayout's tick takes them.
 */
public class BroadcastMessageQueue {
    private static final LinkedList<String> mQueue = new LinkedList<String>();

    public static synchronized void init() {
        // Drops any messages left over from before.
        mQueue.clear();
    }

    public static synchronized void add(String message) {
        mQueue.add(message);
    }

    /**
     * Takes the oldest message, or null when none is waiting.
     */
    public static synchronized String poll() {
        return mQueue.poll();
    }

    public static synchronized int size() {
        return mQueue.size();
    }
}

/*
 * Wraps an unbounded LinkedBlockingQueue: put never waits, take blocks until an item arrives, and
 * clear drops everything not yet taken.
 */
package com.teltanor.transport.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Blocking queue between the transport threads: frames read from the socket, packets to be written.
 */
public final class MessageQueue {
    private final LinkedBlockingQueue<Object> items = new LinkedBlockingQueue<>();

    public void put(Object item) {
        // LinkedBlockingQueue refuses null, so putting null throws NullPointerException.
        items.add(item);
    }

    /** Waits for the next item. */
    public Object take() throws InterruptedException {
        return items.take();
    }

    public void clear() {
        items.clear();
    }
}

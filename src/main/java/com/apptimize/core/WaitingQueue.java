/*
 * A blocking FIFO queue: put appends an item and signals one waiter, and take blocks until an item
 * exists and then removes the oldest, both under one ReentrantLock.
 */
package com.apptimize.core;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class WaitingQueue<T> {

    private Lock                lock;
    private Condition           notEmpty;
    private LinkedList<T> items;

    public WaitingQueue() {
        lock = new ReentrantLock();
        notEmpty = lock.newCondition();
        items = new LinkedList<T>();
    }

    public final T take() throws InterruptedException {
        lock.lock();
        try {
            // Looping rather than testing once rechecks emptiness after every wake-up, which
            // covers spurious wake-ups.
            while (items.isEmpty()) {
                notEmpty.await();
            }
            return items.remove();
        } finally {
            lock.unlock();
        }
    }

    public final void put(T item) {
        lock.lock();
        try {
            items.offer(item);
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

}

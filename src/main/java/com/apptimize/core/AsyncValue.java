/*
 * Runs a handler on a new thread with a value supplied later: deliver stores the value and starts
 * the thread, whose run passes it to the handler. Each instance can deliver only once, since a
 * Thread cannot be started twice.
 */
package com.apptimize.core;

public final class AsyncValue<T> {

    final private DeliveryHandler<T> handler;
    final private Thread             deliverer;
    private T                  value;

    public AsyncValue(DeliveryHandler<T> handler) {
        this.deliverer = new Deliverer();
        this.handler = handler;
    }

    public final void deliver(final T value) {
        this.value = value;
        deliverer.start();
    }

    final class Deliverer extends Thread {

        @Override
        public final void run() {
            handler.handle(value);
        }

    }

    public static interface DeliveryHandler<T> {

        public void handle(T value);

    }

}

package com.google.firebase.events;

import java.util.concurrent.Executor;

/**
 * Registers handlers for one event type. A handler subscribed without an executor runs on the
 * subscriber's default executor.
 */
public interface Subscriber {
    <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);

    <T> void subscribe(Class<T> type, EventHandler<? super T> handler);
}

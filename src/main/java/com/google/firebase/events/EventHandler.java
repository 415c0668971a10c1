package com.google.firebase.events;

/**
 * Receives the events of the type it was subscribed to, on the executor given at subscription.
 */
public interface EventHandler<T> {
    void handle(Event<T> event);
}

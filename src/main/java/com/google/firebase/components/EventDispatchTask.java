/*
 * Runnable that delivers one event to one handler: the entry's key is the handler, and run passes
 * it the stored event on whatever executor the bus chose.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;

final class EventDispatchTask implements Runnable {
    private final Map.Entry entry;
    private final Event event;

    private EventDispatchTask(Map.Entry entry, Event event) {
        this.entry = entry;
        this.event = event;
    }

    public static Runnable create(Map.Entry entry, Event event) {
        return new EventDispatchTask(entry, event);
    }

    @Override
    public final void run() {
        ((EventHandler) this.entry.getKey()).handle(this.event);
    }
}

/*
 * Routes events to the handlers registered for their exact type class, each handler paired with
 * the executor it runs on. Until drainPendingEvents is called, publish only queues events. That
 * call takes the queue once, sets it to null for good and republishes every held event, after
 * which publish dispatches at once. Dispatch wraps each handler in EventDispatchTask and runs
 * outside the bus lock.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements Publisher, Subscriber {
    private final Executor executor;
    // Events published before drainPendingEvents() is called are held here.
    private Queue<Event<?>> pendingEvents = new ArrayDeque();
    /**
     * Per event type, handler to executor; a handler subscribed again keeps only its latest
     * executor.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribers = new HashMap();

    EventBus(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized <T> void subscribe(Class<T> cls, Executor executor, EventHandler<? super T> eventHandler) {
        Preconditions.checkNotNull(cls);
        Preconditions.checkNotNull(eventHandler);
        Preconditions.checkNotNull(executor);
        if (!this.subscribers.containsKey(cls)) {
            this.subscribers.put(cls, new ConcurrentHashMap());
        }
        ((ConcurrentHashMap) this.subscribers.get(cls)).put(eventHandler, executor);
    }

    @Override
    public <T> void subscribe(Class<T> cls, EventHandler<? super T> eventHandler) {
        // Uses the executor the bus was built with.
        subscribe(cls, this.executor, eventHandler);
    }

    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        // getSubscribers returns the live entry set of a ConcurrentHashMap, so a subscription
        // added during this loop does not break it.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event)) {
            entry.getValue().execute(EventDispatchTask.create(entry, event));
        }
    }

    public final void drainPendingEvents() {
        Queue queue;
        synchronized (this) {
            if (this.pendingEvents != null) {
                queue = this.pendingEvents;
                // Setting null under the lock means a second call finds nothing to drain and later
                // publishes skip the queue.
                this.pendingEvents = null;
            } else {
                queue = null;
            }
        }
        if (queue != null) {
            Iterator it = queue.iterator();
            while (it.hasNext()) {
                // Republished in queue order, now going straight to the handlers.
                publish((Event) it.next());
            }
        }
    }

    private final synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> event) {
        Map<EventHandler<Object>, Executor> map = this.subscribers.get(event.getType());
        if (map == null) {
            // With no handlers for this type, the event is dropped.
            return Collections.emptySet();
        }
        return map.entrySet();
    }
}

package com.google.firebase.events;

import com.google.android.gms.common.internal.Preconditions;

/**
 * An immutable event: the type subscribers register for, and the payload they receive. Handlers
 * are matched on the type exactly, not on the payload's runtime class.
 */
public final class Event<T> {
    private final Class<T> type;
    private final T payload;

    public Event(Class<T> type, T payload) {
        this.type = Preconditions.checkNotNull(type);
        this.payload = Preconditions.checkNotNull(payload);
    }

    public Class<T> getType() {
        return this.type;
    }

    public T getPayload() {
        return this.payload;
    }

    @Override
    public String toString() {
        return String.format("Event{type: %s, payload: %s}", this.type, this.payload);
    }
}

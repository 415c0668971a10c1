package com.google.firebase.inject;

/**
 * Supplies an instance of T on request. Whether each call creates a new instance or returns a
 * cached one is up to the implementation.
 */
public interface Provider<T> {
    T get();
}

package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Looks up components by interface. resolve returns the instance itself, getProvider a Provider
 * that yields it when asked.
 */
public interface Container {
    <T> T resolve(Class<T> cls);

    <T> Provider<T> getProvider(Class<T> cls);
}

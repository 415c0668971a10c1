/*
 * Caches the first object its wrapped provider creates and returns that same object on every later
 * get.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class LazyProvider<T> implements Provider<T> {
    /**
     * Sentinel that tells "not yet created" apart from a created null.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Object value = UNINITIALIZED;
    private volatile Provider<T> provider;

    LazyProvider(ComponentFactory<T> componentFactory, Container container) {
        this.provider = ProviderFactory.create(componentFactory, container);
    }

    @Override
    public final T get() {
        // Double-checked locking: the value is created once, then the provider is released.
        Object obj = this.value;
        if (obj == UNINITIALIZED) {
            synchronized (this) {
                obj = this.value;
                if (obj == UNINITIALIZED) {
                    // If creation throws, value stays unset and the provider is kept, so the next
                    // get tries again.
                    obj = this.provider.get();
                    this.value = obj;
                    this.provider = null;
                }
            }
        }
        return (T) obj;
    }
}

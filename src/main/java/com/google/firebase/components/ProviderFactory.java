/*
 * Provider that calls the component factory with its container on every get, making a new object
 * each time; LazyProvider wraps it to keep one instance.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class ProviderFactory<T> implements Provider<T> {
    private final ComponentFactory<T> factory;
    private final Container container;

    private ProviderFactory(ComponentFactory<T> componentFactory, Container container) {
        this.factory = componentFactory;
        this.container = container;
    }

    public static <T> Provider<T> create(ComponentFactory<T> componentFactory, Container container) {
        return new ProviderFactory(componentFactory, container);
    }

    @Override
    public final T get() {
        return this.factory.create(this.container);
    }
}

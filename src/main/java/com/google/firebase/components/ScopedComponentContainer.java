/*
 * Container handed to one component's factory that lets it reach only what the component declares.
 * Direct dependencies come through resolve and the others through getProvider, both passed on to
 * the wrapped container, while any other request throws IllegalArgumentException. A component that
 * publishes events may also resolve Publisher. It receives Publisher wrapped in
 * DependencyPublisher, so only its declared event types can be published.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.inject.Provider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class ScopedComponentContainer extends ComponentContainer {
    private final Set<Class<?>> allowedInterfaces;
    private final Set<Class<?>> allowedProviders;
    private final Set<Class<?>> componentEvents;
    private final Container container;

    /**
     * Rejects an event whose exact type is not in the allowed set, before it reaches the real
     * publisher.
     */
    static final class DependencyPublisher implements Publisher {
        private final Set<Class<?>> allowedPublishedEvents;
        private final Publisher delegate;

        public DependencyPublisher(Set<Class<?>> allowedPublishedEvents, Publisher publisher) {
            this.allowedPublishedEvents = allowedPublishedEvents;
            this.delegate = publisher;
        }

        @Override
        public final void publish(Event<?> event) {
            if (!this.allowedPublishedEvents.contains(event.getType())) {
                throw new IllegalArgumentException(String.format("Attempting to publish an undeclared event %s.", event));
            }
            this.delegate.publish(event);
        }
    }

    ScopedComponentContainer(Component<?> component, Container container) {
        Set<Class<?>> directInterfaces = new HashSet<>();
        Set<Class<?>> providerInterfaces = new HashSet<>();
        // Each dependency lands in exactly one set: direct ones for resolve, the rest for
        // getProvider.
        for (Dependency dependency : component.getDependencies()) {
            if (dependency.isDirect()) {
                directInterfaces.add(dependency.getInterface());
            } else {
                providerInterfaces.add(dependency.getInterface());
            }
        }
        // Components that publish events may ask for the publisher.
        if (!component.getPublishedEvents().isEmpty()) {
            directInterfaces.add(Publisher.class);
        }
        this.allowedInterfaces = Collections.unmodifiableSet(directInterfaces);
        this.allowedProviders = Collections.unmodifiableSet(providerInterfaces);
        this.componentEvents = component.getPublishedEvents();
        this.container = container;
    }

    @Override
    public final <T> T resolve(Class<T> cls) {
        if (this.allowedInterfaces.contains(cls)) {
            T instance = this.container.resolve(cls);
            // Each resolve of Publisher gets a new wrapper around the container's publisher.
            if (cls.equals(Publisher.class)) {
                return (T) new DependencyPublisher(this.componentEvents, (Publisher) instance);
            }
            return instance;
        }
        throw new IllegalArgumentException(String.format("Requesting %s is not allowed.", cls));
    }

    @Override
    public final <T> Provider<T> getProvider(Class<T> cls) {
        // A direct dependency is not in this set, so asking for its Provider throws.
        if (this.allowedProviders.contains(cls)) {
            return this.container.getProvider(cls);
        }
        throw new IllegalArgumentException(String.format("Requesting Provider<%s> is not allowed.", cls));
    }
}

package com.google.firebase.components;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Describes one component: the interfaces it is registered under (the first is the main one), the
 * dependencies its factory may request, the event types it may publish, and when it is created.
 */
public final class Component<T> {
    private static final int LAZY = 0;
    private static final int ALWAYS_EAGER = 1;
    private static final int EAGER_IN_DEFAULT_APP = 2;

    private final Set<Class<? super T>> providedInterfaces;
    private final Set<Dependency> dependencies;
    private final Set<Class<?>> publishedEvents;
    private final ComponentFactory<T> factory;
    private final int instantiation;

    private Component(Builder<T> builder) {
        // Copied, so a builder used again later does not change a built component.
        this.providedInterfaces = Collections.unmodifiableSet(new LinkedHashSet<>(builder.providedInterfaces));
        this.dependencies = Collections.unmodifiableSet(new LinkedHashSet<>(builder.dependencies));
        this.publishedEvents = Collections.unmodifiableSet(new LinkedHashSet<>(builder.publishedEvents));
        this.factory = builder.factory;
        this.instantiation = builder.instantiation;
    }

    /**
     * A lazy component without dependencies whose factory returns the given instance.
     */
    @SafeVarargs
    public static <T> Component<T> of(T instance, Class<T> iface, Class<? super T>... more) {
        return builder(iface, more).factory(container -> instance).build();
    }

    @SafeVarargs
    public static <T> Builder<T> builder(Class<T> iface, Class<? super T>... more) {
        return new Builder<>(iface, more);
    }

    public ComponentFactory<T> getFactory() {
        return this.factory;
    }

    /**
     * In declaration order; the first element is the main interface.
     */
    public Set<Class<? super T>> getInterfaces() {
        return this.providedInterfaces;
    }

    public Set<Dependency> getDependencies() {
        return this.dependencies;
    }

    public Set<Class<?>> getPublishedEvents() {
        return this.publishedEvents;
    }

    public boolean isAlwaysEager() {
        return this.instantiation == ALWAYS_EAGER;
    }

    public boolean isEagerInDefaultApp() {
        return this.instantiation == EAGER_IN_DEFAULT_APP;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Component<");
        for (Iterator<Class<? super T>> it = this.providedInterfaces.iterator(); it.hasNext(); ) {
            sb.append(it.next().getName());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append('>').toString();
    }

    /**
     * Collects a component's description. A factory is required; a component is lazy unless
     * alwaysEager or eagerInDefaultApp is called (the last call wins).
     */
    public static final class Builder<T> {
        private final Set<Class<? super T>> providedInterfaces = new LinkedHashSet<>();
        private final Set<Dependency> dependencies = new LinkedHashSet<>();
        private final Set<Class<?>> publishedEvents = new LinkedHashSet<>();
        private ComponentFactory<T> factory;
        private int instantiation = LAZY;

        private Builder(Class<T> iface, Class<? super T>[] more) {
            this.providedInterfaces.add(iface);
            Collections.addAll(this.providedInterfaces, more);
        }

        public Builder<T> add(Dependency dependency) {
            this.dependencies.add(dependency);
            return this;
        }

        public Builder<T> publishes(Class<?> eventType) {
            this.publishedEvents.add(eventType);
            return this;
        }

        public Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        public Builder<T> alwaysEager() {
            this.instantiation = ALWAYS_EAGER;
            return this;
        }

        public Builder<T> eagerInDefaultApp() {
            this.instantiation = EAGER_IN_DEFAULT_APP;
            return this;
        }

        public Component<T> build() {
            if (this.factory == null) {
                throw new IllegalStateException("Missing component factory.");
            }
            return new Component<>(this);
        }
    }
}

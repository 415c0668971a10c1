/*
 * Dependency container built from registrar components plus any extra ones. It adds its own
 * EventBus as the component for EventBus, Subscriber and Publisher and orders all components with
 * Sorter. Every interface of a component maps to one shared LazyProvider, and construction fails
 * with DependencyException if a required dependency has no component. initializeEagerComponents
 * creates the eager instances and then releases the events the bus held back until that point.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public final class ComponentRuntime extends ComponentContainer {
    /**
     * An interface declared by two components maps to the one registered later in sorted order,
     * since put replaces the entry.
     */
    private final Map<Class<?>, LazyProvider<?>> componentsByInterface = new HashMap();
    private final List<Component<?>> components;
    private final EventBus eventBus;

    public ComponentRuntime(Executor executor, Iterable<ComponentRegistrar> registrars, Component<?>... additionalComponents) {
        this.eventBus = new EventBus(executor);
        List<Component<?>> allComponents = new ArrayList<>();
        allComponents.add(Component.of(this.eventBus, EventBus.class, Subscriber.class, Publisher.class));
        for (ComponentRegistrar registrar : registrars) {
            allComponents.addAll(registrar.getComponents());
        }
        Collections.addAll(allComponents, additionalComponents);
        this.components = Collections.unmodifiableList(Sorter.sort(allComponents));
        for (Component<?> component : this.components) {
            registerComponent(component);
        }
        checkDependencies();
    }

    @Override
    public final <T> Provider<T> getProvider(Class<T> cls) {
        Preconditions.checkNotNull(cls, "Null interface requested.");
        // Returns null for an interface no component declares, such as an optional dependency that
        // nothing provides.
        return (Provider<T>) this.componentsByInterface.get(cls);
    }

    /**
     * isDefaultApp marks the default app. Components that are eager only in the default app are created only
     * when it is true.
     */
    public final void initializeEagerComponents(boolean isDefaultApp) {
        for (Component component : this.components) {
            if (component.isAlwaysEager() || (component.isEagerInDefaultApp() && isDefaultApp)) {
                // The first interface is enough, as all of a component's interfaces share one
                // LazyProvider.
                resolve((Class) component.getInterfaces().iterator().next());
            }
        }
        // Events published while the eager components were being created are delivered only now.
        this.eventBus.drainPendingEvents();
    }

    private final void checkDependencies() {
        for (Component<?> component : this.components) {
            for (Dependency dependency : component.getDependencies()) {
                // Only required dependencies must be present; optional ones may be missing.
                if (dependency.isRequired() && !this.componentsByInterface.containsKey(dependency.getInterface())) {
                    throw new DependencyException(String.format("Unsatisfied dependency for component %s: %s", component, dependency.getInterface()));
                }
            }
        }
    }

    private final <T> void registerComponent(Component<T> component) {
        // Each factory sees only a ScopedComponentContainer limited to its component's declared
        // dependencies.
        LazyProvider lazyProvider = new LazyProvider(component.getFactory(), new ScopedComponentContainer(component, this));
        for (Class cls : component.getInterfaces()) {
            this.componentsByInterface.put(cls, lazyProvider);
        }
    }
}

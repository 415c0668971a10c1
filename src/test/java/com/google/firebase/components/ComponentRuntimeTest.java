/*
 * Checks the runtime's rules. Each component's instance is built once and shared by all its
 * interfaces, and dependencies are checked and sorted when the runtime is built. Eager components
 * start on initializeEagerComponents, and events published earlier are held until then. A
 * component's factory sees only what it declared.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * Drives ComponentRuntime the way a caller does, with an executor that runs handlers inline.
 */
public class ComponentRuntimeTest {
    private static ComponentRuntime runtime(Component<?>... components) {
        // Runnable::run delivers each event on the publishing thread, so the log is complete as
        // soon as publish returns.
        return new ComponentRuntime(Runnable::run, Collections.emptyList(), components);
    }

    @Test
    public void eachComponentIsCreatedOnceAndSharedByAllItsInterfaces() {
        AtomicInteger created = new AtomicInteger();
        ComponentRuntime runtime = runtime(Component.builder(String.class, CharSequence.class)
                .factory(container -> new String("value " + created.incrementAndGet())).build());

        String first = runtime.resolve(String.class);
        assertSame(first, runtime.resolve(String.class));
        assertSame(first, runtime.resolve(CharSequence.class));
        assertEquals(1, created.get());
    }

    @Test
    public void onlyMissingRequiredDependenciesFailConstruction() {
        // The missing required Integer fails the constructor itself, before any resolve.
        assertThrows(DependencyException.class, () -> runtime(Component.builder(String.class)
                .add(Dependency.required(Integer.class)).factory(container -> "").build()));

        ComponentRuntime runtime = runtime(Component.builder(String.class)
                .add(Dependency.optional(Integer.class))
                .factory(container -> "got " + container.resolve(Integer.class)).build());
        // A missing optional dependency resolves to null, which the concatenation prints as got
        // null.
        assertEquals("got null", runtime.resolve(String.class));
    }

    @Test
    public void providersAreSortedFirstAndCyclesAreRejected() {
        Component<String> user = Component.builder(String.class)
                .add(Dependency.required(Integer.class)).factory(container -> "").build();
        Component<Integer> provider = Component.of(7, Integer.class);
        // Sorter orders a provider ahead of the component that depends on it, whatever the input
        // order.
        assertEquals(Arrays.asList(provider, user), Sorter.sort(Arrays.asList(user, provider)));

        Component<Integer> cyclic = Component.builder(Integer.class)
                .add(Dependency.requiredProvider(String.class)).factory(container -> 0).build();
        DependencyException e = assertThrows(DependencyException.class, () -> runtime(user, cyclic));
        assertTrue(e.getMessage(), e.getMessage().contains("java.lang.String"));
        assertTrue(e.getMessage(), e.getMessage().contains("java.lang.Integer"));
    }

    @Test
    public void eagerComponentsAreCreatedBeforeQueuedEventsAreDelivered() {
        List<String> log = new ArrayList<>();
        ComponentRuntime runtime = runtime(
                Component.builder(String.class).alwaysEager()
                        .factory(container -> { log.add("always eager"); return ""; }).build(),
                Component.builder(Integer.class).eagerInDefaultApp()
                        .factory(container -> { log.add("eager in default app"); return 0; }).build());
        runtime.resolve(Subscriber.class).subscribe(String.class, event -> log.add(event.getPayload()));
        Publisher publisher = runtime.resolve(Publisher.class);
        publisher.publish(new Event<>(String.class, "first"));
        publisher.publish(new Event<>(String.class, "second"));
        // Until initializeEagerComponents runs, no eager component is built and both events are
        // held back.
        assertEquals(Collections.emptyList(), log);

        runtime.initializeEagerComponents(false);
        // Outside the default app only alwaysEager components start, then the held events arrive
        // in publishing order.
        assertEquals(Arrays.asList("always eager", "first", "second"), log);

        // A second call for the default app builds the component marked eagerInDefaultApp.
        runtime.initializeEagerComponents(true);
        assertEquals("eager in default app", log.get(log.size() - 1));
    }

    @Test
    public void componentsReachOnlyWhatTheyDeclared() {
        AtomicReference<Container> scope = new AtomicReference<>();
        ComponentRuntime runtime = runtime(Component.of(1.5, Double.class),
                Component.builder(String.class).publishes(Long.class)
                        .factory(container -> { scope.set(container); return ""; }).build());
        List<Long> received = new ArrayList<>();
        runtime.resolve(Subscriber.class).subscribe(Long.class, event -> received.add(event.getPayload()));
        // Ends the holding of events, so the publish further down reaches the subscriber at once.
        runtime.initializeEagerComponents(false);
        runtime.resolve(String.class);
        Container container = scope.get();

        assertThrows(IllegalArgumentException.class, () -> container.resolve(Double.class));
        assertThrows(IllegalArgumentException.class, () -> container.getProvider(Double.class));
        // The Publisher is reachable without being declared, but publishing undeclared Double
        // events throws, as resolving Double does.
        Publisher publisher = container.resolve(Publisher.class);
        assertThrows(IllegalArgumentException.class,
                () -> publisher.publish(new Event<>(Double.class, 2.5)));
        publisher.publish(new Event<>(Long.class, 5L));
        assertEquals(Collections.singletonList(5L), received);
    }
}

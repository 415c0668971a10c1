package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Orders components so that each one comes after the components providing the interfaces it
 * depends on. Among the components whose providers are all placed, the earliest in the input is
 * taken next, so components without order constraints keep their input order.
 */
final class Sorter {
    private Sorter() {
    }

    /**
     * Returns a new list. Dependencies on interfaces that no listed component provides are ignored
     * here; ComponentRuntime reports the missing required ones. A cycle throws
     * DependencyException.
     */
    static List<Component<?>> sort(List<Component<?>> components) {
        int size = components.size();
        Map<Class<?>, List<Integer>> providers = new HashMap<>();
        for (int i = 0; i < size; i++) {
            for (Class<?> cls : components.get(i).getInterfaces()) {
                providers.computeIfAbsent(cls, key -> new ArrayList<>()).add(i);
            }
        }
        // An interface listed by several components makes the dependent wait for all of them.
        List<Set<Integer>> dependents = new ArrayList<>(size);
        int[] unplacedProviders = new int[size];
        for (int i = 0; i < size; i++) {
            dependents.add(new LinkedHashSet<>());
        }
        for (int i = 0; i < size; i++) {
            for (Dependency dependency : components.get(i).getDependencies()) {
                for (int provider : providers.getOrDefault(dependency.getInterface(), Collections.emptyList())) {
                    if (dependents.get(provider).add(i)) {
                        unplacedProviders[i]++;
                    }
                }
            }
        }
        PriorityQueue<Integer> ready = new PriorityQueue<>();
        for (int i = 0; i < size; i++) {
            if (unplacedProviders[i] == 0) {
                ready.add(i);
            }
        }
        List<Component<?>> sorted = new ArrayList<>(size);
        boolean[] placed = new boolean[size];
        while (!ready.isEmpty()) {
            int next = ready.poll();
            placed[next] = true;
            sorted.add(components.get(next));
            for (int dependent : dependents.get(next)) {
                if (--unplacedProviders[dependent] == 0) {
                    ready.add(dependent);
                }
            }
        }
        if (sorted.size() < size) {
            // What is left is on a cycle or depends on one.
            List<Component<?>> unplaced = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                if (!placed[i]) {
                    unplaced.add(components.get(i));
                }
            }
            throw new DependencyException("Dependency cycle detected among components: " + unplaced);
        }
        return sorted;
    }
}

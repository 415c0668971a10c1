package com.google.firebase.components;

/**
 * Creates a component's instance. The container it receives gives access to the component's
 * declared dependencies only.
 */
public interface ComponentFactory<T> {
    T create(Container container);
}

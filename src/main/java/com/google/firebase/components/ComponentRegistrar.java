package com.google.firebase.components;

import java.util.List;

/**
 * Contributes a library's components to the ComponentRuntime.
 */
public interface ComponentRegistrar {
    List<Component<?>> getComponents();
}

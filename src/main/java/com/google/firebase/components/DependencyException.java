package com.google.firebase.components;

/**
 * Thrown when the components cannot be wired: a required dependency is missing, or dependencies
 * form a cycle.
 */
public class DependencyException extends RuntimeException {
    public DependencyException(String message) {
        super(message);
    }
}

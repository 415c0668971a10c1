/*
 * Value type for one dependency of a component: the interface, whether some component must provide
 * it, and whether it is reached directly or through a provider. The four factory methods cover
 * each combination of the two flags. Equality and hashing use all three fields, so a Builder's set
 * keeps one copy of a repeated dependency.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

import java.util.Objects;

/**
 * A component's dependency on an interface. A required one must be provided by some component; a
 * direct one is obtained with resolve, the others with getProvider.
 */
public final class Dependency {
    private final Class<?> anInterface;
    private final boolean required;
    private final boolean direct;

    private Dependency(Class<?> anInterface, boolean required, boolean direct) {
        // A null interface fails here with NullPointerException, when the dependency is declared,
        // not later when components are sorted.
        this.anInterface = Preconditions.checkNotNull(anInterface, "Null dependency interface.");
        this.required = required;
        this.direct = direct;
    }

    public static Dependency required(Class<?> anInterface) {
        return new Dependency(anInterface, true, true);
    }

    public static Dependency optional(Class<?> anInterface) {
        return new Dependency(anInterface, false, true);
    }

    public static Dependency requiredProvider(Class<?> anInterface) {
        return new Dependency(anInterface, true, false);
    }

    public static Dependency optionalProvider(Class<?> anInterface) {
        return new Dependency(anInterface, false, false);
    }

    public Class<?> getInterface() {
        return this.anInterface;
    }

    public boolean isRequired() {
        return this.required;
    }

    public boolean isDirect() {
        return this.direct;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Dependency)) {
            return false;
        }
        Dependency other = (Dependency) obj;
        // Classes compare by identity, one Class object per loaded class; the same interface as
        // required and as optional makes two dependencies, though Sorter orders by interface
        // alone.
        return this.anInterface == other.anInterface
                && this.required == other.required
                && this.direct == other.direct;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.anInterface, this.required, this.direct);
    }

    @Override
    public String toString() {
        return String.format("Dependency{interface=%s, required=%s, direct=%s}",
                this.anInterface.getName(), this.required, this.direct);
    }
}

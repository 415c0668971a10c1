package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Base container whose resolve goes through getProvider, so subclasses decide only how providers
 * are found.
 */
public abstract class ComponentContainer implements Container {
    /**
     * Returns null when no provider exists for the interface, otherwise the provider's instance.
     */
    @Override
    public <T> T resolve(Class<T> cls) {
        Provider<T> provider = getProvider(cls);
        if (provider == null) {
            return null;
        }
        return provider.get();
    }
}

/*
 * Creates one engine lazily from the factory and keeps it until release, which empties the holder
 * before running the release action.
 */
package com.selrivel.app;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class NativeEngineHolder<T> {
    private T engine;

    T get(Supplier<T> factory) {
        // A null factory result throws, so null is never cached.
        if (engine == null) engine = Objects.requireNonNull(factory.get());
        return engine;
    }

    void release(Consumer<T> releaseAction) {
        T current = engine;
        engine = null;
        if (current != null) releaseAction.accept(current);
    }
}

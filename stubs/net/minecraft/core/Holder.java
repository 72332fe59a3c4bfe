// Stand-in for Minecraft 1.21.1's Holder: a reference to a (usually registered) value.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    /**
     * Unlike the game's Direct record, equal values give unequal holders here.
     */
    static <T> Holder<T> direct(T value) { return () -> value; }

    /** A holder bound to a registry key. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() { return value; }

        public String getRegisteredName() { return key.location().toString(); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}

// Stand-in for Minecraft 1.21.1's DefaultedRegistry: answers its default value (e.g. air) for unknown ids.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> extends MappedRegistry<T> {
    private final ResourceLocation defaultKey;

    /** Stand-in only: bootstrap loads the class that registers the default entry. */
    public DefaultedRegistry(ResourceKey<? extends Registry<T>> key, String defaultKey, Runnable bootstrap) {
        super(key, bootstrap);
        this.defaultKey = ResourceLocation.withDefaultNamespace(defaultKey);
    }

    public ResourceLocation getDefaultKey() { return defaultKey; }

    @Override
    public T get(ResourceLocation id) {
        T value = super.get(id);
        return value != null ? value : super.get(defaultKey);
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defaultKey;
    }
}

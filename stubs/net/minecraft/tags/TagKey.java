// Stand-in for Minecraft 1.21.1's TagKey: names a tag of a registry (membership lives in MappedRegistry).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        // Each call makes a new record and equality comes from its components, whereas Minecraft
        // interns tag keys.
        return new TagKey<>(registry, location);
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> other) { return registry.equals(other); }

    @Override
    public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}

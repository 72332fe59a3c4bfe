// Stand-in for Minecraft 1.21.1's MappedRegistry: a registry kept in maps, with tag membership.
package net.minecraft.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();
    private Runnable bootstrap;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /** Stand-in only: work run once before the first lookup, e.g. to load the class that fills this registry. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Runnable bootstrap) { this(key); this.bootstrap = bootstrap; }

    protected void bootstrap() {
        Runnable run = bootstrap;
        bootstrap = null;
        if (run != null) run.run();
    }

    public Holder.Reference<T> register(ResourceKey<T> id, T value) {
        // Writes are never refused here; the game's registry throws on register once it is frozen
        // after loading.
        if (byId.containsKey(id.location())) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry");
        Holder.Reference<T> holder = new Holder.Reference<>(id, value);
        byId.put(id.location(), holder);
        byValue.put(value, id.location());
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public T get(ResourceLocation id) {
        bootstrap();
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        return h == null ? null : h.value();
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        bootstrap();
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        return h == null ? Optional.empty() : Optional.of(h.value());
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { bootstrap(); return Optional.ofNullable(byId.get(id)); }

    @Override
    public ResourceLocation getKey(T value) { bootstrap(); return byValue.get(value); }

    @Override
    public boolean containsKey(ResourceLocation id) { bootstrap(); return byId.containsKey(id); }

    @Override
    public Set<ResourceLocation> keySet() { bootstrap(); return Collections.unmodifiableSet(byId.keySet()); }

    @Override
    public Iterator<T> iterator() {
        bootstrap();
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }

    /** Stand-in only: puts a value into a tag (the game loads these from data packs). */
    public void addToTag(TagKey<T> tag, T value) { tags.computeIfAbsent(tag, t -> new HashSet<>()).add(value); }

    /** Stand-in only: whether a value is in a tag. */
    public boolean isInTag(TagKey<T> tag, T value) {
        bootstrap();
        Set<T> members = tags.get(tag);
        return members != null && members.contains(value);
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}

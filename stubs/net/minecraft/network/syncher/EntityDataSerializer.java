// Stand-in for Minecraft 1.21.1's EntityDataSerializer: the kind of a synced entity value (and how to copy it).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T copy(T value) { return value; }

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }
}

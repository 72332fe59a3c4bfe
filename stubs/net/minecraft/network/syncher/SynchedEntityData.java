// Stand-in for Minecraft 1.21.1's SynchedEntityData: an entity's synced values by accessor id.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final SyncedDataHolder holder;
    private final Map<Integer, Object> values;
    private boolean dirty;
    private final Map<Integer, EntityDataAccessor<?>> dirtyItems = new TreeMap<>();

    private SynchedEntityData(SyncedDataHolder holder, Map<Integer, Object> values) {
        this.holder = holder;
        this.values = values;
    }

    /** Ids continue after those of the owner's superclasses, so a subclass never reuses a parent's id. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        // Ids have no upper limit here. Minecraft throws IllegalArgumentException when a defined
        // id passes 254.
        int id = nextId(owner);
        NEXT_ID.put(owner, id + 1);
        return serializer.createAccessor(id);
    }

    private static int nextId(Class<?> c) {
        if (c == null) return 0;
        Integer own = NEXT_ID.get(c);
        return own != null ? own : nextId(c.getSuperclass());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Unknown synced data id " + accessor.id() + " for " + holder);
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        if (force || !Objects.equals(get(accessor), value)) {
            values.put(accessor.id(), value);
            dirty = true;
            dirtyItems.put(accessor.id(), accessor);
            holder.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() { return dirty; }

    /** The values set since the last call, as the server sends them to clients; null when none were. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (EntityDataAccessor<?> accessor : dirtyItems.values()) out.add(pack(accessor));
        dirtyItems.clear();
        dirty = false;
        return out;
    }

    private <T> DataValue<T> pack(EntityDataAccessor<T> accessor) {
        return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(get(accessor)));
    }

    /** A client takes the values the server sent; they are not dirty here. */
    public void assignValues(List<DataValue<?>> entries) {
        // Any id is stored here without checking that the serializer matches the defined one.
        // Minecraft throws IllegalStateException on a mismatch and afterwards also hands the whole
        // list to the holder.
        for (DataValue<?> entry : entries) {
            values.put(entry.id(), entry.value());
            holder.onSyncedDataUpdated(new EntityDataAccessor<>(entry.id(), entry.serializer()));
        }
    }

    /** One synced value on its way from the server to a client. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(SyncedDataHolder holder) { this.holder = holder; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            values.put(accessor.id(), value);
            return this;
        }

        /**
         * build accepts gaps here. Minecraft's build throws IllegalStateException when any id
         * defined for the holder's class was never given a value.
         */
        public SynchedEntityData build() { return new SynchedEntityData(holder, values); }
    }
}

// Stand-in for Minecraft 1.21.1's ClientLevel: the client's copy of a level; its entities are the ones drawn.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    // The level's part of a client tick: the clock advances.
    public void tick(BooleanSupplier hasTimeLeft) { gameTime++; }

    // Ticks the entities that ride nothing, each then ticking its riders; removed ones are dropped.
    public void tickEntities() {
        for (Entity e : List.copyOf(entities)) {
            if (e.isRemoved() || e.isPassenger()) continue;
            tick(e);
        }
        entities.removeIf(Entity::isRemoved);
    }

    private void tick(Entity e) {
        e.setOldPosAndRot();
        e.tickCount++;
        if (e.isPassenger()) e.rideTick(); else e.tick();
        for (Entity p : e.getPassengers()) tick(p);
    }

    public void onChunkLoaded(ChunkPos pos) {}
}

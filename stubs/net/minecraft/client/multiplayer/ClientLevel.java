// Stand-in for Minecraft 1.21.1's ClientLevel: the client's copy of a level; its entities are the ones drawn.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    public void onChunkLoaded(ChunkPos pos) {}
}

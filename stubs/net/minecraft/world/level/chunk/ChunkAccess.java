// Stand-in for Minecraft 1.21.1's ChunkAccess: a chunk column (here only its position and level).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;

/**
 * Concrete here and built from just a position and level; Minecraft's ChunkAccess is abstract.
 */
public class ChunkAccess {
    private final ChunkPos pos;
    private final LevelAccessor level;

    public ChunkAccess(ChunkPos pos, LevelAccessor level) { this.pos = pos; this.level = level; }

    public ChunkPos getPos() { return pos; }

    /** NeoForge's accessor for the level the chunk belongs to. */
    public LevelAccessor getWorldForge() { return level; }
}

// Stand-in for Minecraft 1.21.1's LevelReader: a readable world (blocks, light, collisions).
package net.minecraft.world.level;

public interface LevelReader extends BlockAndTintGetter, CollisionGetter {
}

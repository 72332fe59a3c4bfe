// Stand-in for Minecraft 1.21.1's LevelAccessor: a readable world that also has a random source.
package net.minecraft.world.level;

import net.minecraft.util.RandomSource;

public interface LevelAccessor extends LevelReader {
    RandomSource getRandom();
}

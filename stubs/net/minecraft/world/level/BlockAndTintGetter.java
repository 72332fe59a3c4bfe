// Stand-in for Minecraft 1.21.1's BlockAndTintGetter: a block view that also answers light (renderers use it).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    int getBrightness(LightLayer layer, BlockPos pos);
}

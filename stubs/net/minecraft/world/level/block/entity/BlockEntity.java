// Stand-in for Minecraft 1.21.1's BlockEntity: extra data attached to a block (none are kept here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;

    /**
     * No BlockEntityType argument here, unlike vanilla's constructor.
     */
    protected BlockEntity(BlockPos pos, BlockState state) { this.worldPosition = pos; this.blockState = state; }

    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
}

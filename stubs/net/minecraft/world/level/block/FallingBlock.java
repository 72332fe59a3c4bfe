// Stand-in for Minecraft 1.21.1's FallingBlock: sand and gravel (the falling itself is not simulated).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class FallingBlock extends Block implements Fallable {
    public FallingBlock(Properties properties) { super(properties); }

    /** Whether a falling block would drop through this state. */
    public static boolean isFree(BlockState state) {
        // Fire is not checked here, though vanilla counts it as free.
        return state.isAir() || state.liquid() || state.canBeReplaced();
    }
}

// Stand-in for Minecraft 1.21.1's LiquidBlock: the block form of a fluid (water, lava).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    protected final Fluid fluid;

    public LiquidBlock(Fluid fluid, Properties properties) {
        super(properties.noCollission().replaceable().noLootTable());
        this.fluid = fluid;
    }

    /**
     * Ignores the given state, unlike Minecraft, where the state's level property picks the fluid
     * state.
     */
    @Override
    public FluidState getFluidState(BlockState state) { return fluid.defaultFluidState(); }

    @Override
    public RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
}

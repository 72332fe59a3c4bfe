// Stand-in for Minecraft 1.21.1's FluidState: the fluid in a block position (always a source here).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    /**
     * Every non-empty state is a source of amount 8 here; Minecraft also has flowing states with
     * smaller amounts.
     */
    public boolean isSource() { return !isEmpty(); }
    public int getAmount() { return isEmpty() ? 0 : 8; }
    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }
    public boolean is(Fluid other) { return fluid == other; }

    /** The block this fluid forms when it stands alone. */
    public BlockState createLegacyBlock() {
        return (fluid == Fluids.WATER ? Blocks.WATER : fluid == Fluids.LAVA ? Blocks.LAVA : Blocks.AIR).defaultBlockState();
    }

    @Override public String toString() { return "FluidState{" + fluid + "}"; }
}

// Stand-in for Minecraft 1.21.1's StemBlock: a pumpkin or melon stem on farmland (fruit growth is not simulated).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class StemBlock extends BushBlock {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 7);

    /**
     * Takes only properties here; vanilla also names the fruit, attached stem and seed item.
     */
    public StemBlock(Properties properties) {
        super(properties);
        addProperty(AGE, 0);
    }

    @Override
    protected boolean mayPlaceOn(BlockState ground, BlockGetter level, BlockPos pos) { return ground.is(Blocks.FARMLAND); }
}

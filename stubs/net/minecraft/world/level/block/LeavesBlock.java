// Stand-in for Minecraft 1.21.1's LeavesBlock: leaves with distance and persistent flags; drop their sapling one time in 20.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LeavesBlock extends Block {
    public static final IntegerProperty DISTANCE = IntegerProperty.create("distance", 1, 7);
    public static final BooleanProperty PERSISTENT = BooleanProperty.create("persistent");
    private final String sapling;

    /** Stand-in: sapling is the minecraft item id dropped now and then, or null for none. */
    public LeavesBlock(Properties properties, String sapling) {
        super(properties);
        this.sapling = sapling;
        // No waterlogged property here; vanilla leaves also carry one.
        addProperty(DISTANCE, 7);
        addProperty(PERSISTENT, false);
    }

    @Override
    public boolean isFaceSturdy(BlockState state, BlockGetter level, BlockPos pos, Direction face) { return false; }

    @Override
    protected List<ItemStack> lootDrops(BlockState state, RandomSource random) {
        // Every sapling drops one time in 20 here, with no fortune bonus, sticks or apples;
        // vanilla jungle leaves use one in 40.
        if (sapling == null || random.nextInt(20) != 0) return List.of();
        return List.of(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(sapling))));
    }
}

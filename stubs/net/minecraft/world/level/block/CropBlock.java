// Stand-in for Minecraft 1.21.1's CropBlock: a farmland plant with an age 0..7; ripe crops drop their produce.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends BushBlock {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 7);
    private final String produce, seed;

    /** Stand-in: the produce and seed item ids (minecraft namespace) its loot gives. */
    public CropBlock(Properties properties, String produce, String seed) {
        super(properties);
        this.produce = produce;
        this.seed = seed;
        addProperty(AGE, 0);
    }

    public IntegerProperty getAgeProperty() { return AGE; }
    public int getMaxAge() { return 7; }
    public int getAge(BlockState state) { return state.getValue(getAgeProperty()); }
    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(getAgeProperty(), age); }
    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }

    @Override
    protected boolean mayPlaceOn(BlockState ground, BlockGetter level, BlockPos pos) { return ground.is(Blocks.FARMLAND); }

    @Override
    protected List<ItemStack> lootDrops(BlockState state, RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        boolean ripe = isMaxAge(state);
        // Drops are rolled in code here, not from vanilla loot tables: ripe wheat gives 1 wheat
        // and 1 to 3 seeds, ripe carrots or potatoes 1 to 4, unripe crops 1 seed.
        if (ripe) out.add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(produce)), produce.equals(seed) ? 1 + random.nextInt(4) : 1));
        if (!produce.equals(seed)) out.add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(seed)), ripe ? 1 + random.nextInt(3) : 1));
        else if (!ripe) out.add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(seed))));
        return out;
    }
}

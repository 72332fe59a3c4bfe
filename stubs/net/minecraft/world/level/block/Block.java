// Stand-in for Minecraft 1.21.1's Block: a block type with hardness, shape, sounds, simple drops and state properties.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_IMMEDIATE = 8,
            UPDATE_KNOWN_SHAPE = 16, UPDATE_SUPPRESS_DROPS = 32, UPDATE_ALL = 3;
    private static final List<BlockState> BY_ID = new ArrayList<>();
    protected final Properties properties;
    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();

    public Block(Properties properties) { this.properties = properties; }

    /** Stand-in for the state definition: declares a property with its default value. */
    protected <T extends Comparable<T>> void addProperty(Property<T> property, T value) { defaults.put(property, value); }

    public BlockState defaultBlockState() { return stateFor(defaults); }

    /** The one state with exactly these property values (states are interned, so == compares them). */
    public BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> {
            BlockState s = new BlockState(this, v, BY_ID.size());
            BY_ID.add(s);
            return s;
        });
    }

    /**
     * Ids follow the order in which states are first created through stateFor, not the game's
     * registry order, so air's default state need not get 0.
     */
    public static int getId(BlockState state) { return state == null ? 0 : state.getId(); }

    public static BlockState stateById(int id) {
        return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : Blocks.AIR.defaultBlockState();
    }

    public static Block byItem(Item item) { return item instanceof BlockItem bi ? bi.getBlock() : Blocks.AIR; }

    @Override
    public Item asItem() { return Item.BY_BLOCK.getOrDefault(this, Items.AIR); }

    // ---- behaviour read through BlockState ----
    public boolean isAir() { return properties.isAir; }
    public float destroyTime() { return properties.destroyTime; }
    public SoundType getSoundType(BlockState state) { return properties.soundType; }
    public MapColor mapColor() { return properties.mapColor; }
    public boolean replaceable() { return properties.replaceable; }
    public boolean canOcclude() { return properties.canOcclude && properties.hasCollision; }
    public int lightEmission(BlockState state) { return properties.light.applyAsInt(state); }
    public FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    public RenderShape getRenderShape(BlockState state) { return isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL; }
    /**
     * Every collidable block gets a full cube here, whereas the game uses each block's own shape.
     */
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.hasCollision ? Shapes.block() : Shapes.empty();
    }
    public boolean isFaceSturdy(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        return state.isCollisionShapeFullBlock(level, pos);
    }
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    /** The state to place for the context, or null if none fits. */
    public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext ctx) { return defaultBlockState(); }

    /** Stand-in for the loot table: the configured item (or this block's own) in the configured count. */
    protected List<ItemStack> lootDrops(BlockState state, RandomSource random) {
        if (properties.noLoot) return List.of();
        Item item = properties.drops == null ? asItem() : BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(properties.drops));
        int count = properties.dropMin + random.nextInt(properties.dropMax - properties.dropMin + 1);
        return item == Items.AIR ? List.of() : List.of(new ItemStack(item, count));
    }

    /** NeoForge's experience for breaking this block. */
    public int getExpDrop(BlockState state, LevelAccessor level, BlockPos pos, BlockEntity be, Entity breaker, ItemStack tool) {
        int min = properties.xpMin, max = properties.xpMax;
        return max <= 0 ? 0 : min + level.getRandom().nextInt(max - min + 1);
    }

    /**
     * The tool, position, block entity and breaker are ignored here, so enchantments such as Silk
     * Touch or Fortune change nothing, unlike with the game's loot tables.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be, Entity entity, ItemStack tool) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : state.getBlock().lootDrops(state, level.getRandom())) if (!s.isEmpty()) out.add(s);
        return out;
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity be, Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel sl) {
            for (ItemStack s : getDrops(state, sl, pos, be, entity, tool)) popResource(level, pos, s);
            state.spawnAfterBreak(sl, pos, tool, true);
        }
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty() || !level.getGameRules().getBoolean(GameRules.RULE_DOBLOCKDROPS)) return;
        RandomSource r = level.getRandom();
        // Each axis spans the middle half of the block; the game also lowers y by half the item
        // entity's height.
        ItemEntity item = new ItemEntity(level, pos.getX() + 0.25 + r.nextDouble() * 0.5, pos.getY() + 0.25 + r.nextDouble() * 0.5,
                pos.getZ() + 0.25 + r.nextDouble() * 0.5, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    /** Stand-in for BlockBehaviour.Properties, with the loot and experience settings kept here. */
    public static class Properties {
        float destroyTime;
        boolean hasCollision = true, canOcclude = true, replaceable, isAir, noLoot;
        SoundType soundType = SoundType.STONE;
        MapColor mapColor = MapColor.NONE;
        ToIntFunction<BlockState> light = s -> 0;
        String drops;
        int dropMin = 1, dropMax = 1, xpMin, xpMax;

        public static Properties of() { return new Properties(); }
        /**
         * Sets only the destroy time, whereas the game's strength also sets explosion resistance
         * to the same value.
         */
        public Properties strength(float destroyTime) { this.destroyTime = destroyTime; return this; }
        public Properties instabreak() { return strength(0.0F); }
        public Properties noCollission() { hasCollision = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties noLootTable() { noLoot = true; return this; }
        public Properties sound(SoundType s) { soundType = s; return this; }
        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { light = f; return this; }
        /** Stand-in only: drop min..max of the item minecraft:&lt;id&gt; instead of the block itself. */
        public Properties drops(String id, int min, int max) { drops = id; dropMin = min; dropMax = max; return this; }
        /** Stand-in only: experience dropped on break (NeoForge getExpDrop). */
        public Properties xp(int min, int max) { xpMin = min; xpMax = max; return this; }
    }
}

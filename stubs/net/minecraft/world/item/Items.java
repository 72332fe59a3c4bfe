// Stand-in for Minecraft 1.21.1's Items: the vanilla items the mod and its jobs use, a block item per stand-in block, item tags and furnace fuel times.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /** Vanilla furnace burn times in ticks (NeoForge keeps these in a data map). */
    static final Map<Item, Integer> FUEL_TIMES = new HashMap<>();
    public static final Item AIR = block(Blocks.AIR);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item GRANITE = block(Blocks.GRANITE);
    public static final Item DIORITE = block(Blocks.DIORITE);
    public static final Item ANDESITE = block(Blocks.ANDESITE);
    public static final Item TUFF = block(Blocks.TUFF);
    public static final Item DEEPSLATE = block(Blocks.DEEPSLATE);
    public static final Item COBBLED_DEEPSLATE = block(Blocks.COBBLED_DEEPSLATE);
    public static final Item STONE_BRICKS = block(Blocks.STONE_BRICKS);
    public static final Item SANDSTONE = block(Blocks.SANDSTONE);
    public static final Item NETHERRACK = block(Blocks.NETHERRACK);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item BEDROCK = block(Blocks.BEDROCK);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item COARSE_DIRT = block(Blocks.COARSE_DIRT);
    public static final Item ROOTED_DIRT = block(Blocks.ROOTED_DIRT);
    public static final Item DIRT_PATH = block(Blocks.DIRT_PATH);
    public static final Item FARMLAND = block(Blocks.FARMLAND);
    public static final Item SAND = block(Blocks.SAND);
    public static final Item RED_SAND = block(Blocks.RED_SAND);
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item CLAY = block(Blocks.CLAY);
    public static final Item SNOW = block(Blocks.SNOW);
    public static final Item SNOW_BLOCK = block(Blocks.SNOW_BLOCK);
    public static final Item TORCH = wallBlock(Blocks.TORCH, Blocks.WALL_TORCH);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item TNT = block(Blocks.TNT);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item OAK_SLAB = block(Blocks.OAK_SLAB);
    public static final Item STONE_SLAB = block(Blocks.STONE_SLAB);
    public static final Item COBBLESTONE_SLAB = block(Blocks.COBBLESTONE_SLAB);
    public static final Item STONE_BRICK_SLAB = block(Blocks.STONE_BRICK_SLAB);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item SPRUCE_LOG = block(Blocks.SPRUCE_LOG);
    public static final Item BIRCH_LOG = block(Blocks.BIRCH_LOG);
    public static final Item JUNGLE_LOG = block(Blocks.JUNGLE_LOG);
    public static final Item MANGROVE_LOG = block(Blocks.MANGROVE_LOG);
    public static final Item OAK_LEAVES = block(Blocks.OAK_LEAVES);
    public static final Item SPRUCE_LEAVES = block(Blocks.SPRUCE_LEAVES);
    public static final Item BIRCH_LEAVES = block(Blocks.BIRCH_LEAVES);
    public static final Item JUNGLE_LEAVES = block(Blocks.JUNGLE_LEAVES);
    public static final Item MANGROVE_LEAVES = block(Blocks.MANGROVE_LEAVES);
    public static final Item AZALEA_LEAVES = block(Blocks.AZALEA_LEAVES);
    public static final Item FLOWERING_AZALEA_LEAVES = block(Blocks.FLOWERING_AZALEA_LEAVES);
    public static final Item OAK_SAPLING = block(Blocks.OAK_SAPLING);
    public static final Item SPRUCE_SAPLING = block(Blocks.SPRUCE_SAPLING);
    public static final Item BIRCH_SAPLING = block(Blocks.BIRCH_SAPLING);
    public static final Item JUNGLE_SAPLING = block(Blocks.JUNGLE_SAPLING);
    public static final Item MANGROVE_PROPAGULE = block(Blocks.MANGROVE_PROPAGULE);
    public static final Item AZALEA = block(Blocks.AZALEA);
    public static final Item FLOWERING_AZALEA = block(Blocks.FLOWERING_AZALEA);
    public static final Item SHORT_GRASS = block(Blocks.SHORT_GRASS);
    public static final Item VINE = block(Blocks.VINE);
    public static final Item PUMPKIN = block(Blocks.PUMPKIN);
    public static final Item MELON = block(Blocks.MELON);
    public static final Item COAL_ORE = block(Blocks.COAL_ORE);
    public static final Item IRON_ORE = block(Blocks.IRON_ORE);
    public static final Item COPPER_ORE = block(Blocks.COPPER_ORE);
    public static final Item GOLD_ORE = block(Blocks.GOLD_ORE);
    public static final Item DIAMOND_ORE = block(Blocks.DIAMOND_ORE);
    public static final Item REDSTONE_ORE = block(Blocks.REDSTONE_ORE);
    public static final Item LAPIS_ORE = block(Blocks.LAPIS_ORE);
    public static final Item EMERALD_ORE = block(Blocks.EMERALD_ORE);
    public static final Item DEEPSLATE_IRON_ORE = block(Blocks.DEEPSLATE_IRON_ORE);
    public static final Item DEEPSLATE_DIAMOND_ORE = block(Blocks.DEEPSLATE_DIAMOND_ORE);
    public static final Item COAL_BLOCK = block(Blocks.COAL_BLOCK);
    public static final Item IRON_BLOCK = block(Blocks.IRON_BLOCK);
    public static final Item GOLD_BLOCK = block(Blocks.GOLD_BLOCK);
    public static final Item DIAMOND_BLOCK = block(Blocks.DIAMOND_BLOCK);
    public static final Item EMERALD_BLOCK = block(Blocks.EMERALD_BLOCK);
    public static final Item WHEAT_SEEDS = block("wheat_seeds", Blocks.WHEAT);
    /**
     * Carrot and potato are plain block items here with no food, while the game's can be eaten.
     */
    public static final Item CARROT = block("carrot", Blocks.CARROTS);
    public static final Item POTATO = block("potato", Blocks.POTATOES);
    public static final Item COCOA_BEANS = block("cocoa_beans", Blocks.COCOA);
    public static final Item PUMPKIN_SEEDS = block("pumpkin_seeds", Blocks.PUMPKIN_STEM);
    public static final Item MELON_SEEDS = block("melon_seeds", Blocks.MELON_STEM);
    public static final Item COAL = item("coal", new Item.Properties());
    public static final Item CHARCOAL = item("charcoal", new Item.Properties());
    public static final Item DIAMOND = item("diamond", new Item.Properties());
    public static final Item EMERALD = item("emerald", new Item.Properties());
    public static final Item LAPIS_LAZULI = item("lapis_lazuli", new Item.Properties());
    public static final Item REDSTONE = item("redstone", new Item.Properties());
    public static final Item RAW_IRON = item("raw_iron", new Item.Properties());
    public static final Item RAW_GOLD = item("raw_gold", new Item.Properties());
    public static final Item RAW_COPPER = item("raw_copper", new Item.Properties());
    public static final Item IRON_INGOT = item("iron_ingot", new Item.Properties());
    public static final Item GOLD_INGOT = item("gold_ingot", new Item.Properties());
    public static final Item COPPER_INGOT = item("copper_ingot", new Item.Properties());
    public static final Item CLAY_BALL = item("clay_ball", new Item.Properties());
    public static final Item BRICK = item("brick", new Item.Properties());
    public static final Item FLINT = item("flint", new Item.Properties());
    /**
     * A plain item here, so using it throws nothing, unlike the game's snowball.
     */
    public static final Item SNOWBALL = item("snowball", new Item.Properties().stacksTo(16));
    public static final Item STICK = item("stick", new Item.Properties());
    public static final Item WHEAT = item("wheat", new Item.Properties());
    /**
     * Apple and melon slice carry no food here, so use passes instead of starting to eat as in the
     * game.
     */
    public static final Item APPLE = item("apple", new Item.Properties());
    public static final Item MELON_SLICE = item("melon_slice", new Item.Properties());
    /**
     * The buckets are plain items here, so using them only passes; the game's buckets pick up and
     * place fluids.
     */
    public static final Item BUCKET = item("bucket", new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = item("water_bucket", new Item.Properties().craftRemainder(BUCKET).stacksTo(1));
    public static final Item LAVA_BUCKET = item("lava_bucket", new Item.Properties().craftRemainder(BUCKET).stacksTo(1));
    /**
     * A plain item with durability here, with no mining speed or tool tier as the game's pickaxe
     * has.
     */
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", new Item.Properties().durability(1561));
    public static final Item FILLED_MAP = Registry.register(BuiltInRegistries.ITEM, "filled_map", new MapItem(new Item.Properties()));

    static {
        tag(ItemTags.LOGS, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, MANGROVE_LOG);
        tag(ItemTags.PLANKS, OAK_PLANKS);
        tag(ItemTags.LEAVES, OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES, MANGROVE_LEAVES, AZALEA_LEAVES, FLOWERING_AZALEA_LEAVES);
        tag(ItemTags.SAPLINGS, OAK_SAPLING, SPRUCE_SAPLING, BIRCH_SAPLING, JUNGLE_SAPLING, MANGROVE_PROPAGULE, AZALEA, FLOWERING_AZALEA);
        tag(ItemTags.COALS, COAL, CHARCOAL);
        fuel(1600, COAL, CHARCOAL);
        fuel(16000, COAL_BLOCK);
        fuel(20000, LAVA_BUCKET);
        fuel(300, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, MANGROVE_LOG, OAK_PLANKS);
        fuel(150, OAK_SLAB);
        fuel(100, STICK, OAK_SAPLING, SPRUCE_SAPLING, BIRCH_SAPLING, JUNGLE_SAPLING, MANGROVE_PROPAGULE, AZALEA, FLOWERING_AZALEA);
    }

    private Items() {}

    private static Item item(String name, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), new Item(properties));
    }

    /** A block item named after its block. */
    private static Item block(Block block) { return block(BuiltInRegistries.BLOCK.getKey(block).getPath(), block); }

    private static Item block(String name, Block block) {
        Item item = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), new BlockItem(block, new Item.Properties()));
        Item.BY_BLOCK.put(block, item);
        return item;
    }

    /** A block item that hangs its wall form on side faces; both forms drop it. */
    private static Item wallBlock(Block block, Block wall) {
        Item item = Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block),
                new StandingAndWallBlockItem(block, wall, new Item.Properties(), net.minecraft.core.Direction.DOWN));
        Item.BY_BLOCK.put(block, item);
        Item.BY_BLOCK.put(wall, item);
        return item;
    }

    private static void tag(TagKey<Item> tag, Item... items) {
        for (Item i : items) BuiltInRegistries.ITEM.addToTag(tag, i);
    }

    private static void fuel(int ticks, Item... items) {
        for (Item i : items) FUEL_TIMES.put(i, ticks);
    }
}

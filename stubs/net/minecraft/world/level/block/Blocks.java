// Stand-in for Minecraft 1.21.1's Blocks: the vanilla blocks the mod and its tests name, registered and tagged.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    /**
     * A plain Block here; vanilla air is an AirBlock.
     */
    public static final Block AIR = reg("air", new Block(p(0, SoundType.STONE, MapColor.NONE).air().noCollission().replaceable().noLootTable()));
    public static final Block STONE = reg("stone", new Block(p(1.5F, SoundType.STONE, MapColor.STONE).drops("cobblestone", 1, 1)));
    public static final Block COBBLESTONE = reg("cobblestone", stone(2.0F));
    public static final Block GRANITE = reg("granite", stone(1.5F));
    public static final Block DIORITE = reg("diorite", stone(1.5F));
    public static final Block ANDESITE = reg("andesite", stone(1.5F));
    public static final Block TUFF = reg("tuff", stone(1.5F));
    public static final Block DEEPSLATE = reg("deepslate", new Block(p(3.0F, SoundType.STONE, MapColor.STONE).drops("cobbled_deepslate", 1, 1)));
    public static final Block COBBLED_DEEPSLATE = reg("cobbled_deepslate", stone(3.5F));
    public static final Block STONE_BRICKS = reg("stone_bricks", stone(1.5F));
    public static final Block SANDSTONE = reg("sandstone", new Block(p(0.8F, SoundType.STONE, MapColor.SAND)));
    public static final Block NETHERRACK = reg("netherrack", new Block(p(0.4F, SoundType.STONE, MapColor.FIRE)));
    public static final Block OBSIDIAN = reg("obsidian", new Block(p(50.0F, SoundType.STONE, MapColor.COLOR_BLACK)));
    public static final Block BEDROCK = reg("bedrock", new Block(p(-1.0F, SoundType.STONE, MapColor.STONE).noLootTable()));
    public static final Block GRASS_BLOCK = reg("grass_block", new Block(p(0.6F, SoundType.GRASS, MapColor.GRASS).drops("dirt", 1, 1)));
    public static final Block DIRT = reg("dirt", new Block(p(0.5F, SoundType.GRAVEL, MapColor.DIRT)));
    public static final Block COARSE_DIRT = reg("coarse_dirt", new Block(p(0.5F, SoundType.GRAVEL, MapColor.DIRT)));
    public static final Block ROOTED_DIRT = reg("rooted_dirt", new Block(p(0.5F, SoundType.GRAVEL, MapColor.DIRT)));
    /**
     * Both are full-height plain Blocks here; vanilla makes dirt path a DirtPathBlock and farmland
     * a FarmBlock with moisture, both shorter than a full block.
     */
    public static final Block DIRT_PATH = reg("dirt_path", new Block(p(0.65F, SoundType.GRASS, MapColor.DIRT).drops("dirt", 1, 1)));
    public static final Block FARMLAND = reg("farmland", new Block(p(0.6F, SoundType.GRAVEL, MapColor.DIRT).drops("dirt", 1, 1)));
    /**
     * Sand, red sand and gravel are plain FallingBlock here; vanilla makes them
     * ColoredFallingBlock, each with a dust colour.
     */
    public static final Block SAND = reg("sand", new FallingBlock(p(0.5F, SoundType.SAND, MapColor.SAND)));
    public static final Block RED_SAND = reg("red_sand", new FallingBlock(p(0.5F, SoundType.SAND, MapColor.SAND)));
    public static final Block GRAVEL = reg("gravel", new FallingBlock(p(0.6F, SoundType.GRAVEL, MapColor.STONE)));
    public static final Block CLAY = reg("clay", new Block(p(0.6F, SoundType.GRAVEL, MapColor.CLAY).drops("clay_ball", 4, 4)));
    /**
     * A plain Block with no layers property; vanilla snow is a SnowLayerBlock with 1 to 8 layers.
     */
    public static final Block SNOW = reg("snow", new Block(p(0.1F, SoundType.SAND, MapColor.SNOW).noCollission().replaceable().drops("snowball", 1, 1)));
    public static final Block SNOW_BLOCK = reg("snow_block", new Block(p(0.2F, SoundType.SAND, MapColor.SNOW).drops("snowball", 4, 4)));
    public static final Block WATER = reg("water", new LiquidBlock(Fluids.WATER, p(100.0F, SoundType.STONE, MapColor.WATER)));
    public static final Block LAVA = reg("lava", new LiquidBlock(Fluids.LAVA, p(100.0F, SoundType.STONE, MapColor.FIRE).lightLevel(s -> 15)));
    public static final Block TORCH = reg("torch", new TorchBlock(p(0, SoundType.WOOD, MapColor.NONE)));
    public static final Block WALL_TORCH = reg("wall_torch", new WallTorchBlock(p(0, SoundType.WOOD, MapColor.NONE)));
    public static final Block GLASS = reg("glass", new Block(p(0.3F, SoundType.GLASS, MapColor.NONE).noOcclusion().noLootTable()));
    /**
     * A plain Block here; vanilla TNT is a TntBlock that can be lit.
     */
    public static final Block TNT = reg("tnt", new Block(p(0, SoundType.GRASS, MapColor.FIRE)));
    public static final Block OAK_PLANKS = reg("oak_planks", new Block(p(2.0F, SoundType.WOOD, MapColor.WOOD)));
    public static final Block OAK_SLAB = reg("oak_slab", new SlabBlock(p(2.0F, SoundType.WOOD, MapColor.WOOD)));
    public static final Block STONE_SLAB = reg("stone_slab", new SlabBlock(p(2.0F, SoundType.STONE, MapColor.STONE)));
    public static final Block COBBLESTONE_SLAB = reg("cobblestone_slab", new SlabBlock(p(2.0F, SoundType.STONE, MapColor.STONE)));
    public static final Block STONE_BRICK_SLAB = reg("stone_brick_slab", new SlabBlock(p(2.0F, SoundType.STONE, MapColor.STONE)));
    public static final Block OAK_LOG = reg("oak_log", log());
    public static final Block SPRUCE_LOG = reg("spruce_log", log());
    public static final Block BIRCH_LOG = reg("birch_log", log());
    public static final Block JUNGLE_LOG = reg("jungle_log", log());
    public static final Block MANGROVE_LOG = reg("mangrove_log", log());
    public static final Block OAK_LEAVES = reg("oak_leaves", leaves("oak_sapling"));
    public static final Block SPRUCE_LEAVES = reg("spruce_leaves", leaves("spruce_sapling"));
    public static final Block BIRCH_LEAVES = reg("birch_leaves", leaves("birch_sapling"));
    public static final Block JUNGLE_LEAVES = reg("jungle_leaves", leaves("jungle_sapling"));
    public static final Block MANGROVE_LEAVES = reg("mangrove_leaves", leaves(null));
    public static final Block AZALEA_LEAVES = reg("azalea_leaves", leaves("azalea"));
    public static final Block FLOWERING_AZALEA_LEAVES = reg("flowering_azalea_leaves", leaves("flowering_azalea"));
    /**
     * Saplings, the propagule and azaleas are bare BushBlocks here that never grow; vanilla uses
     * SaplingBlock, MangrovePropaguleBlock and AzaleaBlock.
     */
    public static final Block OAK_SAPLING = reg("oak_sapling", plant());
    public static final Block SPRUCE_SAPLING = reg("spruce_sapling", plant());
    public static final Block BIRCH_SAPLING = reg("birch_sapling", plant());
    public static final Block JUNGLE_SAPLING = reg("jungle_sapling", plant());
    public static final Block MANGROVE_PROPAGULE = reg("mangrove_propagule", plant());
    public static final Block AZALEA = reg("azalea", plant());
    public static final Block FLOWERING_AZALEA = reg("flowering_azalea", plant());
    public static final Block SHORT_GRASS = reg("short_grass", new BushBlock(p(0, SoundType.GRASS, MapColor.PLANT).replaceable().noLootTable()));
    public static final Block VINE = reg("vine", new Block(p(0.2F, SoundType.GRASS, MapColor.PLANT).noCollission().replaceable().noLootTable()));
    /**
     * No age property here; vanilla cocoa is a CocoaBlock that ages and faces a log.
     */
    public static final Block COCOA = reg("cocoa", new Block(p(0.2F, SoundType.WOOD, MapColor.PLANT).noCollission().drops("cocoa_beans", 1, 1)));
    public static final Block WHEAT = reg("wheat", new CropBlock(p(0, SoundType.CROP, MapColor.PLANT), "wheat", "wheat_seeds"));
    public static final Block CARROTS = reg("carrots", new CropBlock(p(0, SoundType.CROP, MapColor.PLANT), "carrot", "carrot"));
    public static final Block POTATOES = reg("potatoes", new CropBlock(p(0, SoundType.CROP, MapColor.PLANT), "potato", "potato"));
    public static final Block PUMPKIN_STEM = reg("pumpkin_stem", new StemBlock(p(0, SoundType.CROP, MapColor.PLANT).drops("pumpkin_seeds", 1, 1)));
    public static final Block MELON_STEM = reg("melon_stem", new StemBlock(p(0, SoundType.CROP, MapColor.PLANT).drops("melon_seeds", 1, 1)));
    public static final Block PUMPKIN = reg("pumpkin", new Block(p(1.0F, SoundType.WOOD, MapColor.FIRE)));
    public static final Block MELON = reg("melon", new Block(p(1.0F, SoundType.WOOD, MapColor.PLANT).drops("melon_slice", 3, 7)));
    /**
     * Ores are plain Blocks here, with experience set through properties; vanilla uses
     * DropExperienceBlock, and RedStoneOreBlock for redstone ore.
     */
    public static final Block COAL_ORE = reg("coal_ore", ore(3.0F, "coal", 1, 1, 0, 2));
    public static final Block IRON_ORE = reg("iron_ore", ore(3.0F, "raw_iron", 1, 1, 0, 0));
    public static final Block COPPER_ORE = reg("copper_ore", ore(3.0F, "raw_copper", 2, 5, 0, 0));
    public static final Block GOLD_ORE = reg("gold_ore", ore(3.0F, "raw_gold", 1, 1, 0, 0));
    public static final Block DIAMOND_ORE = reg("diamond_ore", ore(3.0F, "diamond", 1, 1, 3, 7));
    public static final Block REDSTONE_ORE = reg("redstone_ore", ore(3.0F, "redstone", 4, 5, 1, 5));
    public static final Block LAPIS_ORE = reg("lapis_ore", ore(3.0F, "lapis_lazuli", 4, 9, 2, 5));
    public static final Block EMERALD_ORE = reg("emerald_ore", ore(3.0F, "emerald", 1, 1, 3, 7));
    public static final Block DEEPSLATE_IRON_ORE = reg("deepslate_iron_ore", ore(4.5F, "raw_iron", 1, 1, 0, 0));
    public static final Block DEEPSLATE_DIAMOND_ORE = reg("deepslate_diamond_ore", ore(4.5F, "diamond", 1, 1, 3, 7));
    public static final Block COAL_BLOCK = reg("coal_block", new Block(p(5.0F, SoundType.STONE, MapColor.COLOR_BLACK)));
    public static final Block IRON_BLOCK = reg("iron_block", new Block(p(5.0F, SoundType.METAL, MapColor.METAL)));
    public static final Block GOLD_BLOCK = reg("gold_block", new Block(p(3.0F, SoundType.METAL, MapColor.GOLD)));
    public static final Block DIAMOND_BLOCK = reg("diamond_block", new Block(p(5.0F, SoundType.METAL, MapColor.DIAMOND)));
    /**
     * Map colour PLANT here; vanilla gives the emerald block its own EMERALD colour.
     */
    public static final Block EMERALD_BLOCK = reg("emerald_block", new Block(p(5.0F, SoundType.METAL, MapColor.PLANT)));

    static {
        // Tags are filled in code here with only these blocks; vanilla loads them from data packs,
        // and its dirt, sand and snow tags hold more blocks.
        tag(BlockTags.LOGS, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, MANGROVE_LOG);
        tag(BlockTags.LEAVES, OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES, MANGROVE_LEAVES, AZALEA_LEAVES, FLOWERING_AZALEA_LEAVES);
        tag(BlockTags.DIRT, DIRT, GRASS_BLOCK, COARSE_DIRT, ROOTED_DIRT);
        tag(BlockTags.SAND, SAND, RED_SAND);
        tag(BlockTags.SNOW, SNOW, SNOW_BLOCK);
        tag(BlockTags.BEACON_BASE_BLOCKS, IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK);
        tag(common("ores"), COAL_ORE, IRON_ORE, COPPER_ORE, GOLD_ORE, DIAMOND_ORE, REDSTONE_ORE, LAPIS_ORE, EMERALD_ORE,
                DEEPSLATE_IRON_ORE, DEEPSLATE_DIAMOND_ORE);
        tag(common("storage_blocks"), COAL_BLOCK, IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK);
    }

    private Blocks() {}

    private static Properties p(float hardness, SoundType sound, MapColor color) {
        return Properties.of().strength(hardness).sound(sound).mapColor(color);
    }

    private static Block stone(float hardness) { return new Block(p(hardness, SoundType.STONE, MapColor.STONE)); }
    private static Block log() { return new RotatedPillarBlock(p(2.0F, SoundType.WOOD, MapColor.WOOD)); }
    private static Block leaves(String sapling) { return new LeavesBlock(p(0.2F, SoundType.GRASS, MapColor.PLANT).noOcclusion(), sapling); }
    private static Block plant() { return new BushBlock(p(0, SoundType.GRASS, MapColor.PLANT)); }

    private static Block ore(float hardness, String drop, int min, int max, int xpMin, int xpMax) {
        return new Block(p(hardness, SoundType.STONE, MapColor.STONE).drops(drop, min, max).xp(xpMin, xpMax));
    }

    private static Block reg(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }

    private static TagKey<Block> common(String path) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", path));
    }

    private static void tag(TagKey<Block> tag, Block... blocks) {
        for (Block b : blocks) BuiltInRegistries.BLOCK.addToTag(tag, b);
    }
}

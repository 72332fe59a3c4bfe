/*
 * Builds two NeoForge config specs in one static initializer and exposes each setting as a handle
 * that callers read with get(). The first builder fills the common spec with drill, movement,
 * fuel, torch and world-generation spawn sections; a second builder fills the client spec with
 * lights and camera. Each push opens a section that the matching pop closes, and the order of the
 * define calls, not the order of the field declarations, sets the order of keys in a section. The
 * light helpers keep the quality preset and its four switches in step: a named preset writes its
 * values onto the switches, and under CUSTOM the switches are read back to find a preset they
 * match.
 */
package com.garvafen.drillvehicle;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The mod's config: a common spec for gameplay settings and a client spec for lights and camera.
 */
public final class DrillVehicleConfig {
    // Drill.

    /** Hardness the drill chews through per tick. Stone is 1.5, deepslate 3, obsidian 50. */
    public static final ModConfigSpec.DoubleValue DIG_SPEED;
    /** Blocks harder than this are left alone. Unbreakable blocks like bedrock are always skipped. */
    public static final ModConfigSpec.DoubleValue MAX_HARDNESS;
    /**
     * Handle for the dropItems key, default true; per its config text, mined blocks go into the
     * vehicle storage and only spill onto the ground once it is full.
     */
    public static final ModConfigSpec.BooleanValue DROP_ITEMS;
    // Movement.

    public static final ModConfigSpec.DoubleValue MAX_SPEED;
    // Fuel.

    public static final ModConfigSpec.DoubleValue FUEL_MULTIPLIER;
    /**
     * Bound to the key tankSize, not fuelCapacity, with a range of 1,000 to 10,000,000 ticks. The
     * default of 80,000 is two lava buckets at the default multiplier: 20,000 ticks times 2.0
     * gives 40,000 each.
     */
    public static final ModConfigSpec.IntValue FUEL_CAPACITY;
    /** Whether anything modded that burns in a furnace also burns here, at the length it burns there. */
    public static final ModConfigSpec.BooleanValue FURNACE_FUELS;
    /**
     * Furnace fuels which burn for less than this are not taken. This is what makes coal usable when
     * wood and sticks are not.
     */
    public static final ModConfigSpec.IntValue MIN_BURN_TIME;
    /**
     * Extra fuels for the drill, or new burn times for existing ones, given as {@code "item=ticks"}
     * or {@code "#tag=ticks"}. An entry without {@code =ticks} burns as long as coal, and 0 stops the
     * item being taken at all. These entries win over {@link #MIN_BURN_TIME} and {@link #FURNACE_FUELS}.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CUSTOM_FUELS;
    /** Fuel the smelting module burns per item, in ticks of driving. 0 makes smelting free. */
    public static final ModConfigSpec.IntValue SMELT_FUEL_COST;
    // Torch module.

    /** Item ids the torch module may take from the machine's storage and place. */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TORCH_ITEMS;
    /**
     * Block light level just behind the machine below which the torch module places a light.
     */
    public static final ModConfigSpec.IntValue TORCH_LIGHT;
    // Cityworld.

    /**
     * Whether machines turn up parked at Cityworld Reforged's construction sites, empty and out of
     * fuel, on newly generated land.
     */
    public static final ModConfigSpec.BooleanValue CITYWORLD_MACHINES;
    /**
     * Percent chance for each unfinished-building piece, from 0 to 100; 0 stops construction-site
     * machines as surely as the on/off switch does. The town, mine, farm and lumber chances below
     * use the same 0 to 100 range.
     */
    public static final ModConfigSpec.IntValue CITYWORLD_CHANCE;
    public static final ModConfigSpec.BooleanValue CITYWORLD_TOWNS;
    public static final ModConfigSpec.IntValue CITYWORLD_TOWN_CHANCE;
    public static final ModConfigSpec.BooleanValue CITYWORLD_MINES;
    public static final ModConfigSpec.IntValue CITYWORLD_MINE_CHANCE;
    /**
     * Minimum distance in blocks between construction-site machines, from 8 to 512. Its define
     * call sits right after the chance, so in the file it comes before the town keys even though
     * it is declared after the mine fields.
     */
    public static final ModConfigSpec.IntValue CITYWORLD_SPACING;
    public static final ModConfigSpec.IntValue CITYWORLD_TOWN_SPACING;
    public static final ModConfigSpec.IntValue CITYWORLD_MINE_SPACING;
    // Farms: tractors in the farmyard or at the curb of a farm road.
    public static final ModConfigSpec.BooleanValue CITYWORLD_FARMS;
    /**
     * Percent chance for each farm plot, barn, farmhouse or yard, from 0 to 100, default 4.
     */
    public static final ModConfigSpec.IntValue CITYWORLD_FARM_CHANCE;
    /**
     * Minimum distance in blocks between tractors, from 8 to 512, default 64.
     */
    public static final ModConfigSpec.IntValue CITYWORLD_FARM_SPACING;
    // Lumber yards: feller bunchers among the log piles or at the curb beside them.
    public static final ModConfigSpec.BooleanValue CITYWORLD_LUMBER;
    /**
     * Percent chance for each lumber yard, from 0 to 100, default 15.
     */
    public static final ModConfigSpec.IntValue CITYWORLD_LUMBER_CHANCE;
    /**
     * Minimum distance in blocks between feller bunchers, from 8 to 512, default 64.
     */
    public static final ModConfigSpec.IntValue CITYWORLD_LUMBER_SPACING;
    /**
     * Built from the first builder once every gameplay key is defined. The builder variable is
     * replaced straight after, so no client key can end up in this spec.
     */
    public static final ModConfigSpec COMMON_SPEC;

    public static final ModConfigSpec CLIENT_SPEC;
    public static final ModConfigSpec.BooleanValue LIGHTS_ENABLED;
    /**
     * Defaults to CUSTOM, so the four switches below keep their hand-set values until a named
     * preset is chosen.
     */
    public static final ModConfigSpec.EnumValue<LightQuality> LIGHT_QUALITY;

    /**
     * Together with the three lines below, these are the switches that a named quality overwrites
     * in applyLightQuality.
     */
    public static final ModConfigSpec.BooleanValue SHADOWS;
    public static final ModConfigSpec.BooleanValue ENTITY_SHADOWS;
    public static final ModConfigSpec.BooleanValue BEAMS;
    public static final ModConfigSpec.IntValue BEAM_QUALITY;
    /**
     * From 1 to 16. The default of 5 covers a single vehicle using all of its lights.
     */
    public static final ModConfigSpec.IntValue MAX_LIGHTS;
    /**
     * Multiplier from 0.0 to 3.0; at 0.0 the lights give no brightness.
     */
    public static final ModConfigSpec.DoubleValue BRIGHTNESS;
    // Camera.

    public static final ModConfigSpec.DoubleValue CAMERA_DISTANCE;

    static {
        // Left non-final because the same variable is reused for the client spec.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("drill");
        // From 0.1 to 100. Going by its description, at the default of 2.0 a block of obsidian
        // (hardness 50) takes 50 / 2 = 25 ticks.
        DIG_SPEED = builder
                .comment("Block hardness the drill chews through per tick. Stone is 1.5, deepslate 3, obsidian 50.")
                .defineInRange("digSpeed", 2.0, 0.1, 100.0);
        // The default of 60 sits above obsidian's 50, so obsidian is drilled unless this is
        // lowered below it.
        MAX_HARDNESS = builder
                .comment("Blocks harder than this are left alone. Unbreakable blocks like bedrock are always skipped.")
                .defineInRange("maxHardness", 60.0, 0.0, 1000.0);
        DROP_ITEMS = builder
                .comment("Keep the blocks the drill mines. They go into the vehicle storage, and drop on the " +
                        "ground once it is full.")
                .define("dropItems", true);
        builder.pop();

        builder.push("movement");
        // At the default of 2.4 blocks per second, reverse tops out at 2.4 × 0.6 = 1.44.
        MAX_SPEED = builder
                .comment("Top forward speed in blocks per second. Reverse is 60% of this.")
                .defineInRange("maxSpeed", 2.4, 0.5, 10.0);
        builder.pop();

        builder.push("fuel");
        // The worked figures use 20 ticks a second: coal gives 1,600 × 2.0 = 3,200 ticks, which is
        // 160 s, and lava gives 20,000 × 2.0 = 40,000 ticks, which is 2,000 s.
        FUEL_MULTIPLIER = builder
                .comment("How long fuel lasts compared to a furnace. A furnace burns coal for 80 seconds",
                        "and a lava bucket for 1000 seconds. At 2.0, coal drives for 160 seconds and lava for about 33 minutes.",
                        "Driving and drilling each burn fuel, so drilling while driving uses it twice as fast.")
                .defineInRange("fuelMultiplier", 2.0, 0.1, 100.0);
        FUEL_CAPACITY = builder
                .comment("Size of the fuel tank in ticks of driving. The default holds two lava buckets.")
                .defineInRange("tankSize", 80_000, 1_000, 10_000_000);
        FURNACE_FUELS = builder
                .comment("Anything that burns in a furnace can fuel the drill, modded fuels included, and lasts as long as it",
                        "would in a furnace (times fuelMultiplier). Set to false to only take coal, charcoal, coal blocks, lava buckets",
                        "and whatever is in customFuels.")
                .define("furnaceFuels", true);
        // DrillFuels.burnTime compares with >=, so a fuel burning exactly 1,600 ticks is taken. It
        // skips this check for coal, charcoal, coal blocks and lava buckets, and custom entries
        // are looked up before it.
        MIN_BURN_TIME = builder
                .comment("Furnace fuels that burn for fewer ticks than this are not taken, so planks, sticks and wooden tools",
                        "never get burned by accident. Coal burns for 1600 ticks, a plank for 300. Lower it to allow weaker fuels.",
                        "Coal, lava and anything in customFuels always work.")
                .defineInRange("minimumBurnTime", 1600, 0, 1_000_000);
        // The validator here only checks that each entry is a String; the item=ticks syntax is
        // parsed later, in DrillFuels, which logs and skips bad entries and skips blank ones.
        CUSTOM_FUELS = builder
                .comment("Extra fuels, or new burn times for existing ones, as \"item=ticks\" or \"#tag=ticks\". Coal burns for 1600 ticks.",
                        "An entry without =ticks burns as long as coal. Set something to 0 to stop it being used as fuel.",
                        "Example: customFuels = [\"examplemod:coal_coke=3200\", \"#forge:coal_coke=3200\", \"minecraft:blaze_rod=0\"]")
                .defineListAllowEmpty("customFuels", List.of(), () -> "", entry -> entry instanceof String);
        // From 0 to 10,000 ticks per smelted item, default 1.
        SMELT_FUEL_COST = builder
                .comment("Fuel the Smelting Module uses for each item it smelts, in ticks of driving",
                        "(driving with the drill on uses 2 per tick). 0 makes smelting free.")
                .defineInRange("smeltFuelCost", 1, 0, 10_000);
        builder.pop();

        builder.push("torches");
        // Unlike customFuels, this is declared with defineList rather than defineListAllowEmpty,
        // so the validator here also only checks that each entry is a String.
        TORCH_ITEMS = builder
                .comment("Lights the Torch Module can take from the machine's storage and place.",
                        "Any block item works, modded torches and lanterns included.")
                .defineList(
                        "torchItems",
                        List.of("minecraft:torch", "minecraft:soul_torch", "minecraft:lantern", "minecraft:soul_lantern"),
                        entry -> entry instanceof String);
        // The module acts when the light is below this value, so the lowest allowed value of 1
        // makes it act only at light level 0.
        TORCH_LIGHT = builder
                .comment("The Torch Module places a light when the block light just behind the machine drops below this.",
                        "A torch gives 14 right next to it and one less per block, so 7 puts one about every 7 blocks.",
                        "Hostile mobs only spawn at 0.")
                .defineInRange("lightLevel", 7, 1, 15);
        builder.pop();

        builder.push("cityworld");
        CITYWORLD_MACHINES = builder
                .comment("With Cityworld Reforged installed, machines sometimes turn up parked around its world,",
                        "empty and out of fuel. Only new land gets them. To get more or fewer, change the chance and",
                        "spacing settings below for each kind of place.",
                        "Construction sites: a bulldozer, excavator or drill on the site, or a paver on the street beside it.")
                .define("machinesAtConstructionSites", true);
        CITYWORLD_CHANCE = builder
                .comment("Chance (percent) for each piece of an unfinished building to get a machine.")
                .defineInRange("chance", 25, 0, 100);
        CITYWORLD_SPACING = builder
                .comment("Machines at construction sites are kept at least this many blocks apart, so a big site",
                        "gets one. Bigger means fewer.")
                .defineInRange("spacing", 24, 8, 512);
        CITYWORLD_TOWNS = builder
                .comment("Towns: at the curb outside a house or shop in its neighbourhoods, or in the front yard.",
                        "Mostly pavers and bulldozers. Never inside a building, and never on its farmland.")
                .define("machinesInTowns", true);
        CITYWORLD_TOWN_CHANCE = builder
                .comment("Chance (percent) for each house or shop to get one.")
                .defineInRange("townChance", 3, 0, 100);
        CITYWORLD_TOWN_SPACING = builder
                .comment("Machines in a town are kept at least this many blocks apart. Bigger means fewer.")
                .defineInRange("townSpacing", 80, 8, 512);
        CITYWORLD_MINES = builder
                .comment("Mines: in the quarry yards of its stoneworks and by its mine shaft entrances, out in the",
                        "open. Mostly the drill and excavators.")
                .define("machinesAtMines", true);
        CITYWORLD_MINE_CHANCE = builder
                .comment("Chance (percent) for each quarry yard or mine entrance to get one.")
                .defineInRange("mineChance", 20, 0, 100);
        CITYWORLD_MINE_SPACING = builder
                .comment("Machines at a mine are kept at least this many blocks apart. Bigger means fewer.")
                .defineInRange("mineSpacing", 48, 8, 512);
        CITYWORLD_FARMS = builder
                .comment("Farms: a tractor in the farmyard or at the curb of a farm road, out in the open.")
                .define("tractorsOnFarms", true);
        CITYWORLD_FARM_CHANCE = builder
                .comment("Chance (percent) for each farm plot, barn, farmhouse or yard to get one.")
                .defineInRange("farmChance", 4, 0, 100);
        CITYWORLD_FARM_SPACING = builder
                .comment("Tractors on farms are kept at least this many blocks apart. Bigger means fewer.")
                .defineInRange("farmSpacing", 64, 8, 512);
        CITYWORLD_LUMBER = builder
                .comment("Lumber yards: a feller buncher among the log piles of the woodworks out in the country,",
                        "or at the curb beside one.")
                .define("fellersAtLumberYards", true);
        CITYWORLD_LUMBER_CHANCE = builder
                .comment("Chance (percent) for each lumber yard to get one.")
                .defineInRange("lumberChance", 15, 0, 100);
        CITYWORLD_LUMBER_SPACING = builder
                .comment("Feller bunchers at lumber yards are kept at least this many blocks apart. Bigger means fewer.")
                .defineInRange("lumberSpacing", 64, 8, 512);
        builder.pop();

        COMMON_SPEC = builder.build();

        // A new builder, so the client keys and sections start from nothing rather than under the
        // common ones.
        builder = new ModConfigSpec.Builder();

        builder.push("lights");
        LIGHTS_ENABLED = builder
                .comment("Headlights and reverse lights cast real light on the world.")
                .define("enabled", true);
        LIGHT_QUALITY = builder
                .comment("Headlight quality. Lower it if the headlights cost you fps.",
                        "HIGH: block shadows, mob shadows and light beams. MEDIUM: block shadows and lighter beams.",
                        "LOW: light only, no shadows or beams. These three set the four switches below for you.",
                        "CUSTOM: leaves the switches below alone, so you can set each one yourself.",
                        "In game, the Headlight Quality key (N by default) switches between High, Medium and Low while you drive.")
                .defineEnum("quality", LightQuality.CUSTOM);
        SHADOWS = builder
                .comment("Blocks cast shadows in the light.")
                .define("shadows", true);
        ENTITY_SHADOWS = builder
                .comment("Mobs and players cast shadows in the light.")
                .define("entityShadows", true);
        BEAMS = builder
                .comment("Visible light beams in the air.")
                .define("beams", true);
        // The presets use 24 and 12, which both sit inside the range of 4 to 96.
        BEAM_QUALITY = builder
                .comment("Samples per pixel for the visible beams. Lower is faster.")
                .defineInRange("beamQuality", 24, 4, 96);
        MAX_LIGHTS = builder
                .comment("Most lights drawn at once, nearest first. Each vehicle uses up to 5.")
                .defineInRange("maxLights", 5, 1, 16);
        BRIGHTNESS = builder
                .comment("Light brightness multiplier.")
                .defineInRange("brightness", 1.0, 0.0, 3.0);
        builder.pop();

        builder.push("camera");
        CAMERA_DISTANCE = builder
                .comment("Third person camera distance while driving, in blocks.")
                .defineInRange("thirdPersonDistance", 9.0, 4.0, 24.0);
        builder.pop();

        // Built only after the camera section is popped, so every push in this spec is closed.
        CLIENT_SPEC = builder.build();
    }

    /**
     * The chosen light quality, or for {@link LightQuality#CUSTOM} the named quality the four
     * switches match, if any.
     */
    public static LightQuality currentLightQuality() {
        // For HIGH, MEDIUM or LOW the stored choice is returned even if the switches were later
        // changed by hand.
        final LightQuality chosen = LIGHT_QUALITY.get();
        if (chosen != LightQuality.CUSTOM) {
            return chosen;
        }
        // The switches are tested against HIGH, MEDIUM and LOW, in that order. For example,
        // shadows on, mob shadows off, beams on and 12 samples gives MEDIUM, while shadows and
        // beams both off give LOW whatever the other two say.
        return LightQuality.matching(SHADOWS.get(), ENTITY_SHADOWS.get(), BEAMS.get(), BEAM_QUALITY.get());
    }

    /** Records a chosen quality and sets the four switches it stands for. */
    public static void chooseLightQuality(final LightQuality quality) {
        // Must run before applyLightQuality, which reads the preset back from LIGHT_QUALITY rather
        // than taking it as an argument.
        LIGHT_QUALITY.set(quality);
        // Either way the config is saved exactly once: either inside applyLightQuality or on the
        // line below. Choosing CUSTOM also lands on the line below and leaves the switches
        // untouched.
        if (!applyLightQuality()) {
            // The switches already matched, so save the choice on its own.
            LIGHT_QUALITY.save();
        }
    }

    /**
     * Moves the four switches to what the current quality prefers and saves when any changed.
     * Does nothing for {@link LightQuality#CUSTOM}. Returns whether a switch changed.
     */
    public static boolean applyLightQuality() {
        // The preset comes from the stored value, so calling this on its own re-applies whatever
        // preset is saved.
        final LightQuality quality = LIGHT_QUALITY.get();
        if (quality == LightQuality.CUSTOM) {
            return false;
        }
        boolean changed = false;
        // Each switch is written only when it differs, so changed is true only when at least one
        // value actually moved.
        if (SHADOWS.get() != quality.shadows) {
            SHADOWS.set(quality.shadows);
            changed = true;
        }
        if (ENTITY_SHADOWS.get() != quality.entityShadows) {
            ENTITY_SHADOWS.set(quality.entityShadows);
            changed = true;
        }
        if (BEAMS.get() != quality.beams) {
            BEAMS.set(quality.beams);
            changed = true;
        }
        if (BEAM_QUALITY.get() != quality.beamQuality) {
            BEAM_QUALITY.set(quality.beamQuality);
            changed = true;
        }
        // A single save after all four sets; saving through one config value writes its whole
        // spec, so the switches are stored along with it.
        if (changed) {
            LIGHT_QUALITY.save();
        }
        return changed;
    }

    /**
     * Never constructed; the class only holds static settings.
     */
    private DrillVehicleConfig() {
    }
}

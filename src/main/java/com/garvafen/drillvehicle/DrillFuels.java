package com.garvafen.drillvehicle;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * What the drill can burn. Coal, charcoal, coal blocks and lava buckets always work, entries in the
 * {@code customFuels} config override everything, and with {@code furnaceFuels} on, anything a
 * furnace burns is taken as well, as long as it burns for at least {@code minimumBurnTime}.
 */
public final class DrillFuels {
    /**
     * Warnings go here when a customFuels entry is skipped, and the rest of the list still loads.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Coal and charcoal, in furnace ticks. */
    private static final int COAL_BURN = 1600;
    /**
     * Ten pieces of coal: 10 × 1600 = 16000 ticks.
     */
    private static final int COAL_BLOCK_BURN = 16000;
    /**
     * Before fuelMultiplier, so at the default 2.0 a lava bucket gives 40000 ticks of driving.
     */
    private static final int LAVA_BURN = 20000;
    /** Upper cap on burn times read from the config. */
    private static final int MAX_BURN = 10_000_000;

    /**
     * The parsed {@code customFuels} config, kept with the raw strings it came from so it is parsed
     * again whenever they change.
     */
    private static volatile CustomFuels custom = new CustomFuels(List.of(), Map.of(), List.of());

    private DrillFuels() {
    }

    /**
     * Ticks of driving this stack is worth, or 0 when it will not burn.
     *
     * <p>A {@code customFuels} entry beats everything. Otherwise, with {@code furnaceFuels} on, the
     * furnace burn time is used for the classic fuels and for anything burning at least
     * {@code minimumBurnTime}; everything else falls back to the classic burn times.
     */
    public static int burnTime(final ItemStack stack) {
        // An empty stack never burns, even when a tag in customFuels would match it.
        if (stack.isEmpty()) {
            return 0;
        }
        // Checked first, so a 0 listed here stops even coal or lava from being taken.
        final Integer listed = customBurnTime(stack);
        if (listed != null) {
            return listed;
        }
        // Worked out before the furnace check because it is both the fallback and the pass that
        // lets classic fuels skip minimumBurnTime.
        final int classic = classicBurnTime(stack);
        if (DrillVehicleConfig.FURNACE_FUELS.get()) {
            final int furnace = furnaceBurnTime(stack);
            // Classic fuels skip the minimum, everything else must reach it.
            if (furnace > 0 && (classic > 0 || furnace >= DrillVehicleConfig.MIN_BURN_TIME.get())) {
                // A plank at 300 ticks against the default minimum of 1600 does not get here. It
                // falls through to classic, which is 0 for it.
                return furnace;
            }
        }
        // Also used when the furnace gives a classic fuel 0 ticks, so coal, charcoal, coal blocks
        // and lava still burn.
        return classic;
    }

    /**
     * The coal, charcoal and lava that are accepted even with {@code furnaceFuels = false}, at their
     * furnace burn times.
     */
    private static int classicBurnTime(final ItemStack stack) {
        if (stack.is(Items.COAL) || stack.is(Items.CHARCOAL)) {
            return COAL_BURN;
        }
        if (stack.is(Items.COAL_BLOCK)) {
            return COAL_BLOCK_BURN;
        }
        if (stack.is(Items.LAVA_BUCKET)) {
            return LAVA_BURN;
        }
        return 0;
    }

    private static int furnaceBurnTime(final ItemStack stack) {
        return stack.getBurnTime(RecipeType.SMELTING);
    }

    /**
     * Whatever the stack leaves behind when it is burned: its crafting remainder, an empty bucket for
     * a lava bucket, or nothing.
     */
    public static ItemStack remainder(final ItemStack stack) {
        if (stack.hasCraftingRemainingItem()) {
            // A copy, so the caller can change the returned stack without touching the one the
            // item hands out.
            return stack.getCraftingRemainingItem().copy();
        }
        // Only reached when the item names no remainder of its own.
        return stack.is(Items.LAVA_BUCKET) ? new ItemStack(Items.BUCKET) : ItemStack.EMPTY;
    }

    /**
     * What {@code customFuels} makes burn, and for how long. {@code null} for anything it does not
     * mention, which lets {@link #burnTime} fall through to the other checks.
     */
    @Nullable
    private static Integer customBurnTime(final ItemStack stack) {
        final List<? extends String> raw = DrillVehicleConfig.CUSTOM_FUELS.get();
        // Read once into a local so the source, items and tags used below all come from the same
        // parse.
        CustomFuels parsed = custom;
        // Compared element by element, so a new but equal list is not parsed again. Two threads
        // may both parse, and either result is correct.
        if (!raw.equals(parsed.source())) {
            parsed = parse(raw);
            custom = parsed;
        }
        // An exact item entry wins over any tag entry, whatever their order in the list.
        final Integer exact = parsed.items().get(stack.getItem());
        if (exact != null) {
            return exact;
        }
        // Tag entries are tried in config order and the first match wins.
        for (final TagFuel entry : parsed.tags()) {
            if (stack.is(entry.tag())) {
                return entry.burn();
            }
        }
        return null;
    }

    private static CustomFuels parse(final List<? extends String> raw) {
        final Map<Item, Integer> items = new HashMap<>();
        final List<TagFuel> tags = new ArrayList<>();
        for (final String line : raw) {
            final String entry = line.trim();
            if (entry.isEmpty()) {
                continue;
            }
            // The burn time comes after the last `=`.
            final int split = entry.lastIndexOf('=');
            // Example: "minecraft:coal=3200" gives the id "minecraft:coal" and 3200 ticks.
            final String id = (split < 0 ? entry : entry.substring(0, split)).trim();

            // Without =ticks an entry burns as long as coal, the same as COAL_BURN.
            int burn = COAL_BURN;
            if (split >= 0) {
                int parsedBurn;
                try {
                    parsedBurn = Integer.parseInt(entry.substring(split + 1).trim());
                } catch (final NumberFormatException notANumber) {
                    // Text that is not a number shares the negative-number warning. This includes
                    // nothing after the = and anything past the int range.
                    parsedBurn = -1;
                }
                if (parsedBurn < 0) {
                    LOGGER.warn("Drill Vehicle: skipping fuel \"{}\", the number after = must be a whole number of ticks", line);
                    continue;
                }
                // 0 is allowed and means "does not burn". Large values are capped.
                burn = Math.min(parsedBurn, MAX_BURN);
            }

            final boolean tag = id.startsWith("#");
            // The # is stripped before parsing, so "#forge:coal_coke" is parsed as
            // "forge:coal_coke".
            final ResourceLocation location = ResourceLocation.tryParse(tag ? id.substring(1) : id);
            if (location == null) {
                LOGGER.warn("Drill Vehicle: skipping fuel \"{}\", {} is not a valid id", line, id);
                continue;
            }
            if (tag) {
                // Tags are not checked against the registry, so a tag that matches no item is kept
                // and never matches.
                tags.add(new TagFuel(TagKey.create(Registries.ITEM, location), burn));
                continue;
            }
            // Unknown ids and air are skipped.
            final Optional<Item> item = BuiltInRegistries.ITEM.getOptional(location);
            if (item.isEmpty() || item.get() == Items.AIR) {
                LOGGER.warn("Drill Vehicle: skipping fuel \"{}\", there is no item called {}", line, location);
                continue;
            }
            // A later entry for the same item replaces an earlier one.
            items.put(item.get(), burn);
        }
        // The raw list is stored as it came, so it is what the next call compares against.
        return new CustomFuels(List.copyOf(raw), Map.copyOf(items), List.copyOf(tags));
    }

    /** A tag entry of {@code customFuels} and its burn time. */
    private record TagFuel(TagKey<Item> tag, int burn) {
    }

    /** The parsed {@code customFuels}, kept next to the strings it came from so a change refreshes it. */
    private record CustomFuels(List<String> source, Map<Item, Integer> items, List<TagFuel> tags) {
    }
}

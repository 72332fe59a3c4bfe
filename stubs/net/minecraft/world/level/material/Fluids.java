// Stand-in for Minecraft 1.21.1's Fluids: the vanilla fluids, registered and tagged.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;

/**
 * There is no flowing water or lava here, unlike Minecraft's Fluids.
 */
public final class Fluids {
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "empty", new Fluid());
    public static final Fluid WATER = Registry.register(BuiltInRegistries.FLUID, "water", new Fluid());
    public static final Fluid LAVA = Registry.register(BuiltInRegistries.FLUID, "lava", new Fluid());

    static {
        BuiltInRegistries.FLUID.addToTag(FluidTags.WATER, WATER);
        BuiltInRegistries.FLUID.addToTag(FluidTags.LAVA, LAVA);
    }

    private Fluids() {}
}

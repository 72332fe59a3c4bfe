// Stand-in for Minecraft 1.21.1's Fluid: a fluid type (empty, water, lava) with one state each here.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

/**
 * Concrete here with one state per fluid; Minecraft's Fluid is abstract.
 */
public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() { return defaultState; }

    public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.isInTag(tag, this); }

    public boolean isSame(Fluid other) { return other == this; }

    @Override public String toString() { return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}"; }
}

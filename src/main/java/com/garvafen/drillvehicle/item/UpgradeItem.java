/*
 * Carries an upgrade's kind and tier and describes its effect in the tooltip. Both values are
 * fixed at construction and read through type() and tier(), which the drill vehicle item uses when
 * it scans stored upgrades. The tooltip derives numbers from the tier for drill, tank, engine and
 * storage upgrades. It shows fixed lines for the other kinds and always ends with the install
 * hint.
 */
package com.garvafen.drillvehicle.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * An upgrade for a drill vehicle. The item itself just carries its {@link #type} and {@link #tier}.
 */
public class UpgradeItem extends Item {

    /**
     * Selects the tooltip branch. The drill vehicle item also compares it with TANK to find the
     * tank tier that scales fuel capacity.
     */
    private final UpgradeType type;
    /** Upgrade level; scales the effect described in the tooltip. */
    private final int tier;

    public UpgradeItem(Properties properties, UpgradeType type, int tier) {
        super(properties);
        this.type = type;
        this.tier = tier;
    }

    public UpgradeType type() {
        return type;
    }

    public int tier() {
        return tier;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        switch (type) {
            case DRILL -> {
                // Tier 1 gives "1.5" and tier 2 gives "2.5". Any other tier, including 0 or
                // anything above 2, falls through to "4".
                String speed = tier == 1 ? "1.5" : tier == 2 ? "2.5" : "4";
                tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.drill", speed).withStyle(ChatFormatting.GOLD));
                // Tier 2 and up get an extra bore line.
                if (tier >= 2) tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.bore").withStyle(ChatFormatting.GOLD));

            }
            // Shows the multiplier 1 + tier, the same factor the drill vehicle item applies to the
            // configured fuel capacity; tier 2 reads as 3.
            case TANK -> tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.tank", 1 + tier).withStyle(ChatFormatting.GOLD));
            // The engine value is 25 per tier, so tier 2 shows 50.
            case ENGINE -> tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.engine", 25 * tier).withStyle(ChatFormatting.GOLD));
            // Storage shows 27 times (1 + tier): tier 1 gives 54 and tier 2 gives 81.
            case STORAGE -> tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.storage", 27 * (1 + tier)).withStyle(ChatFormatting.GOLD));
            // The plating, bridge, smelt and torch lines do not depend on tier.
            case PLATING -> {
                tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.plating").withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.plating_auto").withStyle(ChatFormatting.GRAY));
            }
            case BRIDGE -> {
                tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.bridge").withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.bridge_blocks").withStyle(ChatFormatting.GRAY));
            }
            case SMELT -> {
                tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.smelt").withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.smelt_examples").withStyle(ChatFormatting.GRAY));
                tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.smelt_fuel").withStyle(ChatFormatting.GRAY));
            }
            case TORCH -> {
                tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.torch").withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.torch_items").withStyle(ChatFormatting.GRAY));
                tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.torch_mobs").withStyle(ChatFormatting.GRAY));
            }
        }
        // Appended after the type-specific lines for every type.
        tooltip.add(Component.translatable("tooltip.drillvehicle.upgrade.install").withStyle(ChatFormatting.DARK_GRAY));
    }
}

/*
 * Places a drill vehicle entity from this item and describes the item's stored state in its
 * tooltip. On the server, useOn creates the entity from the supplied type and centres it on the
 * block beside the clicked face. It refuses placement if the entity's box collides, copies the
 * stack's custom data into the entity, then spawns it. The tooltip reads the same custom-data tag,
 * a Fuel integer and a FuelItems list of slot-tagged item entries, and from these derives the fuel
 * percentage, the stored item count and the installed upgrades.
 */
package com.garvafen.drillvehicle.item;

import com.garvafen.drillvehicle.DrillVehicleConfig;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.menu.DrillVehicleMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * An item that places its drill machine on the block it's used on, carrying over any
 * custom data stored on the item to the machine.
 */
public class DrillVehicleItem extends Item {

    /**
     * Resolved through the supplier on each placement, so the type only has to exist by the time
     * the item is used.
     */
    private final Supplier<EntityType<DrillVehicleEntity>> entityType;
    /** Translation key for the "how to drive" hint shown in the tooltip. */
    private final String hint;

    public DrillVehicleItem(Properties properties, Supplier<EntityType<DrillVehicleEntity>> entityType, String hint) {
        super(properties);
        this.entityType = entityType;
        this.hint = hint;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // Nothing is placed on the client. Returning SUCCESS there lets the use register while the
        // server does the spawning.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }

        // Place the vehicle in the space in front of the clicked block
        BlockPos spawn = context.getClickedPos().relative(context.getClickedFace());
        DrillVehicleEntity vehicle = this.entityType.get().create(serverLevel);
        // create can return null, and placement then fails with the stack left untouched.
        if (vehicle == null) {
            return InteractionResult.FAIL;
        }
        // X and Z get +0.5 to centre the entity on the block, and Y is the block's floor. Pitch is
        // fixed at 0.
        vehicle.moveTo(
            spawn.getX() + 0.5,
            spawn.getY(),
            spawn.getZ() + 0.5,
            context.getRotation(), // Same rotation as the player who placed it
            0f
        );

        Player player = context.getPlayer();
        // Collision is tested after positioning and before spawning, so a blocked spot fails
        // without using up the item. The true flag sends the message to the action bar.
        if (!serverLevel.noCollision(vehicle, vehicle.getBoundingBox())) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.drillvehicle.no_room"), true);
            }
            return InteractionResult.FAIL;
        }

        // Carry over any customization from the item to the vehicle
        CustomData customData = context.getItemInHand().get(DataComponents.CUSTOM_DATA);
        if (customData != null) {
            // This is applied before addFreshEntity, so the vehicle enters the world already
            // carrying the stored data.
            vehicle.applyItemData(customData.copyTag());
        }

        serverLevel.addFreshEntity(vehicle);
        serverLevel.gameEvent(player, GameEvent.ENTITY_PLACE, spawn);
        // Placement with no player still uses up an item; only players with creative instabuild
        // keep the stack.
        if (player == null || !player.getAbilities().instabuild) {
            context.getItemInHand().shrink(1); // Shrink stack if placed in the world
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack with no custom data gets an empty tag, so Fuel reads 0 and the list is empty,
        // which gives the "empty" line.
        CompoundTag tag = data != null ? data.copyTag() : new CompoundTag();
        int fuel = tag.getInt("Fuel");

        // Read the installed upgrades back out of the stored items.
        int tankTier = 0;
        List<Component> upgrades = new ArrayList<>();
        ListTag items = tag.getList("FuelItems", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag itemTag = items.getCompound(i);
            // Slot is stored as a signed byte. Masking with 255 maps it to 0..255, so values above
            // 127 still compare correctly against the slot range.
            int slot = itemTag.getByte("Slot") & 255;
            // Upgrade slots occupy 110..117
            if (slot < DrillVehicleMenu.UPGRADE_START || slot >= DrillVehicleMenu.VEHICLE_SLOTS) {
                continue;
            }

            // Only entries whose id resolves to an UpgradeItem are listed. Other items in the
            // upgrade range are skipped.
            if (itemOf(itemTag) instanceof UpgradeItem upgrade) {
                upgrades.add(new ItemStack(upgrade).getHoverName());
                // If more than one tank upgrade is stored, the last one in list order sets the
                // tier.
                if (upgrade.type() == UpgradeType.TANK) tankTier = upgrade.tier();
            }
        }

        if (fuel > 0) {
            // Capacity scales with tank tier. With a configured capacity of 1000 and a tier 1
            // tank, capacity is 2000, and Fuel 500 shows round(100 * 500 / 2000) = 25%.
            int capacity = DrillVehicleConfig.FUEL_CAPACITY.get() * (1 + tankTier);
            int percent = Math.round(100f * fuel / capacity);
            tooltip.add(Component.translatable("tooltip.drillvehicle.fuel", percent).withStyle(ChatFormatting.GOLD));
        } else {
            tooltip.add(Component.translatable("tooltip.drillvehicle.empty").withStyle(ChatFormatting.GRAY));
        }

        // The count covers every stored entry, installed upgrades included.
        if (!items.isEmpty()) {
            tooltip.add(Component.translatable("tooltip.drillvehicle.contents", items.size()).withStyle(ChatFormatting.GRAY));
        }
        for (Component upgrade : upgrades) {
            tooltip.add(Component.translatable("tooltip.drillvehicle.installed", upgrade).withStyle(ChatFormatting.AQUA));
        }

        // The per-item hint comes after the fuel, contents and upgrade lines and before the fixed
        // refuel and pickup hints.
        tooltip.add(Component.translatable(hint).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.drillvehicle.refuel").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("tooltip.drillvehicle.pickup").withStyle(ChatFormatting.DARK_GRAY));
    }

    /** The item id recorded in a stored-item NBT entry, or {@code minecraft:air} if it can't be read. */
    private static Item itemOf(CompoundTag itemTag) {
        ResourceLocation id = ResourceLocation.tryParse(itemTag.getString("id"));
        // tryParse returns null for a malformed id, which maps to air and so never matches an
        // UpgradeItem.
        return id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
    }
}

/*
 * Links a remote item to one drill vehicle and opens the remote screen when the item is used. The
 * link is a single UUID in the stack's custom-data component. link writes it, getLinked reads it
 * back, and isHoldingLinked compares it with a vehicle's UUID for each of the player's hands.
 * Using the item acts only on the client, where it passes the linked UUID, or null, to the mod's
 * remote-screen callback.
 */
package com.garvafen.drillvehicle.item;

import com.garvafen.drillvehicle.DrillVehicleMod;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Vehicle Remote — right-click opens the remote screen for the linked vehicle.
 * The link is stored as a vehicle UUID.
 */
public class DrillRemoteItem extends Item {

    /**
     * Key in the custom-data tag that holds the vehicle UUID. link and getLinked must use the same
     * key, or a linked remote reads as unlinked.
     */
    private static final String LINK = "Vehicle";

    public DrillRemoteItem(Properties properties) {
        super(properties);
    }

    /** The linked vehicle's UUID, or {@code null} when not linked to anything. */
    @Nullable
    public static UUID getLinked(ItemStack remote) {
        CustomData data = remote.get(DataComponents.CUSTOM_DATA);
        // A stack that has never had custom data written has no component, which is the unlinked
        // case.
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        // hasUUID guards against a missing entry, so a stack with other custom data still reads as
        // unlinked.
        return tag.hasUUID(LINK) ? tag.getUUID(LINK) : null;
    }

    /** Points this remote at {@code vehicle}. */
    public static void link(ItemStack remote, DrillVehicleEntity vehicle) {
        // CustomData.update edits the existing tag and stores it back, so other keys survive and
        // relinking replaces only the previous UUID.
        CustomData.update(DataComponents.CUSTOM_DATA, remote, tag -> tag.putUUID(LINK, vehicle.getUUID()));
    }

    /** True when the player is holding a remote linked to {@code vehicle} in either hand. */
    public static boolean isHoldingLinked(Player player, DrillVehicleEntity vehicle) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            // For an unlinked stack getLinked returns null, and equals(null) is false, so an
            // unlinked remote never matches.
            if (stack.getItem() instanceof DrillRemoteItem && vehicle.getUUID().equals(getLinked(stack))) return true;
        }
        return false;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack remote = player.getItemInHand(hand);
        if (level.isClientSide) {
            // An unlinked remote passes null here, so the screen callback has to handle that case.
            DrillVehicleMod.openRemoteScreen.accept(getLinked(remote));
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server. The stack is
        // returned unchanged.
        return InteractionResultHolder.sidedSuccess(remote, level.isClientSide);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        if (getLinked(stack) != null) {
            tooltip.add(Component.translatable("tooltip.drillvehicle.remote_linked").withStyle(ChatFormatting.GREEN));
            tooltip.add(Component.translatable("tooltip.drillvehicle.remote_use").withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("tooltip.drillvehicle.remote_unlinked").withStyle(ChatFormatting.GRAY));
        }
    }
}

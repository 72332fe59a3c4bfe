/*
 * Places a trailer entity one block out from the clicked face, centred on that block and turned to
 * the player's yaw, once a collision check shows the spot is clear. On success one item is used
 * up, unless the player builds instantly.
 */
package com.garvafen.drillvehicle.item;

import com.garvafen.drillvehicle.ModEntities;
import com.garvafen.drillvehicle.entity.TrailerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * An item that places an empty trailer on the block it's used on, facing the same way as the
 * player.
 */
public class TrailerItem extends Item {

    public TrailerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Only the server creates the trailer, as DrillVehicleItem does.
        if (!(context.getLevel() instanceof ServerLevel serverLevel)) {
            // On the client nothing is spawned, and SUCCESS lets the use carry on to the server.
            return InteractionResult.SUCCESS;
        }
        // Example: clicking the top face of the block at (3, 63, 7) spawns at (3, 64, 7).
        BlockPos spawn = context.getClickedPos().relative(context.getClickedFace());
        TrailerEntity trailer = ModEntities.TRAILER.get().create(serverLevel);
        if (trailer == null) {
            return InteractionResult.FAIL;
        }
        // The half-block offsets turn (3, 64, 7) into (3.5, 64, 7.5); y stays on the block floor
        // and pitch is 0.
        trailer.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, context.getRotation(), 0f);

        Player player = context.getPlayer();
        // The box is checked after moveTo because it follows the position; a blocked spot fails
        // without spending the item.
        if (!serverLevel.noCollision(trailer, trailer.getBoundingBox())) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.drillvehicle.no_room"), true);
            }
            return InteractionResult.FAIL;
        }
        serverLevel.addFreshEntity(trailer);
        serverLevel.gameEvent(player, GameEvent.ENTITY_PLACE, spawn);
        // With no player the item is always spent; only an instabuild player keeps it.
        if (player == null || !player.getAbilities().instabuild) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.CONSUME;
    }
}

/*
 * Carries only the vehicle's entity id; the handler resolves it in the sender's level, requires a
 * remote linked to that vehicle in the sender's hands, and calls stopPlan only while autopilot is
 * running, so a stop with no plan running does nothing.
 */
package com.garvafen.drillvehicle.network;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.item.DrillRemoteItem;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Cancels the running plan from the remote screen. Any player holding a remote
 * linked to the vehicle may stop it, not just the one who started it.
 */
public record StopMessage(int entityId) implements CustomPacketPayload {

    public static final Type<StopMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("drillvehicle", "stop"));

    public static final StreamCodec<FriendlyByteBuf, StopMessage> STREAM_CODEC =
            StreamCodec.ofMember(StopMessage::encode, StopMessage::decode);

    @Override
    public Type<StopMessage> type() {
        return TYPE;
    }

    private static void encode(StopMessage m, FriendlyByteBuf buf) {
        // The id is the only field and is written as a varint, matching decode.
        buf.writeVarInt(m.entityId);
    }

    private static StopMessage decode(FriendlyByteBuf buf) {
        return new StopMessage(buf.readVarInt());
    }

    public static void handle(StopMessage m, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        // An id that is not found, or that names another kind of entity, ends the handler
        // silently.
        if (!(player.level().getEntity(m.entityId) instanceof DrillVehicleEntity vehicle)) return;
        if (!DrillRemoteItem.isHoldingLinked(player, vehicle)) return;
        if (vehicle.isAutopilot()) vehicle.stopPlan(7);
    }
}

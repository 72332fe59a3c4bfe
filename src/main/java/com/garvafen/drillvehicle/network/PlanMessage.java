/*
 * Carries a remote-planned dig from client to server: the vehicle's entity id, a depth, and
 * parallel arrays of target block x and z coordinates, all written as varints. On receipt the
 * handler checks the sender, the vehicle, the linked remote, that nobody rides the vehicle and
 * that the plan fits the limits, and only then calls startPlan.
 */
package com.garvafen.drillvehicle.network;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.item.DrillRemoteItem;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A dig plan sent from the remote's map screen: the target columns and a depth.
 * The server re-checks the remote and the plan, then hands it to the vehicle.
 */
public record PlanMessage(int entityId, int depth, int[] xs, int[] zs) implements CustomPacketPayload {
    /** Upper bound on plan size. */
    public static final int MAX_POINTS = 32;
    /** Deepest dig a plan may ask for. */
    public static final int MAX_DEPTH = 60;
    /** Furthest from the vehicle any target may be. */
    public static final double MAX_REACH = 256.0;

    public static final Type<PlanMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("drillvehicle", "plan"));

    public static final StreamCodec<FriendlyByteBuf, PlanMessage> STREAM_CODEC =
            StreamCodec.ofMember(PlanMessage::encode, PlanMessage::decode);

    @Override
    public Type<PlanMessage> type() {
        return TYPE;
    }

    private static void encode(PlanMessage m, FriendlyByteBuf buf) {
        buf.writeVarInt(m.entityId);
        buf.writeVarInt(m.depth);
        buf.writeVarIntArray(m.xs);
        buf.writeVarIntArray(m.zs);
    }

    /**
     * Each array is read with MAX_POINTS as its length cap, so an oversized array fails while
     * decoding, before handle runs.
     */
    private static PlanMessage decode(FriendlyByteBuf buf) {
        return new PlanMessage(buf.readVarInt(), buf.readVarInt(),
                buf.readVarIntArray(MAX_POINTS), buf.readVarIntArray(MAX_POINTS));
    }

    public static void handle(PlanMessage m, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        if (!(player.level().getEntity(m.entityId) instanceof DrillVehicleEntity vehicle)) return;
        if (!DrillRemoteItem.isHoldingLinked(player, vehicle)) return;
        // isVehicle is true while the vehicle has passengers, so a ridden vehicle refuses plans
        // and the sender gets an action-bar message instead.
        if (vehicle.isVehicle()) {
            player.displayClientMessage(Component.translatable("message.drillvehicle.someone_driving"), true);
            return;
        }
        if (!valid(m, vehicle)) return;
        vehicle.startPlan(player, m.depth, m.xs, m.zs);
    }

    private static boolean valid(PlanMessage m, DrillVehicleEntity vehicle) {
        // Targets are paired by index, so an empty plan or arrays of unequal length are refused.
        if (m.xs.length == 0 || m.xs.length != m.zs.length || m.xs.length > MAX_POINTS) return false;
        if (m.depth < 0 || m.depth > MAX_DEPTH) return false;
        for (int i = 0; i < m.xs.length; i++) {
            // Horizontal distance from the block centre to the vehicle, compared squared to avoid
            // a square root; with the vehicle at x 0.5, z 0.5 and a target at block 200, -160, dx
            // is 200 and dz is -160, giving 40000 + 25600 = 65600, just over 256² = 65536, so the
            // plan is rejected.
            double dx = m.xs[i] + 0.5 - vehicle.getX();
            double dz = m.zs[i] + 0.5 - vehicle.getZ();
            if (dx * dx + dz * dz > MAX_REACH * MAX_REACH) return false;
        }
        return true;
    }
}

/*
 * Sends a one-byte control code from a vehicle's rider. The handler takes the vehicle from what
 * the sender is riding rather than from the packet, requires the sender to be its controlling
 * passenger, and dispatches the code to the matching toggle on the entity.
 */
package com.garvafen.drillvehicle.network;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A control toggle pressed by the player driving a vehicle. */
public record ToggleMessage(int kind) implements CustomPacketPayload {

    /** Switch the headlights on or off. */
    public static final int HEADLIGHTS = 0;
    /** Start or stop the drill. */
    public static final int DRILL = 1;
    /** Toggle shaft mode. */
    public static final int TRANSFORM = 2;
    /** Step to the next slope setting. */
    public static final int SLOPE = 3;
    /** Toggle the hitch. */
    public static final int HITCH = 4;

    public static final Type<ToggleMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("drillvehicle", "toggle"));

    public static final StreamCodec<FriendlyByteBuf, ToggleMessage> STREAM_CODEC =
            StreamCodec.ofMember(ToggleMessage::encode, ToggleMessage::decode);

    @Override
    public Type<ToggleMessage> type() {
        return TYPE;
    }

    private static void encode(ToggleMessage m, FriendlyByteBuf buf) {
        // writeByte keeps only the low 8 bits and readByte returns a signed byte, so a code of 200
        // would arrive as -56; the five codes here all fit.
        buf.writeByte(m.kind);
    }

    private static ToggleMessage decode(FriendlyByteBuf buf) {
        return new ToggleMessage(buf.readByte());
    }

    public static void handle(ToggleMessage m, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        if (!(player.getVehicle() instanceof DrillVehicleEntity vehicle)) return;
        // Riders who are not the controlling passenger may not toggle anything.
        if (vehicle.getControllingPassenger() != player) return;
        // A code matching none of the constants is ignored.
        if (m.kind == HEADLIGHTS) vehicle.toggleHeadlights(player);
        else if (m.kind == DRILL) vehicle.toggleDrill(player);
        else if (m.kind == TRANSFORM) vehicle.toggleShaftMode(player);
        else if (m.kind == SLOPE) vehicle.cycleSlope(player);
        else if (m.kind == HITCH) vehicle.toggleHitch(player);
    }
}

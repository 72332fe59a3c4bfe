/*
 * Builds and sends the two remote-control packets: a plan with the target entity id, a depth and
 * two coordinate arrays, and a stop with only the entity id.
 */
package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.network.ModNetwork;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;

public final class RemoteNet {

    private RemoteNet() {}

    public static void sendPlan(int entityId, int depth, int[] xs, int[] zs) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(entityId);
        buf.method_10804(depth);
        // Fields go out as id, depth, xs, then zs, and the reader must take them in that order.
        buf.method_10806(xs);
        buf.method_10806(zs);
        ClientPlayNetworking.send(ModNetwork.PLAN, buf);
    }

    public static void sendStop(int entityId) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(entityId);
        ClientPlayNetworking.send(ModNetwork.STOP, buf);
    }
}

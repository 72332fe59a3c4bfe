// Stand-in for NeoForge's PacketDistributor: sends payloads; here client-to-server is delivered in-process.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    // Stand-in only: the server-side player this client's connection belongs to. When null, the
    // client player (Minecraft.getInstance().player) is used as the sender.
    public static Player sender;

    private PacketDistributor() {}

    // Each payload is encoded with its registered codec, decoded again and handed to the server handler.
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player player = sender;
        if (player == null) {
            Minecraft mc = Minecraft.getInstance();
            player = mc == null ? null : mc.player;
        }
        if (player == null) throw new IllegalStateException("Cannot send a payload to the server without a connection");
        deliver(payload, player);
        for (CustomPacketPayload p : payloads) deliver(p, player);
    }

    private static void deliver(CustomPacketPayload payload, Player player) {
        PayloadRegistrar.ServerBound<?> reg = PayloadRegistrar.toServer(payload.type().id());
        if (reg == null) throw new IllegalStateException("No server-bound payload registered for " + payload.type().id());
        handle(reg, payload, player);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(PayloadRegistrar.ServerBound<T> reg,
            CustomPacketPayload payload, Player player) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
        reg.codec().encode(buf, (T) payload);
        T received = reg.codec().decode(buf);
        // The handler runs at once on the sending thread, before sendToServer returns, unlike
        // NeoForge, which sends the payload over the connection for the server to handle.
        reg.handler().handle(received, () -> player);
    }
}

/*
 * Registers the vehicle's three play-phase payloads, all sent from client to server, each paired
 * with the codec that reads and writes it and the handler the server runs when one arrives.
 */
package com.garvafen.drillvehicle.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetwork {
    /**
     * Version string handed to the registrar for every payload registered below.
     */
    private static final String PROTOCOL = "1";

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar(PROTOCOL);
        r.playToServer(ToggleMessage.TYPE, ToggleMessage.STREAM_CODEC, ToggleMessage::handle);
        r.playToServer(PlanMessage.TYPE, PlanMessage.STREAM_CODEC, PlanMessage::handle);
        r.playToServer(StopMessage.TYPE, StopMessage.STREAM_CODEC, StopMessage::handle);
    }

    private ModNetwork() {}
}

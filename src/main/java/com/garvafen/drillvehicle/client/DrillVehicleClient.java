/*
 * Sets up the client side once at startup: it binds a renderer to each vehicle entity type,
 * registers six key bindings, links the vehicle menu to its screen, installs the remote-screen
 * hook and the fuel HUD, and adds an end-of-tick handler. Each tick that handler first advances
 * the remote preview, vehicle sounds and light-quality control, then turns pending key presses
 * into one-byte toggle packets through send, which drops them unless the local player drives a
 * drill vehicle.
 */
package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.DrillVehicleMod;
import com.garvafen.drillvehicle.ModEntities;
import com.garvafen.drillvehicle.ModMenus;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.network.ModNetwork;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3929;

public class DrillVehicleClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        EntityRendererRegistry.register(ModEntities.DRILL_VEHICLE, TiltedVehicleRenderer::new);
        EntityRendererRegistry.register(ModEntities.BULLDOZER, BulldozerRenderer::new);
        EntityRendererRegistry.register(ModEntities.EXCAVATOR, ExcavatorRenderer::new);
        EntityRendererRegistry.register(ModEntities.PAVER, PaverRenderer::new);
        EntityRendererRegistry.register(ModEntities.TRACTOR, TractorRenderer::new);
        EntityRendererRegistry.register(ModEntities.FELLER_BUNCHER, FellerBuncherRenderer::new);
        EntityRendererRegistry.register(ModEntities.FALLING_TREE, FallingTreeRenderer::new);
        EntityRendererRegistry.register(ModEntities.TRAILER, TrailerRenderer::new);

        KeyBindingHelper.registerKeyBinding(ModKeybinds.HEADLIGHTS);
        KeyBindingHelper.registerKeyBinding(ModKeybinds.DRILL);
        KeyBindingHelper.registerKeyBinding(ModKeybinds.TRANSFORM);
        KeyBindingHelper.registerKeyBinding(ModKeybinds.SLOPE);
        KeyBindingHelper.registerKeyBinding(ModKeybinds.LIGHT_QUALITY);
        KeyBindingHelper.registerKeyBinding(ModKeybinds.HITCH);

        class_3929.method_17542(ModMenus.DRILL_VEHICLE, DrillVehicleScreen::new);
        // Hook used by the common code to open the remote-control screen.
        DrillVehicleMod.openRemoteScreen = RemoteScreen::open;

        HudRenderCallback.EVENT.register((graphics, tickDelta) -> FuelHud.render(graphics));

        // Runs at the end of every client tick, including ticks with no world or player, so send
        // checks for a missing player itself.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            RemotePreview.tick(mc);
            VehicleSounds.tick(mc);
            LightQualityControl.tick(mc);

            // Toggle ids: 0 headlights, 1 drill, 2 transform, 3 slope, 4 hitch.
            while (ModKeybinds.HEADLIGHTS.method_1436()) {
                // A while rather than an if sends one packet per true return, so several presses
                // counted in one tick are not merged into one.
                send(mc, 0);
            }
            while (ModKeybinds.DRILL.method_1436()) {
                send(mc, 1);
            }
            while (ModKeybinds.TRANSFORM.method_1436()) {
                send(mc, 2);
            }
            while (ModKeybinds.SLOPE.method_1436()) {
                send(mc, 3);
            }
            while (ModKeybinds.HITCH.method_1436()) {
                send(mc, 4);
            }
        });
    }

    /**
     * The packet carries only the action byte and no vehicle id; for example, pressing the hitch
     * key sends the single byte 4.
     */
    private static void send(class_310 mc, int action) {
        // With no player there is nothing to check against, so nothing is sent.
        if (mc.field_1724 == null) return;
        // Only the driver of a drill vehicle sends toggles.
        if (!(mc.field_1724.method_5854() instanceof DrillVehicleEntity vehicle)) return;
        // The controlling passenger must be the very same object as the player; this is a
        // reference comparison.
        if (vehicle.method_5642() != mc.field_1724) return;

        class_2540 buf = PacketByteBufs.create();
        // writeByte keeps the low eight bits, which is enough for ids 0 to 4.
        buf.writeByte(action);
        ClientPlayNetworking.send(ModNetwork.TOGGLE, buf);
    }
}

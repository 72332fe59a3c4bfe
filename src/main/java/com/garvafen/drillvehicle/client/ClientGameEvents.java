package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.DrillVehicleConfig;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.network.ToggleMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-only game-bus handlers: per-tick client updates and keybind polling, first-person hand
 * hiding, and the third-person camera distance.
 */
@EventBusSubscriber(modid = "drillvehicle", value = Dist.CLIENT)
public final class ClientGameEvents {

  private ClientGameEvents() {}

  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    // Remote preview, vehicle sounds and light quality control
    RemotePreview.tick(mc);
    VehicleSounds.tick(mc);
    LightQualityControl.tick(mc);

    // Each while loop drains every press queued since the last tick, so quick repeated presses
    // each send a toggle. The toggle kind tells the receiver which key was pressed.
    while (ModKeybinds.HEADLIGHTS.consumeClick()) {
      send(mc, ToggleMessage.HEADLIGHTS);
    }
    while (ModKeybinds.DRILL.consumeClick()) {
      send(mc, ToggleMessage.DRILL);
    }
    while (ModKeybinds.TRANSFORM.consumeClick()) {
      send(mc, ToggleMessage.TRANSFORM);
    }
    while (ModKeybinds.SLOPE.consumeClick()) {
      send(mc, ToggleMessage.SLOPE);
    }
    while (ModKeybinds.HITCH.consumeClick()) {
      send(mc, ToggleMessage.HITCH);
    }
  }

  /** First person inside a vehicle: hide arms and held item. */
  @SubscribeEvent
  public static void onRenderHand(RenderHandEvent event) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.player != null && mc.player.getVehicle() instanceof DrillVehicleEntity) {
      event.setCanceled(true);
    }
  }

  /** Set the third-person camera distance from the config while riding a vehicle. */
  @SubscribeEvent
  public static void onCameraDistance(CalculateDetachedCameraDistanceEvent event) {
    // The camera entity can be null, for example before a level is loaded.
    Entity viewer = event.getCamera().getEntity();
    if (viewer != null && viewer.getVehicle() instanceof DrillVehicleEntity) {
      // The config holds a double, and the event takes a float.
      event.setDistance(DrillVehicleConfig.CAMERA_DISTANCE.get().floatValue());
    }
  }

  /** Sends a toggle only when the local player is driving a vehicle. */
  private static void send(Minecraft mc, int kind) {
    // Presses from passengers who are not driving are still consumed and then dropped. They do not
    // pile up and fire later when that player takes the controls.
    if (mc.player != null
        && mc.player.getVehicle() instanceof DrillVehicleEntity vehicle
        && vehicle.getControllingPassenger() == mc.player) {
      PacketDistributor.sendToServer(new ToggleMessage(kind));
    }
  }
}

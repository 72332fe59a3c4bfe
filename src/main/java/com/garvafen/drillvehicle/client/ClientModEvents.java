/*
 * Runs once during client loading on the mod bus: binds each entity type to its renderer,
 * registers the key mappings, attaches the vehicle screen to its menu type, installs the
 * remote-screen opener and adds the fuel HUD layer. value = Dist.CLIENT keeps a dedicated server
 * from loading this class and the client-only classes it names.
 */
package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.DrillVehicleMod;
import com.garvafen.drillvehicle.ModEntities;
import com.garvafen.drillvehicle.ModMenus;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client-only mod-bus setup: renderer registration, keybinds, screens and the HUD layer.
 */
@EventBusSubscriber(modid = "drillvehicle", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {

  /**
   * Event holder only; never instantiated.
   */
  private ClientModEvents() {}

  @SubscribeEvent
  public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
    // Entity types are already registered when this event fires, so get() resolves here. The drill
    // vehicle shares the tilted renderer, while the other types each get their own class.
    event.registerEntityRenderer(ModEntities.DRILL_VEHICLE.get(), TiltedVehicleRenderer::new);
    event.registerEntityRenderer(ModEntities.BULLDOZER.get(), BulldozerRenderer::new);
    event.registerEntityRenderer(ModEntities.EXCAVATOR.get(), ExcavatorRenderer::new);
    event.registerEntityRenderer(ModEntities.PAVER.get(), PaverRenderer::new);
    event.registerEntityRenderer(ModEntities.TRACTOR.get(), TractorRenderer::new);
    event.registerEntityRenderer(ModEntities.FELLER_BUNCHER.get(), FellerBuncherRenderer::new);
    event.registerEntityRenderer(ModEntities.FALLING_TREE.get(), FallingTreeRenderer::new);
    event.registerEntityRenderer(ModEntities.TRAILER.get(), TrailerRenderer::new);
  }

  @SubscribeEvent
  public static void registerKeys(RegisterKeyMappingsEvent event) {
    // Registers every key that ClientGameEvents.onClientTick drains, plus LIGHT_QUALITY; a key not
    // registered here has no mapping to poll.
    event.register(ModKeybinds.HEADLIGHTS);
    event.register(ModKeybinds.DRILL);
    event.register(ModKeybinds.TRANSFORM);
    event.register(ModKeybinds.SLOPE);
    event.register(ModKeybinds.LIGHT_QUALITY);
    event.register(ModKeybinds.HITCH);
  }

  @SubscribeEvent
  public static void registerScreens(RegisterMenuScreensEvent event) {
    // The lambda adapts the screen constructor to the factory shape the event expects.
    event.register(
        ModMenus.DRILL_VEHICLE.get(),
        (menu, inventory, title) -> new DrillVehicleScreen(menu, inventory, title));
  }

  /**
   * enqueueWork runs the assignment on the main thread after parallel setup. Until it runs,
   * openRemoteScreen does not yet hold RemoteScreen::open.
   */
  @SubscribeEvent
  public static void clientSetup(FMLClientSetupEvent event) {
    // Hand the side-safe bridge the real screen opener
    event.enqueueWork(
        () -> DrillVehicleMod.openRemoteScreen = RemoteScreen::open);
  }

  /**
   * registerAbove orders the layer after the vanilla hotbar, so the fuel HUD draws on top of it.
   */
  @SubscribeEvent
  public static void registerGuiLayers(RegisterGuiLayersEvent event) {
    // Fuel HUD drawn above the hotbar
    event.registerAbove(
        VanillaGuiLayers.HOTBAR,
        ResourceLocation.fromNamespaceAndPath("drillvehicle", "drill_fuel"),
        FuelHud.LAYER);
  }
}

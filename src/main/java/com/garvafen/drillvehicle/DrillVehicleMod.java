/*
 * Registers everything the mod adds when it loads. The constructor attaches the item, entity and
 * menu registers to the mod bus and adds listeners for network payloads and for filling the
 * creative tabs. It also registers the common and client config specs and sets up the city-world
 * site hook. The tab listener runs for every tab being built but adds items only to the tools and
 * utilities tab.
 */
package com.garvafen.drillvehicle;

import com.garvafen.drillvehicle.compat.CityWorldSites;
import com.garvafen.drillvehicle.network.ModNetwork;

import com.mojang.logging.LogUtils;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;

import org.slf4j.Logger;

/**
 * The mod's start: NeoForge constructs it with the mod bus and registers everything from here.
 */
@Mod("drillvehicle")
public final class DrillVehicleMod {

  /**
   * Shared logger for the mod; LogUtils names it after the class that asks for it, this one.
   */
  public static final Logger LOGGER = LogUtils.getLogger();

  /**
   * Opens the remote's map screen for a linked vehicle id. A no-op on a dedicated server; the
   * client setup hands it RemoteScreen::open.
   */
  public static Consumer<UUID> openRemoteScreen = id -> {};

  /**
   * The registers have to be attached here, before the bus fires its registration events, or none
   * of their entries would be created.
   */
  public DrillVehicleMod(IEventBus modBus, ModContainer container) {
    ModItems.ITEMS.register(modBus);
    ModEntities.ENTITIES.register(modBus);
    ModMenus.MENUS.register(modBus);
    modBus.addListener(ModNetwork::register);
    modBus.addListener(DrillVehicleMod::addToCreativeTab);
    container.registerConfig(ModConfig.Type.COMMON, DrillVehicleConfig.COMMON_SPEC);
    container.registerConfig(ModConfig.Type.CLIENT, DrillVehicleConfig.CLIENT_SPEC);
    CityWorldSites.register();
  }

  /** The vehicles, trailer and remote, then the upgrade frame and every upgrade. */
  private static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
    // Every other tab's build event returns early, so these items appear in one tab only.
    if (event.getTabKey() != CreativeModeTabs.TOOLS_AND_UTILITIES) {
      return;
    }
    event.accept(ModItems.DRILL_VEHICLE);
    event.accept(ModItems.BULLDOZER);
    event.accept(ModItems.EXCAVATOR);
    event.accept(ModItems.PAVER);
    event.accept(ModItems.TRACTOR);
    event.accept(ModItems.FELLER_BUNCHER);
    event.accept(ModItems.TRAILER);
    event.accept(ModItems.DRILL_REMOTE);
    // Upgrades follow the fixed items in the order of ModItems.UPGRADES.
    for (DeferredItem<?> upgrade : ModItems.UPGRADES) {
      event.accept(upgrade);
    }
  }
}

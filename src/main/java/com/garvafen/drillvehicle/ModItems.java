/*
 * Registers every item the mod adds, all under the "drillvehicle" namespace and all through one
 * deferred register. It holds six vehicle items, each bound to an entity type and a tooltip key,
 * plus a trailer, a remote, a plain upgrade frame and fourteen upgrade items built by upgrade().
 * Each registration passes a factory lambda, so no item is built until the register fires during
 * registry events. The DeferredItem handles resolve only after that point. ITEMS has to be
 * attached to the mod event bus for any of these to exist.
 */
package com.garvafen.drillvehicle;

import com.garvafen.drillvehicle.item.DrillRemoteItem;
import com.garvafen.drillvehicle.item.DrillVehicleItem;
import com.garvafen.drillvehicle.item.TrailerItem;
import com.garvafen.drillvehicle.item.UpgradeItem;
import com.garvafen.drillvehicle.item.UpgradeType;

import java.util.List;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every item the mod adds to the Items registry is here
 */
public final class ModItems {

  /**
   * Declared first because static fields initialise in textual order, and every later field,
   * including those built through upgrade(), calls ITEMS.register while the class initialises.
   */
  public static final DeferredRegister.Items ITEMS =
      DeferredRegister.createItems("drillvehicle");

  /** The drill vehicle item. */
  public static final DeferredItem<Item> DRILL_VEHICLE =
      ITEMS.register(
          "drill_vehicle",
          () ->
              new DrillVehicleItem(
                  new Item.Properties().stacksTo(1),
                  ModEntities.DRILL_VEHICLE,
                  "tooltip.drillvehicle.about_drill"));

  /** The bulldozer item. */
  public static final DeferredItem<Item> BULLDOZER =
      ITEMS.register(
          "bulldozer",
          () ->
              new DrillVehicleItem(
                  new Item.Properties().stacksTo(1),
                  ModEntities.BULLDOZER,
                  "tooltip.drillvehicle.about_bulldozer"));

  /** The excavator item. */
  public static final DeferredItem<Item> EXCAVATOR =
      ITEMS.register(
          "excavator",
          () ->
              new DrillVehicleItem(
                  new Item.Properties().stacksTo(1),
                  ModEntities.EXCAVATOR,
                  "tooltip.drillvehicle.about_excavator"));

  /** Paver model variant item. */
  public static final DeferredItem<Item> PAVER =
      ITEMS.register(
          "paver",
          () ->
              new DrillVehicleItem(
                  new Item.Properties().stacksTo(1),
                  ModEntities.PAVER,
                  "tooltip.drillvehicle.about_paver"));

  /** Tractor model variant item. */
  public static final DeferredItem<Item> TRACTOR =
      ITEMS.register(
          "tractor",
          () ->
              new DrillVehicleItem(
                  new Item.Properties().stacksTo(1),
                  ModEntities.TRACTOR,
                  "tooltip.drillvehicle.about_tractor"));

  /** Feller-buncher model variant item. */
  public static final DeferredItem<Item> FELLER_BUNCHER =
      ITEMS.register(
          "feller_buncher",
          () ->
              new DrillVehicleItem(
                  new Item.Properties().stacksTo(1),
                  ModEntities.FELLER_BUNCHER,
                  "tooltip.drillvehicle.about_feller_buncher"));

  /** The trailer item. */
  public static final DeferredItem<Item> TRAILER =
      ITEMS.register(
          "trailer", () -> new TrailerItem(new Item.Properties().stacksTo(1)));

  /** Remote control item. */
  public static final DeferredItem<Item> DRILL_REMOTE =
      ITEMS.register(
          "drill_remote", () -> new DrillRemoteItem(new Item.Properties().stacksTo(1)));

  // Vehicle upgrades
  /** Upgrade frame, a plain item. */
  public static final DeferredItem<Item> UPGRADE_FRAME =
      ITEMS.register("upgrade_frame", () -> new Item(new Item.Properties()));

  /** Storage tier 1. */
  public static final DeferredItem<Item> STORAGE_UPGRADE_IRON =
      upgrade("storage_upgrade_iron", UpgradeType.STORAGE, 1, false);
  /** Storage tier 2. */
  public static final DeferredItem<Item> STORAGE_UPGRADE_GOLD =
      upgrade("storage_upgrade_gold", UpgradeType.STORAGE, 2, false);
  /** Storage tier 3. */
  public static final DeferredItem<Item> STORAGE_UPGRADE_DIAMOND =
      upgrade("storage_upgrade_diamond", UpgradeType.STORAGE, 3, false);
  /** Drill tier 1. */
  public static final DeferredItem<Item> DRILL_UPGRADE_IRON =
      upgrade("drill_upgrade_iron", UpgradeType.DRILL, 1, false);
  /** Drill tier 2. */
  public static final DeferredItem<Item> DRILL_UPGRADE_DIAMOND =
      upgrade("drill_upgrade_diamond", UpgradeType.DRILL, 2, false);
  /** Drill tier 3. */
  public static final DeferredItem<Item> DRILL_UPGRADE_NETHERITE =
      upgrade("drill_upgrade_netherite", UpgradeType.DRILL, 3, true);
  /** Engine tier 1. */
  public static final DeferredItem<Item> ENGINE_UPGRADE_IRON =
      upgrade("engine_upgrade_iron", UpgradeType.ENGINE, 1, false);
  /** Engine tier 2. */
  public static final DeferredItem<Item> ENGINE_UPGRADE_DIAMOND =
      upgrade("engine_upgrade_diamond", UpgradeType.ENGINE, 2, false);
  /** Fuel tank 1. */
  public static final DeferredItem<Item> TANK_UPGRADE_IRON =
      upgrade("tank_upgrade_iron", UpgradeType.TANK, 1, false);
  /** Fuel tank 2. */
  public static final DeferredItem<Item> TANK_UPGRADE_DIAMOND =
      upgrade("tank_upgrade_diamond", UpgradeType.TANK, 2, false);
  /** Bridging module. */
  public static final DeferredItem<Item> BRIDGING_MODULE =
      upgrade("bridging_module", UpgradeType.BRIDGE, 1, false);
  /** Netherite hull plating. */
  public static final DeferredItem<Item> NETHERITE_PLATING =
      upgrade("netherite_plating", UpgradeType.PLATING, 1, true);
  /** Smelting module. */
  public static final DeferredItem<Item> SMELTING_MODULE =
      upgrade("smelting_module", UpgradeType.SMELT, 1, false);
  /** Torch module. */
  public static final DeferredItem<Item> TORCH_MODULE =
      upgrade("torch_module", UpgradeType.TORCH, 1, false);

  /** The upgrade frame and all upgrades. */
  public static final List<DeferredItem<Item>> UPGRADES =
      List.of(
          UPGRADE_FRAME,
          STORAGE_UPGRADE_IRON,
          STORAGE_UPGRADE_GOLD,
          STORAGE_UPGRADE_DIAMOND,
          DRILL_UPGRADE_IRON,
          DRILL_UPGRADE_DIAMOND,
          DRILL_UPGRADE_NETHERITE,
          ENGINE_UPGRADE_IRON,
          ENGINE_UPGRADE_DIAMOND,
          TANK_UPGRADE_IRON,
          TANK_UPGRADE_DIAMOND,
          BRIDGING_MODULE,
          NETHERITE_PLATING,
          SMELTING_MODULE,
          TORCH_MODULE);

  /**
   * Registers one upgrade under name. Its factory builds a single-stack UpgradeItem that carries
   * the given type and tier. Only the tier-3 netherite drill and the netherite plating pass
   * fireproof as true, so those two drop as fire-resistant items.
   */
  private static DeferredItem<Item> upgrade(
      String name, UpgradeType type, int tier, boolean fireproof) {
    // The lambda, not the item, is stored here, so the properties below are built once when the
    // registry calls the factory.
    return ITEMS.register(
        name,
        () -> {
          // A fresh Properties per call keeps upgrades from sharing one mutable settings object.
          Item.Properties properties = new Item.Properties().stacksTo(1);
          if (fireproof) {
            // Called for its effect on properties, which is passed on below, so the return value
            // is not needed.
            properties.fireResistant();
          }
          // Tier runs 1 to 3 for storage and drill, 1 to 2 for engine and tank, and is always 1
          // for the single-tier modules.
          return new UpgradeItem(properties, type, tier);
        });
  }

  /**
   * Static holder only; never instantiated.
   */
  private ModItems() {}
}

/*
 * Registers the mod's one menu type, the drill vehicle menu, through a deferred register; the
 * holder resolves once the register has fired on the mod bus.
 */
package com.garvafen.drillvehicle;

import com.garvafen.drillvehicle.menu.DrillVehicleMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Menus registered here
 */
public final class ModMenus {

  /**
   * Keyed to the vanilla menu registry under the "drillvehicle" namespace.
   */
  public static final DeferredRegister<MenuType<?>> MENUS =
      DeferredRegister.create(Registries.MENU, "drillvehicle");

  /**
   * IMenuTypeExtension.create makes a menu type whose client-side factory also receives the extra
   * buffer the server writes when opening the menu.
   */
  public static final DeferredHolder<MenuType<?>, MenuType<DrillVehicleMenu>> DRILL_VEHICLE =
      MENUS.register("drill_vehicle", () -> IMenuTypeExtension.create(DrillVehicleMenu::new));

  private ModMenus() {}
}

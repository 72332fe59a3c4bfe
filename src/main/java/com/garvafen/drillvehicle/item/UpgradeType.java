package com.garvafen.drillvehicle.item;

/**
 * What an {@link UpgradeItem} does once installed in a drill vehicle.
 */
public enum UpgradeType {
    /**
     * Every constant needs a case in UpgradeItem's tooltip switch.
     */
    STORAGE,
    DRILL,
    ENGINE,
    TANK,
    BRIDGE,
    PLATING,
    SMELT,
    TORCH
}

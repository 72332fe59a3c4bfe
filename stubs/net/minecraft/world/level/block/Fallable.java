// Stand-in for Minecraft 1.21.1's Fallable: marks blocks affected by gravity.
package net.minecraft.world.level.block;

/**
 * Empty here; vanilla Fallable declares landing and fall-damage hooks.
 */
public interface Fallable {
}

// Stand-in for Minecraft 1.21.1's CreativeModeTab: a creative inventory tab (only named by key here).
package net.minecraft.world.item;

/**
 * Empty here, unlike the game's tab, which holds a title, an icon and its items.
 */
public class CreativeModeTab {
}

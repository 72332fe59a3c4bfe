// Stand-in for Minecraft 1.21.1's MapItem: the filled map item class.
package net.minecraft.world.item;

/**
 * Adds nothing here; the game's MapItem updates and draws its map data.
 */
public class MapItem extends Item {
    public MapItem(Properties properties) { super(properties); }
}

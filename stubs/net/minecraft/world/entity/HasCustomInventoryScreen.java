// Stand-in for Minecraft 1.21.1's HasCustomInventoryScreen: a ridden entity that opens its own inventory screen.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

public interface HasCustomInventoryScreen {
    void openCustomInventoryScreen(Player player);
}

// Stand-in for Minecraft 1.21.1's ItemUtils: swapping a used container item for its filled/emptied result.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public final class ItemUtils {
    private ItemUtils() {}

    /**
     * Uses one of {@code empty}: returns {@code result} if that was the last one, otherwise gives {@code result} to the
     * player (dropping it if the inventory is full) and returns the shrunk stack. In creative nothing is used up and
     * the result is only added when the inventory lacks it.
     */
    public static ItemStack createFilledResult(ItemStack empty, Player player, ItemStack result) {
        Inventory inventory = player.getInventory();
        if (player.getAbilities().instabuild) {
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                if (ItemStack.isSameItemSameComponents(inventory.getItem(i), result)) return empty;
            }
            inventory.add(result);
            return empty;
        }
        empty.shrink(1);
        if (empty.isEmpty()) return result;
        if (!inventory.add(result)) player.drop(result, false);
        return empty;
    }
}

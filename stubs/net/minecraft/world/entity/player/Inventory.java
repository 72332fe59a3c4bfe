// Stand-in for Minecraft 1.21.1's player Inventory: 36 main slots (0-8 hotbar), 4 armour, 1 offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SLOT_OFFHAND = 40;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    public static int getSelectionSize() { return 9; }
    public ItemStack getSelected() { return items.get(selected); }

    /** Merges into matching stacks, then empty main slots; the stack shrinks by what fit. True if all of it fit. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
                ItemStack here = items.get(i);
                // Merging checks only the 36 main slots in order, whereas Minecraft first tries
                // the selected slot and then the offhand.
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                    int move = Math.min(stack.getCount(), getMaxStackSize(here) - here.getCount());
                    if (move > 0) { here.grow(move); stack.shrink(move); }
                } else if (pass == 1 && here.isEmpty()) {
                    items.set(i, stack.split(getMaxStackSize(stack)));
                }
            }
        }
        return stack.isEmpty();
    }

    private List<ItemStack> listFor(int slot) { return slot < 36 ? items : slot < 40 ? armor : offhand; }
    private int indexFor(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    @Override public int getContainerSize() { return 41; }
    @Override public boolean isEmpty() {
        for (int i = 0; i < 41; i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }
    @Override public ItemStack getItem(int slot) { return slot < 0 || slot > 40 ? ItemStack.EMPTY : listFor(slot).get(indexFor(slot)); }
    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack s = getItem(slot);
        return s.isEmpty() || amount <= 0 ? ItemStack.EMPTY : s.split(amount);
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return s;
    }
    @Override public void setItem(int slot, ItemStack stack) { if (slot >= 0 && slot <= 40) listFor(slot).set(indexFor(slot), stack); }
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return player == this.player && !player.isRemoved(); }
    @Override public void clearContent() { for (int i = 0; i < 41; i++) setItem(i, ItemStack.EMPTY); }

    public int countItem(net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < 41; i++) if (getItem(i).is(item)) n += getItem(i).getCount();
        return n;
    }
}

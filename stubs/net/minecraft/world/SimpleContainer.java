// Stand-in for Minecraft 1.21.1's SimpleContainer: a list of stacks that tells its listeners about changes.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;
    private final List<ContainerListener> listeners = new ArrayList<>();

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    /**
     * No removeListener here, unlike Minecraft, so a listener stays for the container's whole
     * life.
     */
    public void addListener(ContainerListener l) { listeners.add(l); }

    @Override public int getContainerSize() { return size; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY; }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= size || amount <= 0 || items.get(slot).isEmpty()) return ItemStack.EMPTY;
        ItemStack taken = items.get(slot).split(amount);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        int max = getMaxStackSize(stack);
        if (!stack.isEmpty() && stack.getCount() > max) stack.setCount(max);
        setChanged();
    }

    /** Merges into stacks of the same item, then fills empty slots; returns what did not fit (the argument is not changed). */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        boolean changed = false;
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++) {
            for (int i = 0; i < size && !rest.isEmpty(); i++) {
                ItemStack held = items.get(i);
                if (pass == 0 ? held.isEmpty() || !ItemStack.isSameItemSameComponents(held, rest) : !held.isEmpty()) continue;
                int move = Math.min(rest.getCount(), getMaxStackSize(rest) - held.getCount());
                if (move <= 0) continue;
                if (pass == 0) held.grow(move);
                else items.set(i, rest.copyWithCount(move));
                rest.shrink(move);
                changed = true;
            }
        }
        if (changed) setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    public boolean canAddItem(ItemStack stack) {
        for (ItemStack held : items) {
            if (held.isEmpty() || ItemStack.isSameItemSameComponents(held, stack) && held.getCount() < getMaxStackSize(held)) return true;
        }
        return false;
    }

    @Override
    public void setChanged() {
        for (ContainerListener l : List.copyOf(listeners)) l.containerChanged(this);
    }

    @Override
    public boolean stillValid(Player player) { return true; }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    @Override
    public String toString() { return items.stream().filter(s -> !s.isEmpty()).toList().toString(); }
}

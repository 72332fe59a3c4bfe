package com.garvafen.drillvehicle.menu;

import com.garvafen.drillvehicle.ModMenus;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.item.UpgradeItem;
import com.garvafen.drillvehicle.item.UpgradeType;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Container menu for the vehicle.
 * Vehicle container: fuel (0), bucket (1), internal storage (2..109), upgrade slots (110..117);
 * storage starts at y 66, the player inventory at 136 and the hotbar at 194.
 *
 * Storage is shown one 27-slot page at a time; the page count follows the vehicle's storage
 * capacity. The menu stays valid while the vehicle is alive and within 8 blocks of the player.
 */
public class DrillVehicleMenu extends AbstractContainerMenu {
    public static final int FUEL_SLOT = 0;
    public static final int BUCKET_SLOT = 1;
    public static final int STORAGE_START = 2;
    public static final int PAGE_SIZE = 27;
    /**
     * 108 storage slots make 4 pages of 27. Upgrades start at container index 110, and the vehicle
     * has 118 slots in all.
     */
    public static final int STORAGE_MAX = 3 * 36;
    public static final int UPGRADE_START = STORAGE_START + STORAGE_MAX;
    public static final int UPGRADE_SLOTS = 8;
    public static final int VEHICLE_SLOTS = STORAGE_START + STORAGE_MAX + UPGRADE_SLOTS;
    public static final int STORAGE_Y = 66;
    public static final int PLAYER_Y = 136;
    /** Upgrade slots form a vertical column left of the menu. */
    public static final int UPGRADE_X = -21;
    public static final int UPGRADE_Y = 18;

    private final Container container;
    @Nullable
    private final DrillVehicleEntity vehicle;
    private int page;

    /** Client side: reads the vehicle's entity id from the buffer. */
    public DrillVehicleMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        // The client uses an empty container of full size. If the id does not resolve, vehicle is
        // null, so the menu is never valid and shows a capacity of 27.
        this(containerId, playerInventory, new SimpleContainer(VEHICLE_SLOTS),
                findVehicle(playerInventory, extraData.readVarInt()));
    }

    public DrillVehicleMenu(int containerId, Inventory playerInventory, Container container,
                            @Nullable DrillVehicleEntity vehicle) {
        super(ModMenus.DRILL_VEHICLE.get(), containerId);
        // Throws if the container holds fewer than 118 slots.
        checkContainerSize(container, VEHICLE_SLOTS);
        this.container = container;
        this.vehicle = vehicle;
        // Paired with the stopOpen call in removed().
        container.startOpen(playerInventory.player);

        // Fuel slot: accepts anything with a fuel value.
        addSlot(new Slot(container, FUEL_SLOT, 26, 22) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return DrillVehicleEntity.fuelValue(stack) > 0;
            }
        });
        // Bucket slot: players cannot place items here.
        addSlot(new Slot(container, BUCKET_SLOT, 134, 22) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        // Storage slots, 27 per page, every page laid out at the same position.
        for (int i = 0; i < STORAGE_MAX; i++) {
            final int column = i % 9;
            // The row wraps every page, so all pages share the same three rows. For example, i =
            // 30 gives column 3, row 0 on page 1.
            final int row = (i % PAGE_SIZE) / 9;
            addSlot(new StorageSlot(container, i, 8 + column * 18, STORAGE_Y + row * 18));
        }
        // One upgrade slot per upgrade type.
        for (UpgradeType type : UpgradeType.values()) {
            // The slot index is UPGRADE_START plus the ordinal. quickMoveStack treats menu indices
            // below VEHICLE_SLOTS as vehicle slots, which holds only with exactly UPGRADE_SLOTS
            // types.
            addSlot(new UpgradeSlot(container, type, UPGRADE_X, UPGRADE_Y + type.ordinal() * 20));
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices are 9 to 35. The hotbar below uses indices 0 to 8 at y
                // 194.
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, PLAYER_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 8 + column * 18, PLAYER_Y + 58));
        }
    }

    @Nullable
    private static DrillVehicleEntity findVehicle(Inventory playerInventory, int entityId) {
        Entity entity = playerInventory.player.level().getEntity(entityId);
        return entity instanceof DrillVehicleEntity vehicle ? vehicle : null;
    }

    public float getFuelFraction() {
        return vehicle != null ? vehicle.getFuelFraction() : 0.0f;
    }

    public int capacity() {
        return vehicle != null ? vehicle.getStorageCapacity() : PAGE_SIZE;
    }

    public int pageCount() {
        // Integer division: a capacity of 54 gives 2 pages. Anything under 27 still gives 1.
        return Math.max(1, capacity() / PAGE_SIZE);
    }

    public int getPage() {
        // Clamped again on read because the capacity can shrink after the page was set.
        return Math.min(page, pageCount() - 1);
    }

    public void setPage(int requested) {
        this.page = Mth.clamp(requested, 0, pageCount() - 1);
    }

    /** True when any slot past the first page holds an item. */
    public boolean hasItemsBeyondFirstPage() {
        for (int i = PAGE_SIZE; i < STORAGE_MAX; i++) {
            if (!container.getItem(STORAGE_START + i).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        // The squared distance must stay under 64, which is 8 blocks.
        return vehicle != null && vehicle.isAlive() && player.distanceToSqr(vehicle) < 8.0 * 8.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (slotIndex < VEHICLE_SLOTS) {
            // Vehicle to player. With reverse set to true, the player slots are filled starting
            // from the last one, the hotbar end.
            if (!slot.mayPickup(player) || !moveItemStackTo(stack, VEHICLE_SLOTS, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            boolean moved = false;
            // Damageable items never go to the fuel slot, even if they have a fuel value.
            if (!stack.isDamageableItem() && DrillVehicleEntity.fuelValue(stack) > 0) {
                moved |= moveItemStackTo(stack, FUEL_SLOT, FUEL_SLOT + 1, false);
            }
            if (!stack.isEmpty() && stack.getItem() instanceof UpgradeItem upgrade) {
                int slotIdx = UPGRADE_START + upgrade.type().ordinal();
                moved |= moveItemStackTo(stack, slotIdx, slotIdx + 1, false);
            }
            if (!stack.isEmpty()) {
                // Across all storage pages in one quick-move.
                moved |= moveItemStackTo(stack, STORAGE_START, STORAGE_START + capacity(), false);
            }
            // Returning EMPTY when nothing moved ends the caller's repeated quick-move.
            if (!moved) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // An unchanged count also returns EMPTY, for the same reason.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }

    /** Storage slot that is only active on the page currently being viewed. */
    private final class StorageSlot extends Slot {
        private final int storageIndex;

        private StorageSlot(Container container, int index, int x, int y) {
            super(container, STORAGE_START + index, x, y);
            this.storageIndex = index;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Only blocks placing. Items already beyond the capacity can still be taken out.
            return storageIndex < capacity();
        }

        @Override
        public boolean isActive() {
            // The page is storageIndex / 27. For example, index 60 shows only on page 2.
            return storageIndex < capacity() && storageIndex / PAGE_SIZE == getPage();
        }
    }

    /** Upgrade slot for one type; the storage upgrade cannot be taken out while later pages hold items. */
    private final class UpgradeSlot extends Slot {
        private final UpgradeType type;

        private UpgradeSlot(Container container, UpgradeType type, int x, int y) {
            super(container, UPGRADE_START + type.ordinal(), x, y);
            this.type = type;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.getItem() instanceof UpgradeItem upgrade && upgrade.type() == type;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean mayPickup(Player player) {
            // Keeping the storage upgrade in place while later pages hold items keeps those items
            // reachable.
            return type != UpgradeType.STORAGE || !hasItemsBeyondFirstPage();
        }
    }
}

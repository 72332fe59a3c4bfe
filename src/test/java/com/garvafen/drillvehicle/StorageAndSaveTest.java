/*
 * Tests the drill's menu, its upgrade slots, the growth and shrinking of storage, spilling when
 * storage is full, and the save and load round trip. Setup seats a fuelled player in a drill at
 * the origin and makes that player the sender of toggles, which teardown clears. Menu tests open
 * the menu through openCustomInventoryScreen and shift-click with quickMoveStack. They address
 * storage slot n as menu index 2 + n, the fuel and upgrade slots through DrillVehicleMenu
 * constants, and the player's inventory slot i as HOTBAR + i.
 */
package com.garvafen.drillvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.item.UpgradeType;
import com.garvafen.drillvehicle.menu.DrillVehicleMenu;
import com.garvafen.drillvehicle.network.ToggleMessage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Vehicle storage, upgrades and menu (J14, J15, J29), and saving and loading a vehicle. */
class StorageAndSaveTest {

    /**
     * This is the menu index that shows the player's inventory slot 0; the tests fill inventory
     * slots 0..2 and shift-click HOTBAR + 0..2.
     */
    private static final int HOTBAR = 145;
    private ServerLevel level;
    private ServerPlayer player;
    private DrillVehicleEntity drill;

    @BeforeEach
    void seatFuelledDriver() {
        level = TestHost.level();
        // The floor covers z -3 to 16, under the player and ahead of the drill.
        TestHost.fill(level, -6, 63, -3, 6, 63, 16, Blocks.STONE.defaultBlockState());
        player = TestHost.player(level, 0.5, 64, -2.5);
        drill = TestHost.spawn(level, ModEntities.DRILL_VEHICLE.get(), 0.5, 64, 0.5);
        // A coal block first, then an empty hand; the assert confirms the player is seated.
        use(new ItemStack(Items.COAL_BLOCK));
        use(ItemStack.EMPTY);
        assertTrue(drill.hasPassenger(player));
        PacketDistributor.sender = player;
    }

    @AfterEach
    void clearSender() {
        PacketDistributor.sender = null;
    }

    /** J29, J15, J14: shift-clicks route fuel, upgrade and loot; a storage upgrade adds a page the Container view sees. */
    @Test
    void menuRoutesFuelUpgradeAndLootAndBack() {
        DrillVehicleMenu menu = open();
        Inventory inv = player.getInventory();
        inv.setItem(0, new ItemStack(Items.COAL, 3));
        inv.setItem(1, new ItemStack(ModItems.STORAGE_UPGRADE_IRON.get()));
        inv.setItem(2, new ItemStack(Items.COBBLESTONE, 10));
        // One shift-click each: the coal goes to the fuel slot, the upgrade to the STORAGE upgrade
        // slot and the cobblestone to storage slot 0.
        for (int i = 0; i < 3; i++) menu.quickMoveStack(player, HOTBAR + i);
        assertStack(Items.COAL, 3, menu.getSlot(DrillVehicleMenu.FUEL_SLOT).getItem());
        assertStack(ModItems.STORAGE_UPGRADE_IRON.get(), 1, upgradeSlot(menu, UpgradeType.STORAGE));
        assertStack(Items.COBBLESTONE, 10, drill.getItem(0));
        // The iron storage upgrade takes storage from 27 to 54 slots.
        assertEquals(54, drill.getContainerSize());
        // A hopper's insert at the last index of page two lands in the vehicle's storage slot 55.
        drill.setItem(53, new ItemStack(Items.DIRT, 5));
        // Menu index 2 + 53 shows what setItem(53) wrote, so the menu and the container view share
        // the second page.
        assertStack(Items.DIRT, 5, menu.getSlot(2 + 53).getItem());
        // Shift-clicking menu index 2, which is storage slot 0, moves the 10 cobblestone back to
        // the player.
        menu.quickMoveStack(player, 2);
        assertEquals(10, inv.countItem(Items.COBBLESTONE));
        assertTrue(drill.getItem(0).isEmpty());
    }

    /** J15: an upgrade goes only to its own slot, one at a time, and sets its tier. */
    @Test
    void upgradesFitOnlyTheirOwnSlot() {
        DrillVehicleMenu menu = open();
        var drillSlot = menu.getSlot(DrillVehicleMenu.UPGRADE_START + UpgradeType.DRILL.ordinal());
        // The DRILL slot refuses both a storage upgrade and a plain block.
        assertFalse(drillSlot.mayPlace(new ItemStack(ModItems.STORAGE_UPGRADE_IRON.get())));
        assertFalse(drillSlot.mayPlace(new ItemStack(Items.STONE)));
        player.getInventory().setItem(0, new ItemStack(ModItems.DRILL_UPGRADE_DIAMOND.get(), 2));
        // Of a stack of 2 diamond drill upgrades only 1 moves; the drill tier reads 2 and storage
        // stays at 27.
        menu.quickMoveStack(player, HOTBAR);
        assertStack(ModItems.DRILL_UPGRADE_DIAMOND.get(), 1, drillSlot.getItem());
        assertEquals(2, drill.upgradeTier(UpgradeType.DRILL));
        assertEquals(0, drill.upgradeTier(UpgradeType.STORAGE));
        assertEquals(27, drill.getContainerSize());
    }

    /** J15: the storage upgrade stays while page two holds items; taking it out shrinks storage. */
    @Test
    void storageUpgradeStaysWhileLaterPagesHoldItems() {
        DrillVehicleMenu menu = open();
        player.getInventory().setItem(0, new ItemStack(ModItems.STORAGE_UPGRADE_IRON.get()));
        menu.quickMoveStack(player, HOTBAR);
        drill.setItem(30, new ItemStack(Items.DIRT, 5));
        int upgrade = DrillVehicleMenu.UPGRADE_START + UpgradeType.STORAGE.ordinal();
        // With dirt in storage slot 30, beyond the first 27, the upgrade will not move and the
        // call returns an empty stack.
        assertTrue(menu.quickMoveStack(player, upgrade).isEmpty());
        assertEquals(54, drill.getContainerSize());
        // Emptying slot 30 first lets the upgrade come out, and storage shrinks back to 27.
        menu.quickMoveStack(player, 2 + 30);
        menu.quickMoveStack(player, upgrade);
        assertEquals(1, player.getInventory().countItem(ModItems.STORAGE_UPGRADE_IRON.get()));
        assertEquals(27, drill.getContainerSize());
        assertEquals(0, drill.upgradeTier(UpgradeType.STORAGE));
    }

    /** J14, J6: a drill with full storage spills what it digs at the block and warns the driver. */
    @Test
    void fullStorageSpillsAndWarns() {
        wall();
        // Every slot gets a full stack of dirt, so nothing that is mined can be stored.
        for (int i = 0; i < drill.getContainerSize(); i++) drill.setItem(i, new ItemStack(Items.DIRT, 64));
        PacketDistributor.sendToServer(new ToggleMessage(ToggleMessage.DRILL));
        for (int t = 0; t < 40; t++) level.tick();
        // The stone at (0, 65, 3) is dug out, and its cobblestone lies nearby as an item entity.
        assertTrue(level.getBlockState(new BlockPos(0, 65, 3)).isAir());
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(-6, 60, 0, 7, 72, 10)).stream()
                .anyMatch(e -> e.getItem().is(Items.COBBLESTONE)));
        assertEquals("message.drillvehicle.storage_full", TestHost.lastMessage(player));
        // The last slot still holds exactly 64 dirt, so nothing was merged into it or replaced.
        assertEquals(64, drill.getItem(26).getCount());
    }

    /** Save and load: fuel, items, upgrades, shaft mode, slope and headlights come back. */
    @Test
    void saveAndLoadKeepsTheVehicle() {
        DrillVehicleMenu menu = open();
        player.getInventory().setItem(0, new ItemStack(ModItems.TANK_UPGRADE_IRON.get()));
        menu.quickMoveStack(player, HOTBAR);
        // With the tank upgrade fitted, three more coal blocks push fuel past 80000.
        for (int i = 0; i < 3; i++) use(new ItemStack(Items.COAL_BLOCK));
        drill.setItem(4, new ItemStack(Items.RAW_IRON, 7));
        // Each toggle is sent once: after reload the headlights are on, the slope reads 1 and
        // shaft mode is set.
        for (int kind : new int[] {ToggleMessage.HEADLIGHTS, ToggleMessage.SLOPE, ToggleMessage.TRANSFORM}) {
            PacketDistributor.sendToServer(new ToggleMessage(kind));
        }
        assertTrue(drill.getFuel() > 80_000);
        DrillVehicleEntity copy = reload(drill);
        assertEquals(drill.getFuel(), copy.getFuel());
        assertStack(Items.RAW_IRON, 7, copy.getItem(4));
        assertEquals(1, copy.upgradeTier(UpgradeType.TANK));
        assertTrue(copy.isShaftMode());
        assertEquals(1, copy.getSlope());
        assertTrue(copy.isHeadlightsOn());
    }

    /** Save and load, J25: a reloaded autopilot keeps its drill on and digs on. */
    @Test
    void reloadedAutopilotKeepsDigging() {
        wall();
        player.stopRiding();
        drill.startPlan(player, 0, new int[] {0}, new int[] {20});
        // The copy is built from the saved tag, then the original is discarded before the copy
        // joins the level, so only the copy digs.
        DrillVehicleEntity copy = reload(drill);
        drill.discard();
        level.addFreshEntity(copy);
        assertTrue(copy.isAutopilot());
        assertTrue(copy.isDrillOn());
        for (int t = 0; t < 40; t++) level.tick();
        assertTrue(level.getBlockState(new BlockPos(0, 65, 3)).isAir());
    }

    /** A stone wall two blocks south of the drill's nose. */
    private void wall() {
        // Stone fills x -6..6, y 64..70, z 2..8.
        TestHost.fill(level, -6, 64, 2, 6, 70, 8, Blocks.STONE.defaultBlockState());
    }

    private void use(ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        drill.interact(player, InteractionHand.MAIN_HAND);
    }

    private DrillVehicleMenu open() {
        drill.openCustomInventoryScreen(player);
        // assertInstanceOf both checks the open menu and returns it cast to DrillVehicleMenu.
        return assertInstanceOf(DrillVehicleMenu.class, player.containerMenu);
    }

    private static ItemStack upgradeSlot(DrillVehicleMenu menu, UpgradeType type) {
        return menu.getSlot(DrillVehicleMenu.UPGRADE_START + type.ordinal()).getItem();
    }

    private DrillVehicleEntity reload(DrillVehicleEntity vehicle) {
        // saveWithoutId writes the entity's data without its type id, and load reads it into a
        // fresh drill; the copy is not added to the level here.
        CompoundTag tag = vehicle.saveWithoutId(new CompoundTag());
        DrillVehicleEntity copy = ModEntities.DRILL_VEHICLE.get().create(level);
        copy.load(tag);
        return copy;
    }

    private static void assertStack(Item item, int count, ItemStack stack) {
        assertTrue(stack.is(item), stack.toString());
        assertEquals(count, stack.getCount());
    }
}

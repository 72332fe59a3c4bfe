/*
 * Tests driving physics on a client-side machine and fuel handling on the server. Driving tests
 * get a fresh client level per machine from clientDrill, seat a local player and step it with
 * drive, which ticks that level and answers the last step south. Server tests use this instance's
 * level and player through spawn, drillOn, fuelSlot and roll. Fuel values follow one trace
 * throughout: an item's base burn value times fuelMultiplier, so coal's 1600 gives 3200 by default
 * and 160 at 0.1. restore undoes every config change after each test and clears the packet sender
 * that drillOn leaves set.
 */
package com.garvafen.drillvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.network.ToggleMessage;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Driving on the rider's client (J4), refuelling and burning fuel (J5), and DrillFuels' rules. */
class DriveAndFuelTest {

    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final InteractionHand HAND = InteractionHand.MAIN_HAND;

    /**
     * Built anew for each test, since JUnit creates a new instance per test method by default; the
     * player starts at z -4, north of the spawned machine.
     */
    private final ServerLevel level = TestHost.level();
    private final ServerPlayer player = TestHost.player(level, 0.5, 64, -4);

    /** A stone floor at y 63 under the server level's spawn spot. */
    @BeforeEach
    void floor() {
        // The floor reaches z 40 so a machine driven south stays supported.
        TestHost.fill(level, -8, 63, -8, 8, 63, 40, STONE);
    }

    @AfterEach
    void restore() {
        // Puts back every config value a test changed.
        DrillVehicleConfig.COMMON_SPEC.resetToDefaults();
        PacketDistributor.sender = null;
    }

    /** J4: forward input drives the machine south, sideways input turns it, reverse runs at 60% of forward. */
    @Test
    void riderInputDrivesAndTurnsOnTheClient() {
        DrillVehicleEntity drill = clientDrill(1000);
        rider(drill).zza = 1f;
        // drive answers only the last tick's step, so after 40 ticks the speed has settled.
        double forward = drive(drill, 40);
        rider(drill).zza = -1f;
        double back = drive(drill, 40);
        // 2.4 blocks a second at 20 ticks a second is 0.12 per tick.
        assertEquals(2.4 / 20, forward, 1e-4);
        // Reverse runs the other way at 60% of forward, so the ratio is -0.6.
        assertEquals(-0.6, back / forward, 1e-3);
        // Forward input is cleared so that only turning acts.
        rider(drill).zza = 0f;
        rider(drill).xxa = 1f;
        drive(drill, 10);
        // From yaw 0, ten ticks of sideways input reach -25 degrees.
        assertEquals(-25f, drill.getYRot(), 1e-3f);
    }

    /** J4: it climbs a one-block step, stops with its drill short of a wall, falls when unsupported. */
    @Test
    void climbsStepsStopsAtWallsAndFalls() {
        DrillVehicleEntity drill = clientDrill(1000);
        // A one-block step from z 4 and, on it, a wall three blocks high from z 12, all in the
        // drill's own client level.
        TestHost.fill(drill.level(), -4, 64, 4, 4, 64, 30, STONE);
        TestHost.fill(drill.level(), -4, 65, 12, 4, 67, 30, STONE);
        rider(drill).zza = 1f;
        drive(drill, 150);
        // Standing on the step: the floor at 63 plus one.
        assertEquals(65.0, drill.getY(), 1e-6);
        // The drill's tip probes reach 4.5 ahead: it halts there, not when the hull (1.375) touches.
        assertEquals(12 - 4.5, drill.getZ(), 0.01);

        DrillVehicleEntity falling = clientDrill(1000);
        // Six blocks above its own level's floor, with no input.
        falling.moveTo(0.5, 70, 0.5, 0f, 0f);
        drive(falling, 30);
        // It lands on top of the floor at y 64.
        assertEquals(64.0, falling.getY(), 1e-6);
    }

    /** J4: blocks waiting ahead of the drill (server tick) hold the rider's client until cleared. */
    @Test
    void busyDrillHeadHoldsTheMachine() {
        // The wall exists only in the server level.
        TestHost.fill(level, -4, 64, 2, 4, 68, 9, STONE);
        DrillVehicleEntity server = drillOn(Items.COAL_BLOCK);
        // One server tick so the drill head meets the wall and sets its synced flag.
        level.tick();
        // The client's level has no wall: only the synced flag can hold it.
        DrillVehicleEntity client = clientDrill(0);
        // Copies the server's changed synced values into the client copy; these must carry fuel
        // too, since the copy starts empty yet drives once the head is clear.
        client.getEntityData().assignValues(server.getEntityData().packDirty());
        rider(client).zza = 1f;
        drive(client, 20);
        // Still at its start z 0.5 after 20 ticks of full forward input.
        assertEquals(0.5, client.getZ(), 1e-9);

        TestHost.fill(level, -4, 64, 2, 4, 68, 9, Blocks.AIR.defaultBlockState());
        level.tick();
        // packDirty answers only values changed since the last pack, so this carries the cleared
        // flag.
        client.getEntityData().assignValues(server.getEntityData().packDirty());
        drive(client, 20);
        assertTrue(client.getZ() > 1.0, "moves once the head is clear: " + client.getZ());
    }

    /** J4, J5: an empty tank won't drive (no_fuel); running dry turns the drill off (no_fuel). */
    @Test
    void emptyTankNeitherDrivesNorDrills() {
        // An empty tank, with the rider holding forward for 40 ticks.
        DrillVehicleEntity drill = clientDrill(0);
        rider(drill).zza = 1f;
        drive(drill, 40);
        assertEquals(0.5, drill.getZ(), 1e-9);
        assertEquals("message.drillvehicle.no_fuel", TestHost.lastMessage(rider(drill)));

        // At 0.1 one coal gives 1600 x 0.1 = 160.
        DrillVehicleConfig.FUEL_MULTIPLIER.set(0.1);
        DrillVehicleEntity server = drillOn(Items.COAL);
        assertEquals(160, server.getFuel());
        // At one unit a tick, 160 ticks empty the tank exactly.
        TestHost.tick(level, 160);
        assertEquals(0, server.getFuel());
        assertFalse(server.isDrillOn());
        assertEquals("message.drillvehicle.no_fuel", TestHost.lastMessage(player));
    }

    /** J5: coal, charcoal, a coal block and a lava bucket go in by hand, the bucket comes back. */
    @Test
    void refuelsByHandAndGivesTheBucketBack() {
        DrillVehicleEntity drill = spawn();
        // Running totals: coal 3200, charcoal another 3200, a coal block 32000 and a lava bucket
        // 40000.
        int[] tank = {3200, 6400, 38400, 78400};
        Item[] fuels = {Items.COAL, Items.CHARCOAL, Items.COAL_BLOCK, Items.LAVA_BUCKET};
        for (int i = 0; i < fuels.length; i++) {
            player.setItemInHand(HAND, new ItemStack(fuels[i]));
            drill.interact(player, HAND);
            assertEquals(tank[i], drill.getFuel());
        }
        // Only the lava bucket leaves something, and the empty bucket replaces the held stack.
        assertSame(Items.BUCKET, player.getMainHandItem().getItem());
        assertEquals("message.drillvehicle.fuel_level", TestHost.lastMessage(player));
    }

    /** J5: fuel bigger than the tank fits a near-empty one; a full tank refuses by hand and slot. */
    @Test
    void fullTankRefusesFuel() {
        // A tank of 1000 is smaller than one lava bucket's 40000.
        DrillVehicleConfig.FUEL_CAPACITY.set(1000);
        DrillVehicleEntity drill = spawn();
        player.setItemInHand(HAND, new ItemStack(Items.LAVA_BUCKET));
        drill.interact(player, HAND);
        // The bucket is taken whole and the tank stops at its capacity.
        assertEquals(1000, drill.getFuel());
        player.setItemInHand(HAND, new ItemStack(Items.COAL));
        drill.interact(player, HAND);
        assertEquals("message.drillvehicle.tank_full", TestHost.lastMessage(player));
        // The refused coal stays in the hand.
        assertEquals(1, player.getMainHandItem().getCount());

        AbstractContainerMenu menu = fuelSlot(drill, new ItemStack(Items.COAL));
        // Two 4-tick feed cycles pass without the slot's coal being taken.
        TestHost.tick(level, 8);
        assertEquals(1, menu.slots.get(0).getItem().getCount());
        assertEquals(1000, drill.getFuel());
    }

    /** J5: the fuel slot feeds the tank one item every 4 server ticks and puts the empty bucket in slot 1. */
    @Test
    void fuelSlotFeedsTheTank() {
        DrillVehicleEntity drill = spawn();
        AbstractContainerMenu menu = fuelSlot(drill, new ItemStack(Items.LAVA_BUCKET));
        // One 4-tick cycle feeds the whole bucket: 40000 into an empty tank.
        TestHost.tick(level, 4);
        assertEquals(40000, drill.getFuel());
        assertTrue(menu.slots.get(0).getItem().isEmpty());
        assertSame(Items.BUCKET, menu.slots.get(1).getItem().getItem());

        player.getInventory().setItem(0, new ItemStack(Items.COAL, 2));
        // The last nine slots of this menu are the hotbar, so this shift-clicks hotbar slot 0 into
        // the fuel slot.
        menu.quickMoveStack(player, menu.slots.size() - 9);
        TestHost.tick(level, 4);
        // Only one of the two coals is fed per cycle: 40000 + 3200.
        assertEquals(43200, drill.getFuel());
        assertEquals(1, menu.slots.get(0).getItem().getCount());
    }

    /** J5: the running drill burns 1 a tick, moving adds 1, and a creative driver burns nothing. */
    @Test
    void burnsWhileDrillingAndMovingButNotForCreative() {
        // A coal block fills 32000.
        DrillVehicleEntity drill = drillOn(Items.COAL_BLOCK);
        TestHost.tick(level, 10);
        // Standing still the running drill burns 1 a tick.
        assertEquals(32000 - 10, drill.getFuel());
        roll(drill, 10);
        // Moving adds 1 a tick, so 10 more ticks cost 20 and the total reaches 30.
        assertEquals(32000 - 30, drill.getFuel());
        // Gives the player creative's instant-build ability; from here nothing more is burned.
        player.getAbilities().instabuild = true;
        roll(drill, 10);
        assertEquals(32000 - 30, drill.getFuel());
    }

    /** DrillFuels: item entries beat tags and classic values, bare entries burn like coal, 0 disables. */
    @Test
    void customFuelsOverrideAndDisable() {
        // A tag value, an item value for coal, a bare tag entry and a zero for the lava bucket.
        DrillVehicleConfig.CUSTOM_FUELS.set(List.of("#minecraft:coals=500", "minecraft:coal=4000",
                "#minecraft:logs", "minecraft:lava_bucket=0"));
        // The item entry beats the tag: 4000 doubled by the default multiplier.
        assertEquals(8000, value(Items.COAL));
        // Charcoal matches only the tag: 500 doubled.
        assertEquals(1000, value(Items.CHARCOAL));
        // A bare entry takes coal's 1600, doubled.
        assertEquals(3200, value(Items.OAK_LOG));

        DrillVehicleEntity drill = spawn();
        player.setItemInHand(HAND, new ItemStack(Items.LAVA_BUCKET));
        drill.interact(player, HAND);
        // A zero value refuses the bucket: the tank stays empty and the bucket stays in hand.
        assertEquals(0, drill.getFuel());
        assertSame(Items.LAVA_BUCKET, player.getMainHandItem().getItem());
    }

    /** DrillFuels: furnace fuels need minimumBurnTime, classic ones don't; fuelMultiplier scales. */
    @Test
    void furnaceFuelsNeedTheMinimumBurnTime() {
        // A log's 300 furnace ticks fall short of the default minimum burn time.
        assertEquals(0, value(Items.OAK_LOG));
        DrillVehicleConfig.MIN_BURN_TIME.set(300);
        // With a minimum of 300 the log qualifies: 300 doubled.
        assertEquals(600, value(Items.OAK_LOG));
        DrillVehicleConfig.MIN_BURN_TIME.set(50000);
        // Lava is a classic fuel, so even a 50000 minimum leaves its 20000, doubled.
        assertEquals(40000, value(Items.LAVA_BUCKET));
        DrillVehicleConfig.FURNACE_FUELS.set(false);
        DrillVehicleConfig.MIN_BURN_TIME.set(0);
        // With furnace fuels off the log is worth nothing, even with no minimum.
        assertEquals(0, value(Items.OAK_LOG));
        DrillVehicleConfig.FUEL_MULTIPLIER.set(0.5);
        // 1600 x 0.5 = 800.
        assertEquals(800, value(Items.COAL));
    }

    private DrillVehicleEntity spawn() {
        return TestHost.spawn(level, ModEntities.DRILL_VEHICLE.get(), 0.5, 64, 0.5);
    }

    /** A drill fuelled by hand, the player aboard, the drill switched on by the V key's packet. */
    private DrillVehicleEntity drillOn(Item fuel) {
        DrillVehicleEntity drill = spawn();
        player.setItemInHand(HAND, new ItemStack(fuel));
        // The first interaction feeds the single held item into the tank; the second, with the
        // hand now empty, seats the player.
        drill.interact(player, HAND);
        drill.interact(player, HAND);
        // The sender stays set after this helper returns; restore clears it.
        PacketDistributor.sender = player;
        PacketDistributor.sendToServer(new ToggleMessage(ToggleMessage.DRILL));
        assertTrue(drill.isDrillOn());
        return drill;
    }

    /** Seats the player, opens the vehicle menu and shift-clicks the stack from the hotbar into the fuel slot. */
    private AbstractContainerMenu fuelSlot(DrillVehicleEntity drill, ItemStack stack) {
        // Seats the player with an empty hand only when not already aboard.
        if (!drill.hasPassenger(player)) {
            player.setItemInHand(HAND, ItemStack.EMPTY);
            drill.interact(player, HAND);
        }
        drill.openCustomInventoryScreen(player);
        AbstractContainerMenu menu = player.containerMenu;
        Item item = stack.getItem();
        player.getInventory().setItem(0, stack);
        // The hotbar is the menu's last nine slots, so this moves hotbar slot 0.
        menu.quickMoveStack(player, menu.slots.size() - 9);
        // Checks the item landed in slot 0, the fuel slot.
        assertSame(item, menu.slots.get(0).getItem().getItem());
        return menu;
    }

    /** A drill facing south in a client level, with the fuel the server synced, the local player aboard. */
    private static DrillVehicleEntity clientDrill(int fuel) {
        // Each call builds its own client level and floor, so machines from different calls never
        // share terrain.
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        TestHost.fill(level, -8, 63, -8, 8, 63, 40, STONE);
        DrillVehicleEntity drill = ModEntities.DRILL_VEHICLE.get().create(level);
        // Yaw 0 faces south, so forward motion increases z.
        drill.moveTo(0.5, 64, 0.5, 0f, 0f);
        level.addFreshEntity(drill);
        // Set directly, since this copy never hears from a server.
        drill.setFuel(fuel);
        // The local player becomes the controlling passenger that rider answers.
        assertTrue(new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Driver")).startRiding(drill));
        return drill;
    }

    private static Player rider(DrillVehicleEntity drill) {
        // A cast of the controlling passenger, which is null when nobody is aboard.
        return (Player) drill.getControllingPassenger();
    }

    /** Ticks the client level's entities; answers the machine's last step south. */
    private static double drive(DrillVehicleEntity drill, int ticks) {
        // Runs only the entity ticks of the client level.
        for (int tick = 0; tick < ticks; tick++) ((ClientLevel) drill.level()).tickEntities();
        // zo is the z at the start of the last tick, so this is the last step and not the distance
        // covered.
        return drill.getZ() - drill.zo;
    }

    /** Server ticks, each moving the machine 0.1 south as the rider's move-vehicle packets would. */
    private void roll(DrillVehicleEntity drill, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            // Moves 0.1 along z, then a full server tick sees the changed position.
            drill.setPos(drill.getX(), drill.getY(), drill.getZ() + 0.1);
            level.tick();
        }
    }

    private static int value(Item item) {
        return DrillVehicleEntity.fuelValue(new ItemStack(item));
    }
}

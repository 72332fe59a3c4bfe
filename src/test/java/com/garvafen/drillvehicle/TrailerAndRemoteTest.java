/*
 * Tests the trailer's hitch, storage and breaking, linking the remote, autopilot plans and their
 * stop, and machines parked on CityWorld construction lots. Each test instance gets a new level
 * and a player at (3.5, 64, -6.5), who is made the packet sender when the instance is built and
 * cleared after each test. Key presses and plan or stop payloads go through PacketDistributor as
 * if from that player, and outcomes are read back as translation keys through said(). Helpers lay
 * the stone floor and drill at the origin, seat or fuel and link, and place trailers through the
 * item's own useOn. CityWorld tests run inside withCityWorld, which turns the mod on, sets the
 * site chance to 100 and restores all of it afterwards.
 */
package com.garvafen.drillvehicle;

import static net.minecraft.world.InteractionHand.MAIN_HAND;
import static org.junit.jupiter.api.Assertions.*;

import com.garvafen.drillvehicle.compat.CityWorldSites;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.entity.TrailerEntity;
import com.garvafen.drillvehicle.item.DrillRemoteItem;
import com.garvafen.drillvehicle.network.PlanMessage;
import com.garvafen.drillvehicle.network.StopMessage;
import com.garvafen.drillvehicle.network.ToggleMessage;

import me.daddychurchill.CityWorld.api.CityWorldAPI;
import me.daddychurchill.CityWorld.api.LotInfo;
import me.daddychurchill.CityWorld.api.LotStyle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The trailer, the remote and its autopilot, and machines parked in CityWorld lots. */
class TrailerAndRemoteTest {

    /**
     * JUnit builds a new instance for each test method, so these initializers give every test its
     * own level and player.
     */
    private final ServerLevel level = TestHost.level();
    private final ServerPlayer player = TestHost.player(level, 3.5, 64, -6.5);

    {
        // An instance initializer runs after the field initializers above, so player is already
        // set when it becomes the sender.
        PacketDistributor.sender = player;
    }

    @AfterEach
    void reset() {
        // Cleared so a later test cannot send packets as this test's player.
        PacketDistributor.sender = null;
    }

    /** J22: J hitches the trailer placed behind, which then follows the hitch; J again unhitches. */
    @Test
    void hitchedTrailerFollowsTheMachine() {
        DrillVehicleEntity drill = ridden(machine());
        TrailerEntity trailer = trailer(0, -5);
        TestHost.press(ToggleMessage.HITCH);
        assertEquals("message.drillvehicle.trailer_on", said());
        drill.setPos(0.5, 64, 3.5); // the rider's client moved it
        // Three ticks give the hitched trailer time to follow the drill's new position.
        TestHost.tick(level, 3);
        // A squared distance within 0.01 means the trailer's eye point is within 0.1 block of the
        // hitch.
        assertEquals(0, trailer.eyePos().distanceToSqr(drill.hitchPos()), 0.01);
        TestHost.press(ToggleMessage.HITCH);
        assertEquals("message.drillvehicle.trailer_off", said());
        assertFalse(trailer.isHitched());
    }

    /** J22 rules: only a free trailer close to the hitch is taken; none in shaft mode; a lost tow lets go. */
    @Test
    void hitchNeedsAFreeTrailerAtTheHitch() {
        DrillVehicleEntity drill = ridden(machine());
        // A trailer at z -8 is too far from the hitch of a drill at z 0.5; the one at -5 below is
        // close enough, but it is already taken.
        trailer(0, -8);
        TestHost.press(ToggleMessage.HITCH);
        assertEquals("message.drillvehicle.trailer_none", said());
        TrailerEntity other = trailer(0, -5);
        DrillVehicleEntity second = TestHost.spawn(level, ModEntities.DRILL_VEHICLE.get(), 0.5, 64, 0.5);
        // Hitched to a second drill, this trailer is close but not free, so the press still finds
        // none.
        other.hitchTo(second);
        TestHost.press(ToggleMessage.HITCH);
        assertEquals("message.drillvehicle.trailer_none", said());
        second.discard();
        // 102 ticks pass the 100-tick limit after the tow is discarded.
        TestHost.tick(level, 102);
        assertFalse(other.isHitched(), "a tow gone 100 ticks is let go");
        // After the transform the drill is in shaft mode, where hitching is refused with its own
        // message.
        TestHost.press(ToggleMessage.TRANSFORM);
        TestHost.press(ToggleMessage.HITCH);
        assertEquals("message.drillvehicle.trailer_shaft", said());
    }

    /** J22: the trailer opens a six-row chest over its storage; a hitched trailer restocks the fuel slot. */
    @Test
    void trailerStorageRestocksFuel() {
        DrillVehicleEntity drill = ridden(machine());
        TrailerEntity trailer = trailer(0, -5);
        // Slot 9 is the first main inventory slot after the nine hotbar slots.
        player.getInventory().setItem(9, new ItemStack(Items.COAL, 5));
        trailer.interact(player, MAIN_HAND);
        ChestMenu menu = assertInstanceOf(ChestMenu.class, player.containerMenu);
        assertEquals(6, menu.getRowCount());
        // In the six-row chest, slots 0 to 53 are the trailer's and 54 is player inventory slot 9,
        // so the quick move sends the coal into the trailer, where it lands in slot 0.
        menu.quickMoveStack(player, 54);
        assertEquals(5, trailer.getItem(0).getCount());
        TestHost.press(ToggleMessage.HITCH);
        int fuel = drill.getFuel();
        // The hitch is made first; only then do these ticks give the drill time to draw the coal
        // and burn it.
        TestHost.tick(level, 25);
        assertTrue(trailer.isEmpty());
        assertTrue(drill.getFuel() > fuel, "coal from the trailer was burnt");
    }

    /** J22: sneak-use picks up an empty trailer only; four hits break a loaded one and drop it all. */
    @Test
    void trailerPickUpAndBreak() {
        TrailerEntity trailer = trailer(0, -5);
        trailer.setItem(0, new ItemStack(Items.COAL, 3));
        player.setShiftKeyDown(true);
        trailer.interact(player, MAIN_HAND);
        assertEquals("message.drillvehicle.trailer_not_empty", said());
        // Each hit deals 1 damage; the first three leave the trailer standing.
        for (int hit = 0; hit < 3; hit++) trailer.hurt(level.damageSources().playerAttack(player), 1);
        assertTrue(trailer.isAlive(), "three hits are not enough");
        trailer.hurt(level.damageSources().playerAttack(player), 1);
        assertFalse(trailer.isAlive());
        // Comparing sets ignores stack counts and repeats; only which items dropped near the
        // trailer counts.
        assertEquals(java.util.Set.of(Items.COAL, ModItems.TRAILER.get()), java.util.Set.copyOf(level.getEntitiesOfClass(
                ItemEntity.class, new AABB(-9, 60, -12, 9, 70, 2)).stream().map(e -> e.getItem().getItem()).toList()));
        TrailerEntity empty = trailer(0, -5);
        // Shift is still held from above; with the trailer empty the same sneak-use now removes it
        // and gives back the item.
        empty.interact(player, MAIN_HAND);
        assertTrue(empty.isRemoved());
        assertEquals(1, player.getInventory().countItem(ModItems.TRAILER.get()));
    }

    /** J23: using the remote on the drill links it; other machines refuse. */
    @Test
    void remoteLinksToTheDrillOnly() {
        DrillVehicleEntity drill = machine();
        // The bulldozer is spawned with the same entity class, so the remote must tell the types
        // apart.
        DrillVehicleEntity dozer = TestHost.spawn(level, ModEntities.BULLDOZER.get(), 8.5, 64, 8.5);
        ItemStack remote = new ItemStack(ModItems.DRILL_REMOTE.get());
        player.setItemInHand(MAIN_HAND, remote);
        dozer.interact(player, MAIN_HAND);
        assertEquals("message.drillvehicle.remote_dozer", said());
        // Still null after the refusal, so the failed attempt left no link behind.
        assertNull(DrillRemoteItem.getLinked(remote));
        drill.interact(player, MAIN_HAND);
        assertEquals("message.drillvehicle.remote_linked", said());
        assertEquals(drill.getUUID(), DrillRemoteItem.getLinked(remote));
    }

    /** J25: a plan from the held linked remote drives the empty drill through a wall to the point, then reports done. */
    @Test
    void planDigsAlongTheRouteAndReportsDone() {
        DrillVehicleEntity drill = fuelledAndLinked();
        // A stone wall x -2 to 2, y 64 to 66, z 4 to 5 lies across the straight route from the
        // origin to z 9.
        TestHost.fill(level, -2, 64, 4, 2, 66, 5, Blocks.STONE.defaultBlockState());
        // Depth 0 and a single route point at x 0, z 9; the drill ends within 1.3 of z 9.5, that
        // block's centre.
        send(new PlanMessage(drill.getId(), 0, new int[] {0}, new int[] {9}));
        // At most 1200 ticks; the loop stops as soon as the autopilot ends.
        for (int t = 0; t < 1200 && drill.isAutopilot(); t++) level.tick();
        // State 2 is asserted together with the done status.
        assertEquals(2, drill.getAutoState());
        assertEquals("status.drillvehicle.done", said());
        assertTrue(level.getBlockState(new BlockPos(0, 64, 4)).isAir() && level.getBlockState(new BlockPos(0, 65, 5)).isAir());
        assertEquals(9.5, drill.getZ(), 1.3);
    }

    /** J25 rules: plans with too many or far points, a bad depth, no linked remote in hand or a rider are refused. */
    @Test
    void badPlansAreRefused() {
        DrillVehicleEntity drill = fuelledAndLinked();
        int id = drill.getId();
        // 33 points fail inside send itself with an exception, rather than being refused after
        // they arrive.
        assertThrows(RuntimeException.class, () -> send(new PlanMessage(id, 0, new int[33], new int[33])));
        // Each of these three plans is bad in one way only: a point 300 away, depth 61, or x and z
        // arrays of different lengths; the check below, after the empty-hand try, covers all four.
        send(new PlanMessage(id, 0, new int[] {0, 300}, new int[] {5, 0}));
        send(new PlanMessage(id, 61, new int[] {0}, new int[] {5}));
        send(new PlanMessage(id, 0, new int[] {0}, new int[] {5, 6}));
        ItemStack remote = player.getMainHandItem();
        player.setItemInHand(MAIN_HAND, ItemStack.EMPTY);
        send(new PlanMessage(id, 0, new int[] {0}, new int[] {5}));
        assertFalse(drill.isAutopilot());
        player.setItemInHand(MAIN_HAND, remote);
        // A second player boards, so the drill now has a rider of its own.
        TestHost.player(level, 0, 64, -3).startRiding(drill);
        send(new PlanMessage(id, 0, new int[] {0}, new int[] {5}));
        assertEquals("message.drillvehicle.someone_driving", said());
        assertFalse(drill.isAutopilot());
    }

    /** J26: the stop message from a held linked remote halts a running plan and tells the owner. */
    @Test
    void stopMessageStopsTheAutopilot() {
        DrillVehicleEntity drill = fuelledAndLinked();
        send(new PlanMessage(drill.getId(), 0, new int[] {0}, new int[] {20}));
        // Five ticks let the plan get under way before the stop attempts.
        TestHost.tick(level, 5);
        ItemStack remote = player.getMainHandItem();
        player.setItemInHand(MAIN_HAND, ItemStack.EMPTY);
        send(new StopMessage(drill.getId()));
        assertTrue(drill.isAutopilot(), "a stop needs the linked remote in hand");
        player.setItemInHand(MAIN_HAND, remote);
        send(new StopMessage(drill.getId()));
        // State 7 is asserted together with the stopped status, and the drill is off as well.
        assertEquals(7, drill.getAutoState());
        assertEquals("status.drillvehicle.stopped", said());
        assertFalse(drill.isDrillOn());
    }

    /** J25/J26 rules: boarding hands over (stopped), and an empty tank ends the route (no fuel). */
    @Test
    void autopilotEndsOnBoardingOrEmptyTank() {
        DrillVehicleEntity drill = fuelledAndLinked();
        send(new PlanMessage(drill.getId(), 0, new int[] {0}, new int[] {20}));
        TestHost.player(level, 0, 64, -3).startRiding(drill);
        // One tick is enough for the boarding to end the run with the same state 7 a stop gives.
        TestHost.tick(level, 1);
        assertEquals(7, drill.getAutoState());
        DrillVehicleEntity dry = TestHost.spawn(level, ModEntities.DRILL_VEHICLE.get(), -6.5, 64, 0.5);
        // The player still holds the remote from fuelledAndLinked, so this use links it to the
        // unfuelled drill instead.
        dry.interact(player, MAIN_HAND);
        send(new PlanMessage(dry.getId(), 0, new int[] {-7}, new int[] {9}));
        TestHost.tick(level, 1);
        // State 3 is asserted together with the no_fuel status.
        assertEquals(3, dry.getAutoState());
        assertEquals("status.drillvehicle.no_fuel", said());
    }

    /** J39: with CityWorld present, a new chunk planned as a construction site gets a parked machine. */
    @Test
    void cityWorldSiteGetsAParkedMachine() {
        withCityWorld(() -> {
            // Chunk (2, 2) spans x and z 32 to 47, so this floor covers exactly that chunk at y
            // 63.
            TestHost.fill(level, 32, 63, 32, 47, 63, 47, Blocks.STONE.defaultBlockState());
            site(2, 2, "UnfinishedBuildingLot");
            // Loaded as fresh, the way a newly generated chunk is.
            loadChunk(2, 2, true);
            TestHost.tick(level, 1);
            DrillVehicleEntity parked = level.getEntitiesOfClass(DrillVehicleEntity.class,
                    new AABB(32, 60, 32, 48, 80, 48)).get(0);
            // The machine stands on the floor at y 63 and arrives with no fuel.
            assertEquals(64, parked.getY());
            assertEquals(0, parked.getFuel());
        });
    }

    /** J39 rules: reloaded chunks, flooded lots and lots within spacing of a machine get nothing. */
    @Test
    void cityWorldSkipsOldChunksFloodedLotsAndCrowdedLots() {
        withCityWorld(() -> {
            // The floor runs across chunks 2 to 5 along x at chunk z 2, blocks 32 to 95.
            TestHost.fill(level, 32, 63, 32, 95, 63, 47, Blocks.STONE.defaultBlockState());
            site(2, 2, "UnfinishedBuildingLot");
            site(3, 2, "FloodedUnfinishedBuildingLot");
            site(5, 2, "UnfinishedBuildingLot");
            // The excavator at x 100.5 is in chunk 6, next to the lot in chunk 5, so that lot is
            // within spacing of a machine.
            TestHost.spawn(level, ModEntities.EXCAVATOR.get(), 100.5, 64, 40.5);
            // Chunk 2 is a proper site but not fresh, chunk 3 is flooded and chunk 5 is crowded,
            // so none of them gets a machine.
            loadChunk(2, 2, false);
            loadChunk(3, 2, true);
            loadChunk(5, 2, true);
            TestHost.tick(level, 2);
            // The single entity counted is the excavator spawned above, which is also a
            // DrillVehicleEntity.
            assertEquals(1, level.getEntitiesOfClass(DrillVehicleEntity.class, new AABB(0, 0, 0, 120, 100, 100)).size());
        });
    }

    // ---- helpers ----

    /** A drill on a stone floor at the origin, facing south. */
    private DrillVehicleEntity machine() {
        // The floor reaches from -12 to 12 on x and -12 to 24 on z, leaving room for trailers
        // behind and routes ahead.
        TestHost.fill(level, -12, 63, -12, 12, 63, 24, Blocks.STONE.defaultBlockState());
        return TestHost.spawn(level, ModEntities.DRILL_VEHICLE.get(), 0.5, 64, 0.5);
    }

    private DrillVehicleEntity ridden(DrillVehicleEntity drill) {
        // An empty hand makes the use board the drill instead of feeding it the held item.
        player.setItemInHand(MAIN_HAND, ItemStack.EMPTY);
        drill.interact(player, MAIN_HAND);
        return drill;
    }

    /** A fuelled drill and the player holding a remote linked to it. */
    private DrillVehicleEntity fuelledAndLinked() {
        DrillVehicleEntity drill = machine();
        // Using a coal block fuels the drill; using the remote next links it, and the remote stays
        // in hand for the plan checks.
        player.setItemInHand(MAIN_HAND, new ItemStack(Items.COAL_BLOCK));
        drill.interact(player, MAIN_HAND);
        player.setItemInHand(MAIN_HAND, new ItemStack(ModItems.DRILL_REMOTE.get()));
        drill.interact(player, MAIN_HAND);
        TestHost.tick(level, 4);
        return drill;
    }

    /** A trailer placed with its item on the floor at x, z, facing south; the hand is left empty. */
    private TrailerEntity trailer(int x, int z) {
        player.setItemInHand(MAIN_HAND, new ItemStack(ModItems.TRAILER.get()));
        BlockPos floor = new BlockPos(x, 63, z);
        // The trailer item is used on the top face of the floor block, as a player clicking that
        // block would.
        player.getMainHandItem().getItem().useOn(new UseOnContext(player, MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        // The new trailer is the one found in the block above the floor; the slight inflation
        // catches a box that touches that block's edge.
        return level.getEntitiesOfClass(TrailerEntity.class, new AABB(floor.above()).inflate(0.1)).get(0);
    }

    private String said() {
        return TestHost.lastMessage(player);
    }

    private void send(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    private static void site(int x, int z, String lot) {
        // The lot is planned at ground height 64 under the given lot name.
        CityWorldAPI.plan(x, z, new LotInfo(lot, LotStyle.STRUCTURE, 64, "CityContext"));
    }

    private void loadChunk(int x, int z, boolean fresh) {
        // The chunk load goes out on the game bus; the fresh flag tells a new chunk from a
        // reloaded one.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(new ChunkAccess(new ChunkPos(x, z), level), fresh));
    }

    /** The mod's constructor runs register() once at boot, before CityWorld is marked loaded: do as it does. */
    private static boolean registered;

    private static void withCityWorld(Runnable body) {
        ModList.get().setLoaded("cityworld", true);
        DrillVehicleConfig.CITYWORLD_CHANCE.set(100);
        try {
            if (!registered) CityWorldSites.register();
            registered = true;
            body.run();
        } finally {
            DrillVehicleConfig.CITYWORLD_CHANCE.set(DrillVehicleConfig.CITYWORLD_CHANCE.getDefault());
            CityWorldAPI.clearPlan();
            ModList.get().setLoaded("cityworld", false);
        }
    }
}

/*
 * Drives drill vehicles through the toggle-key messages and server ticks against hand-built stone
 * masses, then checks block by block what was dug, what stayed, what went into the vehicle's
 * storage and how much fuel burned. Most tests start from seat, which rebuilds the terrain, spawns
 * a fuelled machine and seats a driver in the shared fields level and driver. press then sends one
 * key as that driver and returns the reply shown to them. Where the driver's client would move the
 * machine, the tests set its position directly between tick batches. Config values and event
 * listeners changed inside a test are put back in finally blocks.
 */
package com.garvafen.drillvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.network.ToggleMessage;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tunnels, ramps, shafts, the wide bore and lava, driven through the toggle keys and server ticks. */
class DiggingTest {

    /**
     * Set by seat, or directly by slopeUpClimbsItsRamp, and read by the tests and by press.
     */
    private ServerLevel level;
    private ServerPlayer driver;

    @BeforeAll
    static void boot() {
        // Runs once before all tests of the class; JUnit requires a @BeforeAll method to be static
        // under its default per-method lifecycle.
        TestHost.boot();
    }

    /** A fuelled machine at (0, 64, 0.5) facing south, a stone mass ahead and below, a driver seated. */
    private DrillVehicleEntity seat(EntityType<DrillVehicleEntity> type) {
        level = TestHost.level();
        // The lower mass spans y 55 to 63 from z -4, so the machine at y 64 stands on stone and
        // shaft mode has layers beneath it to dig.
        TestHost.fill(level, -6, 55, -4, 6, 63, 12, Blocks.STONE.defaultBlockState());
        // The upper mass starts at z 1, half a block ahead of the machine's z 0.5, and reaches y
        // 70 and z 12, so every bore these tests expect ends inside stone and the blocks around it
        // can be checked.
        TestHost.fill(level, -6, 64, 1, 6, 70, 12, Blocks.STONE.defaultBlockState());
        DrillVehicleEntity vehicle = TestHost.spawn(level, type, 0, 64, 0.5);
        // 5000 covers every tick batch here at one unit a tick, as the 5000 - 60 check in
        // drillBoresTunnelIntoStorage shows.
        vehicle.setFuel(5000);
        driver = TestHost.player(level, 0, 64, 0.5);
        // Asserted here so a failed mount fails at this line rather than as a refused key later.
        assertTrue(driver.startRiding(vehicle));
        return vehicle;
    }

    private String press(int key) {
        // The key is sent as this driver; the finally clears the sender even if the handler
        // throws, so no later send is credited to this player.
        PacketDistributor.sender = driver;
        try {
            TestHost.press(key);
        } finally {
            PacketDistributor.sender = null;
        }
        // Answers the last message the driver received, which is the toggle's reply unless a tick
        // has sent another since.
        return TestHost.lastMessage(driver);
    }

    /** J6: V bores a 4 x 4 tunnel out to digFar, stores the drops, pays XP and burns fuel. */
    @Test
    void drillBoresTunnelIntoStorage() {
        DrillVehicleEntity drill = seat(ModEntities.DRILL_VEHICLE.get());
        // One ore inside the bore shows that each broken block yields its own drop, not always
        // cobblestone.
        level.setBlock(new BlockPos(0, 65, 2), Blocks.DIAMOND_ORE.defaultBlockState(), 3);
        assertEquals("message.drillvehicle.drill_on", press(ToggleMessage.DRILL));
        // 60 ticks with the machine standing still; the fuel check below shows one unit burned per
        // tick.
        TestHost.tick(level, 60);
        // The bore is x -2 to 1, y 64 to 67 and z 1 to 4, so 4 x 4 x 4 = 64 blocks.
        for (int x = -2; x <= 1; x++) for (int y = 64; y <= 67; y++) for (int z = 1; z <= 4; z++) {
            assertEquals(Blocks.AIR, TestHost.at(level, x, y, z), x + "," + y + "," + z);
        }
        // One block past each face of the bore stays stone, bounding the reach at z 4, the width
        // at x -2 to 1 and the height at y 64 to 67.
        assertEquals(Blocks.STONE, TestHost.at(level, 0, 64, 5));
        assertEquals(Blocks.STONE, TestHost.at(level, -3, 64, 2));
        assertEquals(Blocks.STONE, TestHost.at(level, 2, 64, 2));
        assertEquals(Blocks.STONE, TestHost.at(level, 0, 68, 2));
        assertEquals(Blocks.STONE, TestHost.at(level, 0, 63, 2));
        // 64 dug blocks less the one diamond ore leave 63 cobblestone.
        assertEquals(63, TestHost.stored(drill, Items.COBBLESTONE));
        assertEquals(1, TestHost.stored(drill, Items.DIAMOND));
        assertFalse(level.getEntitiesOfClass(ExperienceOrb.class, new AABB(-8, 50, -8, 8, 80, 8)).isEmpty());
        assertEquals(5000 - 60, drill.getFuel());
        assertEquals("message.drillvehicle.drill_off", press(ToggleMessage.DRILL));
    }

    /** J6 rules: bedrock, blocks past maxHardness and vetoed breaks stay; an empty tank refuses V. */
    @Test
    void drillLeavesUnbreakableTooHardAndProtectedBlocks() {
        DrillVehicleEntity drill = seat(ModEntities.DRILL_VEHICLE.get());
        level.setBlock(new BlockPos(-1, 65, 2), Blocks.BEDROCK.defaultBlockState(), 3);
        level.setBlock(new BlockPos(0, 65, 2), Blocks.OBSIDIAN.defaultBlockState(), 3);
        BlockPos kept = new BlockPos(1, 65, 2);
        // Cancels the break event only at kept, so just that one position is protected.
        Consumer<BlockEvent.BreakEvent> guard = e -> e.setCanceled(e.getPos().equals(kept));
        NeoForge.EVENT_BUS.addListener(BlockEvent.BreakEvent.class, guard);
        // Obsidian's hardness is well above 10, so it is over the limit while stone is not.
        DrillVehicleConfig.MAX_HARDNESS.set(10.0);
        try {
            press(ToggleMessage.DRILL);
            TestHost.tick(level, 60);
        } finally {
            NeoForge.EVENT_BUS.unregister(guard);
            DrillVehicleConfig.MAX_HARDNESS.set(DrillVehicleConfig.MAX_HARDNESS.getDefault());
        }
        assertEquals(Blocks.BEDROCK, TestHost.at(level, -1, 65, 2));
        assertEquals(Blocks.OBSIDIAN, TestHost.at(level, 0, 65, 2));
        assertEquals(Blocks.STONE, TestHost.at(level, 1, 65, 2));
        // The block behind the protected one is still dug: a vetoed block does not shield the rest
        // of its column.
        assertEquals(Blocks.AIR, TestHost.at(level, 1, 65, 3));
        // Bedrock, obsidian and the protected block stay, so 64 - 3 = 61 cobblestone.
        assertEquals(61, TestHost.stored(drill, Items.COBBLESTONE));

        // Switches the drill off first so the next press is an attempt to switch it on.
        press(ToggleMessage.DRILL);
        drill.setFuel(0);
        // With an empty tank the switch-on is refused with no_fuel, and the drill stays off.
        assertEquals("message.drillvehicle.no_fuel", press(ToggleMessage.DRILL));
        assertFalse(drill.isDrillOn());
    }

    /** J7: G cycles level, down, up; driving down-slope the drill cuts one block down per two along. */
    @Test
    void slopeDownDigsRamp() {
        DrillVehicleEntity drill = seat(ModEntities.DRILL_VEHICLE.get());
        // From level, G steps to down, then up, then back to level; the next press leaves it on
        // down for this test.
        assertEquals("message.drillvehicle.slope_down", press(ToggleMessage.SLOPE));
        assertEquals("message.drillvehicle.slope_up", press(ToggleMessage.SLOPE));
        assertEquals("message.drillvehicle.slope_level", press(ToggleMessage.SLOPE));
        press(ToggleMessage.SLOPE);
        press(ToggleMessage.DRILL);
        TestHost.tick(level, 100);
        drill.setPos(0, 63, 4.5); // the driver's client moves the machine down its ramp
        TestHost.tick(level, 100);
        for (int z = 1; z <= 8; z++) {
            // Integer division drops the floor one block every two blocks along: z 1 gives 64, z 2
            // and 3 give 63, z 8 gives 60.
            int floor = 64 - z / 2;
            assertEquals(Blocks.AIR, TestHost.at(level, 0, floor, z), "floor at z " + z);
            // The block under each floor is still stone, so the cut is a ramp and not a deeper
            // trench.
            assertEquals(Blocks.STONE, TestHost.at(level, 0, floor - 1, z), "below floor at z " + z);
        }
    }

    /** J7: driving up-slope the drill climbs its own ramp through solid stone. */
    @Test
    void slopeUpClimbsItsRamp() {
        // Builds its own terrain instead of calling seat: stone up to y 76 with a 4 x 4 x 4 air
        // pocket around the spawn, from x -2 to 1, y 64 to 67 and z -2 to 1.
        level = TestHost.level();
        TestHost.fill(level, -4, 55, -2, 4, 76, 16, Blocks.STONE.defaultBlockState());
        TestHost.fill(level, -2, 64, -2, 1, 67, 1, Blocks.AIR.defaultBlockState());
        DrillVehicleEntity drill = TestHost.spawn(level, ModEntities.DRILL_VEHICLE.get(), 0, 64, 0.5);
        drill.setFuel(5000);
        // The driver's client runs on this side, so the server's ticks also drive the machine.
        driver = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "Driver")) {
            @Override
            public boolean isLocalPlayer() {
                return true;
            }
        };
        // Adds the driver to the server's player list and level, as a joining player would be.
        level.getServer().getPlayerList().placeNewPlayer(driver);
        assertTrue(driver.startRiding(drill));
        // From level, this press gives down and the next gives up.
        press(ToggleMessage.SLOPE);
        assertEquals("message.drillvehicle.slope_up", press(ToggleMessage.SLOPE));
        press(ToggleMessage.DRILL);
        // Full forward input, held for the whole loop.
        driver.zza = 1f;
        // Stops at the first tick the machine reaches y 68, or after 400 ticks if it never does.
        for (int t = 0; t < 400 && drill.getY() < 68.0; t++) level.tick();
        // Exactly 68 is four blocks above the start at 64, with no overshoot on the tick the loop
        // stopped.
        assertEquals(68.0, drill.getY(), 1e-6);
    }

    /** J8: B transforms for 36 ticks, then the drill digs the layer below; G is refused meanwhile. */
    @Test
    void shaftModeDigsLayerBelow() {
        DrillVehicleEntity drill = seat(ModEntities.DRILL_VEHICLE.get());
        // B gives shaft mode, and in that mode G is refused with slope_shaft instead of cycling.
        assertEquals("message.drillvehicle.mode_shaft", press(ToggleMessage.TRANSFORM));
        assertEquals("message.drillvehicle.slope_shaft", press(ToggleMessage.SLOPE));
        press(ToggleMessage.DRILL);
        // 30 ticks fall inside the 36-tick transformation, so nothing below has been dug yet.
        TestHost.tick(level, 30);
        assertEquals(Blocks.STONE, TestHost.at(level, 0, 63, 0));
        // At 70 ticks the transformation is over and the layer at y 63 is dug from z -2 to 4 along
        // x -1.
        TestHost.tick(level, 40);
        for (int z = -2; z <= 4; z++) assertEquals(Blocks.AIR, TestHost.at(level, -1, 63, z), "z " + z);
        assertEquals(Blocks.STONE, TestHost.at(level, 0, 63, 5));
        // The layer below stays until the machine sits lower.
        assertEquals(Blocks.STONE, TestHost.at(level, 0, 62, 0));
        drill.setPos(0, 63, 0.5); // the machine sinks into the hole
        TestHost.tick(level, 40);
        // With the machine moved down to y 63, the next 40 ticks dig y 62.
        assertEquals(Blocks.AIR, TestHost.at(level, 0, 62, 0));
    }

    /** J8 refusals: a moving drill can't transform; other kinds say they can't. */
    @Test
    void transformRefusedWhileMovingAndForOtherKinds() {
        DrillVehicleEntity drill = seat(ModEntities.DRILL_VEHICLE.get());
        // One tick so the machine has a settled position to compare against.
        TestHost.tick(level, 1);
        drill.setPos(0, 64, 0.8); // a move packet from the driver's client, between ticks
        // The position now differs from the last tick's, so the transform is refused as moving.
        assertEquals("message.drillvehicle.transform_moving", press(ToggleMessage.TRANSFORM));
        assertFalse(drill.isShaftMode());
        // After another tick the new position is the settled one and the transform goes through.
        TestHost.tick(level, 1);
        assertEquals("message.drillvehicle.mode_shaft", press(ToggleMessage.TRANSFORM));

        // Message keys are paired with the types list by index, so both must keep the same order.
        String[] keys = {"dozer", "excavator", "paver", "tractor", "feller"};
        int i = 0;
        for (var type : List.of(ModEntities.BULLDOZER, ModEntities.EXCAVATOR, ModEntities.PAVER,
                ModEntities.TRACTOR, ModEntities.FELLER_BUNCHER)) {
            // Dismounting first lets startRiding put the driver on the new machine, whose kind
            // then answers TRANSFORM.
            driver.stopRiding();
            driver.startRiding(TestHost.spawn(level, type.get(), 0, 64, -10));
            assertEquals("message.drillvehicle." + keys[i++] + "_no_transform", press(ToggleMessage.TRANSFORM));
        }
    }

    /** J9: a diamond drill upgrade widens the bore to five columns and five blocks high. */
    @Test
    void diamondUpgradeWidensBore() {
        DrillVehicleEntity drill = seat(ModEntities.DRILL_VEHICLE.get());
        TestHost.install(drill, driver, ModItems.DRILL_UPGRADE_DIAMOND.get());
        press(ToggleMessage.DRILL);
        TestHost.tick(level, 60);
        // x -2 to 2 is five columns and y 68 is the fifth block up from 64, one beyond the plain
        // bore in both directions.
        for (int x = -2; x <= 2; x++) assertEquals(Blocks.AIR, TestHost.at(level, x, 68, 3), "x " + x);
        // x 3 and y 69 bound the wider bore.
        assertEquals(Blocks.STONE, TestHost.at(level, 3, 64, 3));
        assertEquals(Blocks.STONE, TestHost.at(level, 0, 69, 3));
    }

    /** J13: unplated drills warn of lava ahead and stop the shaft at lava; plating fireproofs and digs on. */
    @Test
    void lavaWarnsAndStopsUnlessPlated() {
        DrillVehicleEntity drill = seat(ModEntities.DRILL_VEHICLE.get());
        // An air pocket from z 6 to 8 holds the lava, past the bore's far end at z 4, so the lava
        // is ahead but never inside the bore.
        TestHost.fill(level, -1, 64, 6, 1, 66, 8, Blocks.AIR.defaultBlockState());
        level.setBlock(new BlockPos(0, 64, 7), Blocks.LAVA.defaultBlockState(), 3);
        press(ToggleMessage.DRILL);
        TestHost.tick(level, 10);
        assertEquals("message.drillvehicle.lava_ahead", TestHost.lastMessage(driver));

        // Lava in the layer shaft mode digs, at z 1 under the machine.
        level.setBlock(new BlockPos(0, 63, 1), Blocks.LAVA.defaultBlockState(), 3);
        press(ToggleMessage.TRANSFORM);
        press(ToggleMessage.DRILL);
        // 80 ticks cover the 36-tick transformation and the start of shaft digging.
        TestHost.tick(level, 80);
        assertEquals("message.drillvehicle.lava_below", TestHost.lastMessage(driver));
        // Reaching lava below switches the drill off as well as sending lava_below.
        assertFalse(drill.isDrillOn());

        assertFalse(drill.fireImmune());
        TestHost.install(drill, driver, ModItems.NETHERITE_PLATING.get());
        // The same machine reports fire immunity only once the plating is installed.
        assertTrue(drill.fireImmune());
        // Sets the machine burning so the check below can show the fire put out.
        drill.setRemainingFireTicks(100);
        press(ToggleMessage.DRILL);
        TestHost.tick(level, 60);
        // With plating the drill stays on over the same lava that stopped it before.
        assertTrue(drill.isDrillOn());
        assertEquals(0, drill.getRemainingFireTicks());
        // The driver also gets fire resistance from the plated machine.
        assertTrue(driver.hasEffect(MobEffects.FIRE_RESISTANCE));
    }
}

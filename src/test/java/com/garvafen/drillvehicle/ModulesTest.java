/*
 * Runs the torch, smelting and bridging modules and the bulldozer blade on a stone floor at y 63.
 * In each test the player drives a fuelled machine set at the origin and facing south, toward +z.
 * A test seats a machine with seat, shapes blocks with put or TestHost.fill, sends toggles as the
 * driver and advances the world with TestHost.tick. It then checks blocks, stored counts, fuel and
 * the driver's last message. PacketDistributor.sender and the smelt fuel cost are static shared
 * state, so setup sets the sender and teardown resets both.
 */
package com.garvafen.drillvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.network.ToggleMessage;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Torch, smelting and bridging modules and the bulldozer (J10, J11, J12, J16). */
class ModulesTest {

    /**
     * Fresh for each test from setup; every helper below reads these fields, so they must be set
     * before seat or put runs.
     */
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void stoneFloor() {
        level = TestHost.level();
        // The floor spans x -6..6 and z -8..10, so every cell the tests dig, fill or light sits
        // over solid stone unless a test removes it.
        TestHost.fill(level, -6, 63, -8, 6, 63, 10, Blocks.STONE.defaultBlockState());
        player = TestHost.player(level, 0.5, 64, -2.5);
        // Toggle messages sent with sendToServer count as coming from this player, who becomes the
        // driver once seat runs.
        PacketDistributor.sender = player;
    }

    @AfterEach
    void restore() {
        PacketDistributor.sender = null;
        // Config values are global, so a test that changes smeltFuelCost would otherwise leak its
        // value into later tests.
        DrillVehicleConfig.SMELT_FUEL_COST.set(DrillVehicleConfig.SMELT_FUEL_COST.getDefault());
    }

    /** J10: in a dark tunnel the drill asks for torches, then hangs one on the right-hand wall behind it. */
    @Test
    void torchModuleLightsDarkTunnel() {
        tunnel();
        DrillVehicleEntity drill = seat(ModEntities.DRILL_VEHICLE.get(), ModItems.TORCH_MODULE.get());
        // No torches are stored yet, so the module can only report the shortage.
        TestHost.tick(level, 20);
        assertEquals("message.drillvehicle.no_torches", TestHost.lastMessage(player));
        drill.setItem(0, new ItemStack(Items.TORCH, 3));
        TestHost.tick(level, 40);
        // Spot 3.2 behind: (0, 65, -3); both walls one cell away, so the right (west) one wins.
        assertEquals(Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.EAST),
                level.getBlockState(new BlockPos(-1, 65, -3)));
        // The count drops from 3 to 2, so exactly one torch was taken from storage slot 0.
        assertEquals(2, drill.getItem(0).getCount());
    }

    /** J10: no torch under open sky; without walls within reach it stands on the floor below the spot. */
    @Test
    void torchNeedsDarkAndFallsBackToFloor() {
        DrillVehicleEntity drill = seat(ModEntities.DRILL_VEHICLE.get(), ModItems.TORCH_MODULE.get());
        drill.setItem(0, new ItemStack(Items.TORCH, 3));
        // Under open sky, 40 ticks place nothing and all 3 torches stay.
        TestHost.tick(level, 40);
        assertEquals(3, drill.getItem(0).getCount());
        // A roof at y 69 makes the area dark; with no walls in reach, the torch stands on the
        // floor at y 64 under the spot (0, 65, -3).
        TestHost.fill(level, -6, 69, -8, 6, 69, 10, Blocks.STONE.defaultBlockState());
        TestHost.tick(level, 20);
        assertEquals(Blocks.TORCH, TestHost.at(level, 0, 64, -3));
        assertEquals(2, drill.getItem(0).getCount());
    }

    /** J11: mined ore is stored smelted, each smelted item costs smeltFuelCost, XP is paid as orbs. */
    @Test
    void smeltingModuleSmeltsDrops() {
        DrillVehicleEntity drill = seat(ModEntities.DRILL_VEHICLE.get(), ModItems.SMELTING_MODULE.get());
        // Three blocks are stacked in the column two ahead; dirt has no smelted form, so it is
        // stored as dirt.
        put(0, 64, 2, Blocks.IRON_ORE);
        put(0, 65, 2, Blocks.COPPER_ORE);
        put(0, 66, 2, Blocks.DIRT);
        // A cost of 50 per smelted item is what the fuel check below multiplies by the ingot
        // count.
        DrillVehicleConfig.SMELT_FUEL_COST.set(50);
        PacketDistributor.sendToServer(new ToggleMessage(ToggleMessage.DRILL));
        // Fuel is read after the toggle, so only the 20 ticks of digging and the smelting are
        // counted.
        int fuel = drill.getFuel();
        TestHost.tick(level, 20);
        assertEquals(Blocks.AIR, TestHost.at(level, 0, 64, 2));
        assertEquals(1, TestHost.stored(drill, Items.DIRT));
        assertEquals(1, TestHost.stored(drill, Items.IRON_INGOT));
        assertEquals(0, TestHost.stored(drill, Items.RAW_IRON) + TestHost.stored(drill, Items.RAW_COPPER));
        // Copper ore drops 2 to 5 raw copper, each smelted and paid for.
        int copper = TestHost.stored(drill, Items.COPPER_INGOT);
        assertTrue(copper >= 2, "copper " + copper);
        // The drill pays 1 a tick for 20 ticks, plus 50 per ingot; with 3 copper ingots that is
        // fuel - 20 - 50 * 4 = fuel - 220.
        assertEquals(fuel - 20 - 50 * (1 + copper), drill.getFuel());
        // 0.7 XP an ingot, whole points paid, the fraction kept.
        assertEquals((int) (0.7 * (1 + copper)), level.getEntitiesOfClass(ExperienceOrb.class,
                new AABB(-8, 60, -8, 8, 70, 8)).stream().mapToInt(ExperienceOrb::getValue).sum());
    }

    /** J11: a smelt that would take the last fuel is refused; a creative driver smelts for free. */
    @Test
    void smeltRefusedWhenItWouldEmptyTheTank() {
        DrillVehicleEntity drill = seat(ModEntities.DRILL_VEHICLE.get(), ModItems.SMELTING_MODULE.get());
        put(0, 64, 2, Blocks.IRON_ORE);
        PacketDistributor.sendToServer(new ToggleMessage(ToggleMessage.DRILL));
        // Fuel is set after the toggle, so the per-tick charge starts from exactly 12.
        drill.setFuel(12);
        DrillVehicleConfig.SMELT_FUEL_COST.set(10);
        // Tick 1 pays 1 and saves up budget; tick 2 pays 1 and breaks the ore with 10 left.
        TestHost.tick(level, 2);
        // Breaking the ore left 10 fuel, and a smelt costing 10 would empty the tank, so the raw
        // iron is stored unsmelted.
        assertEquals(1, TestHost.stored(drill, Items.RAW_IRON));
        assertEquals(10, drill.getFuel());
        // For an instabuild driver no fuel is charged, neither per tick nor for the smelt, so fuel
        // stays at 10 across 4 more ticks.
        player.getAbilities().instabuild = true;
        put(0, 65, 2, Blocks.IRON_ORE);
        TestHost.tick(level, 4);
        assertEquals(1, TestHost.stored(drill, Items.IRON_INGOT));
        assertEquals(10, drill.getFuel());
    }

    /** J12: the bridging module fills holes in the floor ahead from filler in storage, nearest first, 3 a pass. */
    @Test
    void bridgingModuleFillsHoles() {
        DrillVehicleEntity drill = seat(ModEntities.DRILL_VEHICLE.get(), ModItems.BRIDGING_MODULE.get());
        drill.setItem(0, new ItemStack(Items.COBBLESTONE, 5));
        // The holes sit at distances of 2, about 3.16, 4 and about 4.12 from the drill at (0.5,
        // 0.5) to each hole's centre, so (-1, 4) comes last and waits for a second pass.
        int[][] holes = {{0, 2}, {1, 3}, {0, 4}, {-1, 4}};
        for (int[] h : holes) put(h[0], 63, h[1], Blocks.AIR);
        // Two ticks allow one pass, which fills at most 3 holes.
        TestHost.tick(level, 2);
        for (int i = 0; i < 3; i++) assertEquals(Blocks.COBBLESTONE, TestHost.at(level, holes[i][0], 63, holes[i][1]));
        assertEquals(Blocks.AIR, TestHost.at(level, -1, 63, 4));
        TestHost.tick(level, 2);
        assertEquals(Blocks.COBBLESTONE, TestHost.at(level, -1, 63, 4));
        // Four holes used 4 of the 5 cobblestone.
        assertEquals(1, drill.getItem(0).getCount());
    }

    /** J12: sand is no filler; idle, the bridge fills gaps but not pits, the lowered blade fills both; each kind asks for filler. */
    @Test
    void bridgeFillRules() {
        // (0, 63, 2) gets stone placed under it and is left open by the idle bridge; (1, 63, 3)
        // has nothing placed under it and is filled.
        put(0, 62, 2, Blocks.STONE);
        put(0, 63, 2, Blocks.AIR);
        put(1, 63, 3, Blocks.AIR);
        DrillVehicleEntity drill = seat(ModEntities.DRILL_VEHICLE.get(), ModItems.BRIDGING_MODULE.get());
        // Sand in slot 0 is not accepted as filler, so the only result is the no_filler message.
        drill.setItem(0, new ItemStack(Items.SAND, 5));
        TestHost.tick(level, 4);
        assertEquals("message.drillvehicle.no_filler", TestHost.lastMessage(player));
        drill.setItem(1, new ItemStack(Items.COBBLESTONE, 5));
        TestHost.tick(level, 10);
        assertEquals(Blocks.COBBLESTONE, TestHost.at(level, 1, 63, 3));
        assertEquals(Blocks.AIR, TestHost.at(level, 0, 63, 2));
        // The sand was never used.
        assertEquals(5, drill.getItem(0).getCount());
        // The bridging drill is removed before the bulldozer is seated at the same spot, so the
        // player ends up driving the dozer.
        drill.ejectPassengers();
        drill.discard();
        DrillVehicleEntity dozer = seat(ModEntities.BULLDOZER.get(), null);
        // This lowers the blade; with no filler stored, the dozer asks for filler with its own
        // message key.
        PacketDistributor.sendToServer(new ToggleMessage(ToggleMessage.DRILL));
        TestHost.tick(level, 4);
        assertEquals("message.drillvehicle.no_filler_dozer", TestHost.lastMessage(player));
        dozer.setItem(0, new ItemStack(Items.DIRT, 5));
        TestHost.tick(level, 4);
        // The lowered blade fills the hole with stone under it, which the idle bridge skipped,
        // using the stored dirt.
        assertEquals(Blocks.DIRT, TestHost.at(level, 0, 63, 2));
    }

    /** J12, J10: a cancelled place event keeps the hole open, the wall bare and the items stored. */
    @Test
    void cancelledPlaceEventStopsFillAndTorch() {
        tunnel();
        put(0, 63, 2, Blocks.AIR);
        DrillVehicleEntity drill = seat(ModEntities.DRILL_VEHICLE.get(), ModItems.BRIDGING_MODULE.get());
        TestHost.install(drill, player, ModItems.TORCH_MODULE.get());
        drill.setItem(0, new ItemStack(Items.COBBLESTONE, 5));
        drill.setItem(1, new ItemStack(Items.TORCH, 3));
        // Cancelling every EntityPlaceEvent vetoes both the bridge fill and the torch placement.
        Consumer<BlockEvent.EntityPlaceEvent> deny = event -> event.setCanceled(true);
        NeoForge.EVENT_BUS.addListener(deny);
        try {
            TestHost.tick(level, 40);
        } finally {
            // The listener is removed in finally, so the veto cannot reach other tests even if
            // ticking throws.
            NeoForge.EVENT_BUS.unregister(deny);
        }
        assertEquals(Blocks.AIR, TestHost.at(level, 0, 63, 2));
        assertEquals(Blocks.AIR, TestHost.at(level, -1, 65, -3));
        // Neither the wall spot at y 65 nor the cell below it received a torch.
        assertEquals(Blocks.AIR, TestHost.at(level, -1, 64, -3));
        // Both counts are unchanged, so refused placements take no items from storage.
        assertEquals(5, drill.getItem(0).getCount());
        assertEquals(3, drill.getItem(1).getCount());
    }

    /** J16: V lowers the blade, which clears a 5-wide cut 3.7 ahead and fills the floor (not while raised); V raises it. */
    @Test
    void bulldozerBladeClearsAheadAndRaises() {
        // The dirt block fills x -3..3, y 64..66 and z 3..5 in front of the dozer, and the floor
        // cell at (0, 63, 2) is removed.
        TestHost.fill(level, -3, 64, 3, 3, 66, 5, Blocks.DIRT.defaultBlockState());
        put(0, 63, 2, Blocks.AIR);
        DrillVehicleEntity dozer = seat(ModEntities.BULLDOZER.get(), null);
        dozer.setItem(0, new ItemStack(Items.COBBLESTONE, 5));
        // With the blade raised, 4 ticks leave the hole open even though cobblestone is stored.
        TestHost.tick(level, 4);
        assertEquals(Blocks.AIR, TestHost.at(level, 0, 63, 2));
        PacketDistributor.sendToServer(new ToggleMessage(ToggleMessage.DRILL));
        assertEquals("message.drillvehicle.blade_down", TestHost.lastMessage(player));
        TestHost.tick(level, 60);
        // The cut clears row z 3 for x -2..2 up to y 66, which is 5 wide.
        for (int x = -2; x <= 2; x++) {
            assertEquals(Blocks.AIR, TestHost.at(level, x, 66, 3), "x " + x);
        }
        // Dirt remains at x 3 and at (0, 64, 4), which bounds the cut's width and how far it
        // reaches.
        assertEquals(Blocks.DIRT, TestHost.at(level, 3, 64, 3));
        assertEquals(Blocks.DIRT, TestHost.at(level, 0, 64, 4));
        assertEquals(Blocks.COBBLESTONE, TestHost.at(level, 0, 63, 2));
        PacketDistributor.sendToServer(new ToggleMessage(ToggleMessage.DRILL));
        assertEquals("message.drillvehicle.blade_up", TestHost.lastMessage(player));
        // The same DRILL toggle raises the blade again and leaves isDrillOn false.
        assertFalse(dozer.isDrillOn());
    }

    /** J16, J7: with slope down the blade cuts the floor one block lower from two blocks ahead. */
    @Test
    void bulldozerSlopeDownCutsRamp() {
        DrillVehicleEntity dozer = seat(ModEntities.BULLDOZER.get(), null);
        PacketDistributor.sendToServer(new ToggleMessage(ToggleMessage.SLOPE));
        assertEquals("message.drillvehicle.slope_down", TestHost.lastMessage(player));
        PacketDistributor.sendToServer(new ToggleMessage(ToggleMessage.DRILL));
        TestHost.tick(level, 40);
        // The floor cell one ahead (z 1) stays, while cells from z 2 onward are cut away one block
        // lower.
        assertEquals(Blocks.STONE, TestHost.at(level, 0, 63, 1));
        assertEquals(Blocks.AIR, TestHost.at(level, 0, 63, 2));
        assertEquals(Blocks.AIR, TestHost.at(level, 0, 63, 3));
        assertEquals(1, dozer.getSlope());
    }

    /** A 3-wide roofed tunnel along z, walls at x -2 and 2, so it is dark. */
    private void tunnel() {
        // Stone fills x -2..2, y 64..68, then air hollows out x -1..1, y 64..67, which leaves
        // walls at x -2 and 2 and a roof at y 68.
        TestHost.fill(level, -2, 64, -8, 2, 68, 10, Blocks.STONE.defaultBlockState());
        TestHost.fill(level, -1, 64, -8, 1, 67, 10, Blocks.AIR.defaultBlockState());
    }

    /** A fuelled machine facing south at the origin with the player driving and the module (if any) fitted. */
    private DrillVehicleEntity seat(EntityType<DrillVehicleEntity> type, Item module) {
        DrillVehicleEntity vehicle = TestHost.spawn(level, type, 0.5, 64, 0.5);
        // The first use, holding a coal block, fuels the machine; the second, with an empty hand,
        // should seat the player, as the assert checks.
        for (ItemStack held : new ItemStack[] {new ItemStack(Items.COAL_BLOCK), ItemStack.EMPTY}) {
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            vehicle.interact(player, InteractionHand.MAIN_HAND);
        }
        assertTrue(vehicle.hasPassenger(player));
        // A module is fitted only after the player is seated.
        if (module != null) TestHost.install(vehicle, player, module);
        return vehicle;
    }

    private void put(int x, int y, int z, Block block) {
        // Flag 3 both sends a block update and notifies clients, as a normal block change does.
        level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 3);
    }
}

/*
 * Tests the excavator, paver, tractor and feller buncher, and the falling tree the feller leaves.
 * Before each test a new level gets dirt from y 55 to 62 under grass at y 63, over x -6 to 6 and z
 * -8 to 12. seat puts a driver on a new fuelled machine and makes that player the packet sender;
 * the test then presses DRILL and SLOPE and runs level ticks, moving the machine itself where the
 * doc says. Results are read from blocks, storage counts through TestHost.stored and the key of
 * the last message. FOOT is both the base of the tree that tree() builds and the place replanting
 * is checked.
 */
package com.garvafen.drillvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.entity.FallingTreeEntity;
import com.garvafen.drillvehicle.network.ToggleMessage;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Work machines (J17-J21), switched with the driver's V and G packets and run by level ticks. A
 * ridden machine doesn't move on the server: it stands where the work is, or the test moves it
 * with setPos between ticks as the rider's client would.
 */
class WorkMachinesTest {

    /**
     * Four blocks ahead of a machine at z 0.5, resting on the grass layer at y 63.
     */
    private static final BlockPos FOOT = new BlockPos(0, 64, 4);
    private ServerLevel level;
    private ServerPlayer player;
    private DrillVehicleEntity machine;

    @BeforeEach
    void ground() {
        level = TestHost.level();
        TestHost.fill(level, -6, 55, -8, 6, 62, 12, Blocks.DIRT.defaultBlockState());
        TestHost.fill(level, -6, 63, -8, 6, 63, 12, Blocks.GRASS_BLOCK.defaultBlockState());
    }

    @AfterEach
    void clearSender() {
        // Each test's seat sets the sender again, so a stale one must not survive into the next
        // test.
        PacketDistributor.sender = null;
    }

    /** J17: G picks depth 8, V lowers the arm; the strokes dig a 3x3 pit 8 deep ahead into storage. */
    @Test
    void excavatorDigsPitOfChosenDepth() {
        seat(ModEntities.EXCAVATOR.get(), 0.5);
        // One SLOPE press lands on depth 8, carried as the message's first argument.
        TestHost.press(ToggleMessage.SLOPE);
        assertEquals("message.drillvehicle.dig_depth", TestHost.lastMessage(player));
        var said = player.messages.get(player.messages.size() - 1).text().getContents();
        // assertEquals compares boxed objects here, so the argument must be an Integer equal to 8.
        assertEquals(8, ((TranslatableContents) said).getArgs()[0]);
        TestHost.press(ToggleMessage.DRILL);
        assertEquals("message.drillvehicle.arm_down", TestHost.lastMessage(player));
        TestHost.tick(level, 240);
        // The pit is x -1 to 1, z 3 to 5, y 56 to 63: 3 × 3 × 8 = 72 blocks, every one counted as
        // dirt in the 72 stored below.
        for (BlockPos pos : BlockPos.betweenClosed(-1, 56, 3, 1, 63, 5)) assertTrue(level.getBlockState(pos).isAir());
        // The layer below the pit and the grass just outside it at z 2 are left alone.
        assertTrue(level.getBlockState(new BlockPos(0, 55, 4)).is(Blocks.DIRT));
        assertTrue(level.getBlockState(new BlockPos(0, 63, 2)).is(Blocks.GRASS_BLOCK));
        assertEquals(72, TestHost.stored(machine, Items.DIRT));
    }

    /** J17: lava near the top of the pit lifts the arm before anything is dug. */
    @Test
    void excavatorStopsAtLavaInPit() {
        seat(ModEntities.EXCAVATOR.get(), 0.5);
        // Lava sits one block under the grass in the pit's top layers.
        level.setBlock(new BlockPos(0, 62, 4), Blocks.LAVA.defaultBlockState(), 3);
        TestHost.press(ToggleMessage.DRILL);
        TestHost.tick(level, 60);
        assertFalse(machine.isDrillOn());
        assertEquals("message.drillvehicle.lava_pit", TestHost.lastMessage(player));
        // The grass over the lava is still there, so no stroke ran before the arm lifted.
        assertTrue(level.getBlockState(new BlockPos(0, 63, 4)).is(Blocks.GRASS_BLOCK));
    }

    /** J18: G widens the road to 5, V paves; driven 5 blocks, it lays cobblestone from storage behind. */
    @Test
    void paverLaysRoadFromStorage() {
        seat(ModEntities.PAVER.get(), 0.5);
        machine.setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        // Short grass on the route must be cleared from the road's headroom, as checked further
        // down.
        level.setBlock(new BlockPos(0, 64, 0), Blocks.SHORT_GRASS.defaultBlockState(), 3);
        TestHost.press(ToggleMessage.SLOPE);
        assertEquals("message.drillvehicle.road_width", TestHost.lastMessage(player));
        TestHost.press(ToggleMessage.DRILL);
        assertEquals("message.drillvehicle.paving_on", TestHost.lastMessage(player));
        // 51 ticks move the paver 0.1 block each, from z 0.5 to z 5.5.
        for (int t = 0; t <= 50; t++) {
            machine.setPos(0.5, 64, 0.5 + t * 0.1);
            level.tick();
        }
        // The road is x -2 to 2 and z -3 to 2: 5 × 6 = 30 blocks, so 64 - 30 = 34 cobblestone stay
        // in storage.
        for (BlockPos pos : BlockPos.betweenClosed(-2, 63, -3, 2, 63, 2)) {
            assertTrue(level.getBlockState(pos).is(Blocks.COBBLESTONE));
        }
        // x 3 is just past a five-wide road, so the grass there stays.
        assertTrue(level.getBlockState(new BlockPos(3, 63, 0)).is(Blocks.GRASS_BLOCK));
        assertTrue(level.getBlockState(new BlockPos(0, 64, 0)).isAir());
        assertEquals(64 - 30, TestHost.stored(machine, Items.COBBLESTONE));
    }

    /** J18: TNT, beacon bases, ores and torches are never laid, sand not over a hole; then no_pave_blocks. */
    @Test
    void paverLaysOnlyPavableBlocks() {
        seat(ModEntities.PAVER.get(), 0.5);
        Item[] kept = {Items.TNT, Items.IRON_BLOCK, Items.COAL_ORE, Items.TORCH};
        for (int i = 0; i < kept.length; i++) machine.setItem(i, new ItemStack(kept[i], 5));
        machine.setItem(4, new ItemStack(Items.SAND, 2));
        // A two-deep hole at x 0, z -3, y 62 to 63.
        TestHost.fill(level, 0, 62, -3, 0, 63, -3, Blocks.AIR.defaultBlockState());
        TestHost.press(ToggleMessage.DRILL);
        TestHost.tick(level, 3);
        assertTrue(level.getBlockState(new BlockPos(-1, 63, -3)).is(Blocks.SAND));
        assertTrue(level.getBlockState(new BlockPos(1, 63, -3)).is(Blocks.SAND));
        // Sand is not laid over the hole, so only the two side columns of the default three-wide
        // road get sand.
        assertTrue(level.getBlockState(new BlockPos(0, 63, -3)).isAir());
        for (Item item : kept) assertEquals(5, TestHost.stored(machine, item));
        assertEquals("message.drillvehicle.no_pave_blocks", TestHost.lastMessage(player));
    }

    /** J18: a column it can't pave keeps its blocks: stone over a hole under sand, the headroom over bedrock. */
    @Test
    void paverBreaksNothingInAColumnItSkips() {
        seat(ModEntities.PAVER.get(), 0.5);
        machine.setItem(0, new ItemStack(Items.SAND, 3));
        level.setBlock(new BlockPos(-1, 62, -3), Blocks.AIR.defaultBlockState(), 3);
        // In column x -1 stone sits over air, so sand cannot go there and the stone must stay.
        level.setBlock(new BlockPos(-1, 63, -3), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(0, 63, -3), Blocks.BEDROCK.defaultBlockState(), 3);
        // In column x 0 there is bedrock at road level, with stone in the headroom above it.
        level.setBlock(new BlockPos(0, 64, -3), Blocks.STONE.defaultBlockState(), 3);
        TestHost.press(ToggleMessage.DRILL);
        TestHost.tick(level, 3);
        assertTrue(level.getBlockState(new BlockPos(-1, 63, -3)).is(Blocks.STONE));
        assertTrue(level.getBlockState(new BlockPos(0, 64, -3)).is(Blocks.STONE));
        assertTrue(level.getBlockState(new BlockPos(1, 63, -3)).is(Blocks.SAND));
        // Only column x 1 takes sand, so 3 - 1 = 2 stay in storage.
        assertEquals(2, TestHost.stored(machine, Items.SAND));
    }

    /** J18: when one material runs out the next one paves on, and no road block the paver laid is broken again. */
    @Test
    void paverChangesMaterialWithoutBreakingItsRoad() {
        seat(ModEntities.PAVER.get(), 0.5);
        machine.setItem(0, new ItemStack(Items.STONE_BRICKS, 7));
        machine.setItem(1, new ItemStack(Items.OAK_PLANKS, 64));
        // Drops are off only for this run and set back to true in finally, so a failing assertion
        // cannot leave later tests without drops.
        DrillVehicleConfig.DROP_ITEMS.set(false);
        try {
            TestHost.press(ToggleMessage.DRILL);
            for (int t = 0; t <= 50; t++) {
                machine.setPos(0.5, 64, 0.5 + t * 0.1);
                level.tick();
            }
        } finally {
            DrillVehicleConfig.DROP_ITEMS.set(true);
        }
        int bricks = 0, planks = 0;
        for (BlockPos pos : BlockPos.betweenClosed(-1, 63, -3, 1, 63, 2)) {
            bricks += level.getBlockState(pos).is(Blocks.STONE_BRICKS) ? 1 : 0;
            planks += level.getBlockState(pos).is(Blocks.OAK_PLANKS) ? 1 : 0;
        }
        // A three-wide road from z -3 to 2 holds 3 × 6 = 18 blocks, bricks and planks together.
        assertEquals(18, bricks + planks);
        // Bricks laid plus bricks left must equal the 7 loaded, and the same holds for the 64
        // planks, so no material was used on a block later broken again.
        assertEquals(7, bricks + TestHost.stored(machine, Items.STONE_BRICKS));
        assertEquals(64, planks + TestHost.stored(machine, Items.OAK_PLANKS));
    }

    /** J19: V lowers the implements; ripe wheat ahead is harvested, grass behind tilled and sown from storage. */
    @Test
    void tractorHarvestsTillsAndSows() {
        seat(ModEntities.TRACTOR.get(), 0.5);
        TestHost.fill(level, -1, 63, 5, 1, 63, 5, Blocks.FARMLAND.defaultBlockState());
        // Age 7 is wheat's last stage, so the whole row at z 5 is ripe.
        TestHost.fill(level, -1, 64, 5, 1, 64, 5, ((CropBlock) Blocks.WHEAT).getStateForAge(7));
        level.setBlock(new BlockPos(0, 64, -3), Blocks.SHORT_GRASS.defaultBlockState(), 3);
        TestHost.press(ToggleMessage.DRILL);
        assertEquals("message.drillvehicle.farming_on", TestHost.lastMessage(player));
        TestHost.tick(level, 5);
        for (int x = -1; x <= 1; x++) {
            assertTrue(level.getBlockState(new BlockPos(x, 64, 5)).isAir());
            // Storage starts with no seeds here, so the seeds sown at z -3 can only come from the
            // harvest.
            assertTrue(level.getBlockState(new BlockPos(x, 63, -3)).is(Blocks.FARMLAND));
            assertTrue(level.getBlockState(new BlockPos(x, 64, -3)).is(Blocks.WHEAT));
        }
        // One wheat for each of the three crops.
        assertEquals(3, TestHost.stored(machine, Items.WHEAT));
    }

    /** J19: with no seeds the tilled row stays bare and the driver is told; G stops sowing so seeds stay. */
    @Test
    void tractorWithoutSeedsWarnsAndSowingOffKeepsSeeds() {
        seat(ModEntities.TRACTOR.get(), 0.5);
        TestHost.press(ToggleMessage.DRILL);
        TestHost.tick(level, 5);
        assertTrue(level.getBlockState(new BlockPos(0, 63, -3)).is(Blocks.FARMLAND));
        assertTrue(level.getBlockState(new BlockPos(0, 64, -3)).isAir());
        assertEquals("message.drillvehicle.no_seeds", TestHost.lastMessage(player));
        TestHost.press(ToggleMessage.SLOPE);
        assertEquals("message.drillvehicle.sowing_off", TestHost.lastMessage(player));
        // The seeds arrive only after sowing is off, so the later ticks must leave them all in
        // storage.
        machine.setItem(0, new ItemStack(Items.WHEAT_SEEDS, 4));
        TestHost.tick(level, 5);
        assertTrue(level.getBlockState(new BlockPos(0, 64, -3)).isAir());
        assertEquals(4, TestHost.stored(machine, Items.WHEAT_SEEDS));
    }

    /** J20: V starts felling; the tree ahead is felled, its logs stored and an oak sapling replanted. */
    @Test
    void fellerFellsTreeAndReplants() {
        seat(ModEntities.FELLER_BUNCHER.get(), 0.875);
        machine.setItem(0, new ItemStack(Items.OAK_SAPLING, 8));
        TestHost.press(ToggleMessage.DRILL);
        assertEquals("message.drillvehicle.felling_on", TestHost.lastMessage(player));
        fell(Blocks.OAK_LOG, Blocks.OAK_LEAVES);
        // The tree's four logs, y 64 to 67, all go to storage.
        assertEquals(4, TestHost.stored(machine, Items.OAK_LOG));
        assertTrue(level.getBlockState(FOOT).is(Blocks.OAK_SAPLING));
        // Every log and leaf above FOOT, y 65 to 68, is cleared.
        for (BlockPos pos : BlockPos.betweenClosed(-1, 65, 3, 1, 68, 5)) assertTrue(level.getBlockState(pos).isAir());
    }

    /** J21: the felled tree becomes a FallingTreeEntity with its logs that lands on tick 24 and goes at 38. */
    @Test
    void fallingTreeFallsLandsAndGoes() {
        seat(ModEntities.FELLER_BUNCHER.get(), 0.875);
        TestHost.press(ToggleMessage.DRILL);
        tree(Blocks.OAK_LOG, Blocks.OAK_LEAVES);
        List<FallingTreeEntity> found = List.of();
        // Ticks run until a falling tree appears, for at most 80 ticks.
        for (int t = 0; t < 80 && found.isEmpty(); t++) {
            level.tick();
            found = level.getEntitiesOfClass(FallingTreeEntity.class, new AABB(-9, 50, -9, 9, 80, 12));
        }
        FallingTreeEntity falling = found.get(0);
        FallingTreeEntity.Shape shape = falling.shape();
        assertEquals(4, Arrays.stream(shape.states).filter(s -> s.is(BlockTags.LOGS)).count());
        // A dirZ above 0.99 means the tree falls toward +Z, straight away from the machine.
        assertTrue(shape.dirZ > 0.99f && shape.rest > 0);
        // One tick before FALL_TICKS the angle is still short of rest.
        TestHost.tick(level, FallingTreeEntity.FALL_TICKS - 1);
        assertTrue(falling.fallAngle(0) < shape.rest);
        // Sounds are cleared so only those from the landing tick are checked.
        level.sounds.clear();
        TestHost.tick(level, 1);
        assertTrue(level.sounds.stream().anyMatch(s -> s.sound() == SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR));
        assertEquals(shape.rest, falling.fallAngle(0), 0.01f);
        TestHost.tick(level, FallingTreeEntity.LIFE - FallingTreeEntity.FALL_TICKS);
        assertTrue(falling.isRemoved());
    }

    /** J20: a tree of over 320 logs is refused with tree_too_big and left standing. */
    @Test
    void fellerRefusesTooBigTree() {
        seat(ModEntities.FELLER_BUNCHER.get(), 0.875);
        level.setBlock(FOOT, Blocks.OAK_LOG.defaultBlockState(), 3);
        // A 7 × 7 × 7 block of logs is 343, plus the one at FOOT makes 344, over the 320 limit.
        TestHost.fill(level, -3, 65, 1, 3, 71, 7, Blocks.OAK_LOG.defaultBlockState());
        TestHost.press(ToggleMessage.DRILL);
        TestHost.tick(level, 40);
        assertEquals("message.drillvehicle.tree_too_big", TestHost.lastMessage(player));
        assertTrue(level.getBlockState(FOOT).is(Blocks.OAK_LOG));
    }

    /** J20: G turns replanting off, so the stump stays bare; on again without propagules, no_saplings. */
    @Test
    void fellerReplantsOnlyWhenOnAndStocked() {
        seat(ModEntities.FELLER_BUNCHER.get(), 0.875);
        // DRILL is handled before SLOPE, so felling is on before replanting is turned off.
        TestHost.press(ToggleMessage.DRILL, ToggleMessage.SLOPE);
        assertEquals("message.drillvehicle.replanting_off", TestHost.lastMessage(player));
        fell(Blocks.MANGROVE_LOG, Blocks.MANGROVE_LEAVES);
        assertTrue(level.getBlockState(FOOT).isAir());
        // With replanting off, the missing sapling does not bring a no_saplings warning.
        assertEquals("message.drillvehicle.replanting_off", TestHost.lastMessage(player));
        TestHost.press(ToggleMessage.SLOPE);
        fell(Blocks.MANGROVE_LOG, Blocks.MANGROVE_LEAVES);
        // Two felled four-log trees give 8 logs.
        assertEquals(8, TestHost.stored(machine, Items.MANGROVE_LOG));
        assertTrue(level.getBlockState(FOOT).isAir());
        // No sapling was ever stocked, so the second fell, with replanting back on, leaves the
        // stump bare and warns.
        assertEquals("message.drillvehicle.no_saplings", TestHost.lastMessage(player));
    }

    /** Seats a driver on a fresh machine facing south at (x, 64, 0.5), fuelled with a coal block. */
    private void seat(EntityType<DrillVehicleEntity> type, double x) {
        // The driver stands three blocks behind the machine's spot.
        player = TestHost.player(level, x, 64, -2.5);
        machine = TestHost.spawn(level, type, x, 64, 0.5);
        // The first use, holding a coal block, fuels the machine; the second, with an empty hand,
        // seats the player.
        for (ItemStack held : new ItemStack[] {new ItemStack(Items.COAL_BLOCK), ItemStack.EMPTY}) {
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            machine.interact(player, InteractionHand.MAIN_HAND);
        }
        // Set only after seating, so the packets this test sends come from its own driver.
        PacketDistributor.sender = player;
    }

    /** A 4-log oak-shaped tree 4 blocks ahead of the machine, crowned with 25 leaves. */
    private void tree(Block log, Block leaves) {
        // A 3 × 3 × 3 block of leaves is 27, but the two logs at y 66 and 67 replace two of them,
        // leaving 25.
        TestHost.fill(level, -1, 66, 3, 1, 68, 5, leaves.defaultBlockState());
        // Four logs from FOOT at y 64 up to y 67.
        TestHost.fill(level, 0, 64, 4, 0, 67, 4, log.defaultBlockState());
    }

    /** Grows the tree and runs the feller through search, aim, reach, saw and replant. */
    private void fell(Block log, Block leaves) {
        tree(log, leaves);
        // 90 ticks cover every stage of the feller's work on one tree.
        TestHost.tick(level, 90);
    }
}

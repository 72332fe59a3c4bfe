/*
 * Covers the life of the six machine kinds and the trailer. That means placing them from the item,
 * picking them up with sneak-use along with their saved data, and damaging and breaking them with
 * their drops. It also covers seating and the controls message, refusing a second rider, picking
 * the dismount side and the hitbox parts. items(), types() and CONTROLS list the kinds in the same
 * order, so index i in each refers to the same machine. Each test lays its own stone floor with
 * ground(), spawns through TestHost and finds results by scanning the level for entities.
 */
package com.garvafen.drillvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.entity.TrailerEntity;
import com.garvafen.drillvehicle.item.UpgradeType;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Placing, picking up, breaking and riding the machines, and their hitbox parts (J1, J2, J3, J37). */
class PlaceAndRideTest {

    private static final InteractionHand HAND = InteractionHand.MAIN_HAND;
    /**
     * Suffixes of the controls message key, one per kind; the drill's is empty, which gives
     * message.drillvehicle.controls.
     */
    private static final String[] CONTROLS = {"", "_dozer", "_excavator", "_paver", "_tractor", "_feller"};

    /**
     * The holders are resolved on each call, after boot has bound them, instead of being cached in
     * a static field.
     */
    private static List<Item> items() {
        return List.of(ModItems.DRILL_VEHICLE, ModItems.BULLDOZER, ModItems.EXCAVATOR, ModItems.PAVER,
                ModItems.TRACTOR, ModItems.FELLER_BUNCHER).stream().map(h -> h.get()).toList();
    }

    private static List<EntityType<DrillVehicleEntity>> types() {
        return List.of(ModEntities.DRILL_VEHICLE, ModEntities.BULLDOZER, ModEntities.EXCAVATOR, ModEntities.PAVER,
                ModEntities.TRACTOR, ModEntities.FELLER_BUNCHER).stream().map(h -> h.get()).toList();
    }

    private static ServerLevel ground() {
        ServerLevel level = TestHost.level();
        // The floor runs to x 80, so the placements at x 10 to 60 in the pickup test all land on
        // stone.
        TestHost.fill(level, -10, 63, -10, 80, 63, 10, Blocks.STONE.defaultBlockState());
        return level;
    }

    /** Puts the stack in the player's hand and uses it on the top face of the block. */
    private static InteractionResult useOn(ServerPlayer player, ItemStack stack, BlockPos clicked) {
        player.setItemInHand(HAND, stack);
        // The hit is at the block centre on the UP face, so useOn sees a click on top of the
        // block; false marks the hit as not inside the block.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false);
        return stack.getItem().useOn(new UseOnContext(player, HAND, hit));
    }

    private static ServerPlayer player(ServerLevel level) {
        return TestHost.player(level, 0.5, 64, -6);
    }

    private static <T extends Entity> List<T> all(ServerLevel level, Class<T> type) {
        // This box covers every spot where these tests spawn machines or drop items.
        return level.getEntitiesOfClass(type, new AABB(-100, -70, -100, 100, 320, 100));
    }

    /** A machine with 5 cobblestone in storage, a tank upgrade and more fuel than the base tank holds. */
    private static DrillVehicleEntity loaded(ServerLevel level, EntityType<DrillVehicleEntity> type) {
        DrillVehicleEntity vehicle = TestHost.spawn(level, type, 0.5, 64, 0.5);
        ListTag items = new ListTag();
        // Saved slot 2 comes back as storage slot 0, as the getItem(0) check in the pickup test
        // shows.
        items.add(stored(level, new ItemStack(Items.COBBLESTONE, 5), 2));
        // The tank upgrade is saved under slot 110 plus TANK's ordinal, and after a round trip the
        // machine reports tank tier 1.
        items.add(stored(level, new ItemStack(ModItems.TANK_UPGRADE_IRON.get()), 110 + UpgradeType.TANK.ordinal()));
        CompoundTag data = new CompoundTag();
        data.putInt("Fuel", 120_000);
        data.put("FuelItems", items);
        vehicle.applyItemData(data);
        level.tick();
        return vehicle;
    }

    private static Tag stored(ServerLevel level, ItemStack stack, int slot) {
        CompoundTag tag = new CompoundTag();
        tag.putByte("Slot", (byte) slot);
        // save writes the stack into the given tag, which already holds Slot, so the list entry
        // carries both.
        return stack.save(level.registryAccess(), tag);
    }

    /** J1, J2: sneak-use on a part turns each kind into its item with its data; the item places it back facing the player. */
    @Test
    void eachItemPlacesItsKindAndSneakUseTakesItBackWithItsData() {
        ServerLevel level = ground();
        ServerPlayer player = player(level);
        // Every placed machine must come out with this yaw of 90.
        player.setYRot(90f);
        for (int i = 0; i < 6; i++) {
            DrillVehicleEntity old = loaded(level, types().get(i));
            player.setShiftKeyDown(true);
            // Part 0 takes the sneak-use; the machine is removed and its item lands in inventory
            // slot 0.
            assertEquals(InteractionResult.CONSUME, old.getParts()[0].interact(player, HAND));
            assertTrue(old.isRemoved());
            ItemStack stack = player.getInventory().getItem(0);
            assertSame(items().get(i), stack.getItem());
            // Pick-block on a part gives the same item kind.
            assertSame(items().get(i), old.getParts()[0].getPickResult().getItem());

            player.setShiftKeyDown(false);
            // Each kind is placed 10 blocks further along x and lands at the centre above the
            // clicked block, (10.5 + 10i, 64, 0.5).
            BlockPos clicked = new BlockPos(10 + i * 10, 63, 0);
            assertEquals(InteractionResult.CONSUME, useOn(player, stack, clicked));
            assertTrue(stack.isEmpty());
            // get(0) relies on this being the only machine: the picked-up one was removed, and
            // each placed one is discarded at the end of the loop.
            DrillVehicleEntity placed = all(level, DrillVehicleEntity.class).get(0);
            assertSame(types().get(i), placed.getType());
            assertEquals(new Vec3(10.5 + i * 10, 64, 0.5), placed.position());
            assertEquals(90f, placed.getYRot());
            // Fuel, tank tier and storage slot 0 all survive the trip through the item.
            assertEquals(120_000, placed.getFuel());
            assertEquals(1, placed.upgradeTier(UpgradeType.TANK));
            assertEquals(5, placed.getItem(0).getCount());
            placed.discard();
            level.tick();
        }
    }

    /** J1: the trailer item places a trailer beside the clicked face, facing the player. */
    @Test
    void trailerItemPlacesATrailer() {
        ServerLevel level = ground();
        ServerPlayer player = player(level);
        player.setYRot(-45f);
        ItemStack stack = new ItemStack(ModItems.TRAILER.get());
        // Clicking the top of (4, 63, 2) puts the trailer at the centre above it, (4.5, 64, 2.5),
        // with the player's yaw of -45.
        assertEquals(InteractionResult.CONSUME, useOn(player, stack, new BlockPos(4, 63, 2)));
        assertTrue(stack.isEmpty());
        TrailerEntity trailer = all(level, TrailerEntity.class).get(0);
        assertEquals(new Vec3(4.5, 64, 2.5), trailer.position());
        assertEquals(-45f, trailer.getYRot());
    }

    /** J1 rules: with no room nothing is placed and the stack is kept; a creative player keeps it anyway. */
    @Test
    void noRoomKeepsTheStackAndCreativeKeepsItAfterPlacing() {
        ServerLevel level = ground();
        ServerPlayer player = player(level);
        // The stone at (1, 65, 0) lies in the space that both the excavator and the trailer need
        // above (0, 63, 0).
        level.setBlock(new BlockPos(1, 65, 0), Blocks.STONE.defaultBlockState(), 3);
        for (Item item : List.of(ModItems.EXCAVATOR.get(), ModItems.TRAILER.get())) {
            ItemStack stack = new ItemStack(item);
            // Messages are cleared for each item, so lastMessage reflects only this attempt.
            player.messages.clear();
            assertEquals(InteractionResult.FAIL, useOn(player, stack, new BlockPos(0, 63, 0)));
            assertEquals(1, stack.getCount());
            assertEquals("message.drillvehicle.no_room", TestHost.lastMessage(player));
        }
        // The player is the only entity, so neither failed use spawned anything.
        assertTrue(all(level, Entity.class).stream().allMatch(e -> e == player));

        // In instabuild mode, placing at x 20, clear of the stone, succeeds without consuming the
        // stack.
        player.getAbilities().instabuild = true;
        ItemStack stack = new ItemStack(ModItems.PAVER.get());
        assertEquals(InteractionResult.CONSUME, useOn(player, stack, new BlockPos(20, 63, 0)));
        assertEquals(1, stack.getCount());
        assertEquals(1, all(level, DrillVehicleEntity.class).size());
    }

    /** J2: hits on a part add damage that heals each tick; past 200 the machine drops its item (with fuel) and contents. */
    @Test
    void hitsPast200BreakTheMachineIntoItsItemAndContents() {
        ServerLevel level = ground();
        ServerPlayer attacker = player(level);
        DrillVehicleEntity vehicle = loaded(level, ModEntities.EXCAVATOR.get());
        var hit = level.damageSources().playerAttack(attacker);
        // Four hits of 5 bring damage to exactly 200, so each hit counts as 50 here; at 200 the
        // machine still stands.
        for (int i = 0; i < 4; i++) assertTrue(vehicle.getParts()[i].hurt(hit, 5f));
        assertEquals(200f, vehicle.getDamage());
        assertFalse(vehicle.isRemoved());
        // One tick heals 1 point, from 200 to 199.
        level.tick();
        assertEquals(199f, vehicle.getDamage());
        // A fifth hit pushes damage past 200 and the machine breaks.
        assertTrue(vehicle.getParts()[4].hurt(hit, 5f));
        assertTrue(vehicle.isRemoved());

        List<ItemStack> drops = all(level, ItemEntity.class).stream().map(ItemEntity::getItem).toList();
        // There are three drops: the excavator item, the 5 cobblestone and the tank upgrade.
        assertEquals(3, drops.size());
        ItemStack machine = drops.stream().filter(s -> s.is(ModItems.EXCAVATOR.get())).findFirst().orElseThrow();
        CompoundTag data = machine.get(DataComponents.CUSTOM_DATA).copyTag();
        assertEquals(120_000, data.getInt("Fuel"));
        // The item keeps Fuel in its custom data but not FuelItems, since the contents drop as
        // separate items.
        assertFalse(data.contains("FuelItems"));
        assertTrue(drops.stream().anyMatch(s -> s.is(Items.COBBLESTONE) && s.getCount() == 5));
        assertTrue(drops.stream().anyMatch(s -> s.is(ModItems.TANK_UPGRADE_IRON.get())));
    }

    /** J2 rule: a creative attacker breaks the machine at once; the contents drop but not the machine item. */
    @Test
    void creativeHitBreaksAtOnceWithoutTheItem() {
        ServerLevel level = ground();
        ServerPlayer attacker = player(level);
        attacker.getAbilities().instabuild = true;
        DrillVehicleEntity vehicle = loaded(level, ModEntities.DRILL_VEHICLE.get());
        // A hit of only 0.1 from an instabuild attacker is enough.
        assertTrue(vehicle.hurt(level.damageSources().playerAttack(attacker), 0.1f));
        assertTrue(vehicle.isRemoved());
        List<ItemStack> drops = all(level, ItemEntity.class).stream().map(ItemEntity::getItem).toList();
        // There are two drops, the cobblestone and the tank upgrade, and no machine item.
        assertEquals(2, drops.size());
        assertTrue(drops.stream().noneMatch(s -> s.is(ModItems.DRILL_VEHICLE.get())));
    }

    /** J3: use seats the player and shows the controls message for the machine's kind. */
    @Test
    void useSeatsThePlayerWithTheControlsOfItsKind() {
        ServerLevel level = ground();
        for (int i = 0; i < 6; i++) {
            // The machines stand 10 apart, each with its own player, so every player gets a free
            // machine.
            DrillVehicleEntity vehicle = TestHost.spawn(level, types().get(i), 0.5 + i * 10, 64, 0.5);
            ServerPlayer player = TestHost.player(level, 0.5 + i * 10, 64, -6);
            assertEquals(InteractionResult.CONSUME, vehicle.interact(player, HAND));
            assertSame(vehicle, player.getVehicle());
            assertEquals("message.drillvehicle.controls" + CONTROLS[i], TestHost.lastMessage(player));
        }
    }

    /** J2, J3 rules: a ridden machine takes no second rider, can't be picked up, and its rider can't hurt it. */
    @Test
    void riddenMachineRefusesSecondRiderPickUpAndItsRidersHits() {
        ServerLevel level = ground();
        DrillVehicleEntity vehicle = TestHost.spawn(level, ModEntities.BULLDOZER.get(), 0.5, 64, 0.5);
        ServerPlayer rider = player(level);
        ServerPlayer other = player(level);
        vehicle.interact(rider, HAND);

        // A second plain use passes, and a direct startRiding is refused as well.
        assertEquals(InteractionResult.PASS, vehicle.interact(other, HAND));
        assertFalse(other.startRiding(vehicle));
        other.setShiftKeyDown(true);
        // Sneak-use by someone else is consumed with the occupied message, but it neither removes
        // the machine nor gives that player anything.
        assertEquals(InteractionResult.CONSUME, vehicle.interact(other, HAND));
        assertEquals("message.drillvehicle.occupied", TestHost.lastMessage(other));
        assertFalse(vehicle.isRemoved());
        assertTrue(other.getInventory().isEmpty());

        rider.getAbilities().instabuild = true;
        // Even in instabuild mode, the rider's own attack returns false and adds no damage.
        assertFalse(vehicle.hurt(level.damageSources().playerAttack(rider), 50f));
        assertFalse(vehicle.isRemoved());
        assertEquals(0f, vehicle.getDamage());
    }

    /** J3: dismounting goes to the left side, or to the right side when the left is walled off. */
    @Test
    void dismountFindsAFreeSide() {
        ServerLevel level = ground();
        DrillVehicleEntity vehicle = TestHost.spawn(level, ModEntities.DRILL_VEHICLE.get(), 0.5, 64, 0.5);
        ServerPlayer player = player(level);
        vehicle.interact(player, HAND);
        level.tick();
        // The left side lies 2 blocks toward +x, at (2.5, 64, 0.5).
        assertEquals(new Vec3(2.5, 64, 0.5), vehicle.getDismountLocationForPassenger(player));
        TestHost.fill(level, 2, 64, 0, 2, 68, 0, Blocks.STONE.defaultBlockState());
        // The stone column at x 2, y 64..68, z 0 blocks the left side, so the right side at (-1.5,
        // 64, 0.5) is chosen instead.
        assertEquals(new Vec3(-1.5, 64, 0.5), vehicle.getDismountLocationForPassenger(player));
    }

    /** J37: the parts follow the machine's position and heading, and push living entities in them outwards. */
    @Test
    void partsFollowTheMachineAndPushLivingEntitiesOut() {
        ServerLevel level = ground();
        DrillVehicleEntity vehicle = TestHost.spawn(level, ModEntities.DRILL_VEHICLE.get(), 0.5, 64, 0.5);
        level.tick();
        // With yaw 90, the nose part 6 sits 3.25 blocks toward -x from the machine.
        vehicle.moveTo(20.5, 64, 0.5, 90f, 0f);
        // The bystander stands at the nose's x, offset 0.3 toward +z from its centre.
        ServerPlayer bystander = TestHost.player(level, 20.5 - 3.25, 64, 0.8);
        level.tick();
        Entity nose = vehicle.getParts()[6];
        assertEquals(vehicle.getX() - 3.25, nose.getX(), 1e-6);
        assertEquals(vehicle.getZ(), nose.getZ(), 1e-6);
        Vec3 push = bystander.getDeltaMovement();
        // After one tick the push moves the bystander out along -x, faster than 0.07, and toward
        // +z, the side it was offset to.
        assertTrue(push.x < -0.07 && push.z > 0, push.toString());
    }
}

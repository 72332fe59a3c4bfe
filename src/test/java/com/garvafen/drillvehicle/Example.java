/*
 * Runs the mod headless from main and prints what TestHost's boot registered: items, entity types,
 * the menu, payload handlers, every config value and the key and renderer counts. It then builds a
 * stone wall, places a drill with its item, fuels and boards it, switches it on with the toggle
 * packet and runs 200 server ticks, ten seconds at 20 a second. It reports the blocks mined, as
 * countSolid before minus after over the same box, the fuel before and after, the stored stacks
 * and the experience dropped nearby.
 */
package com.garvafen.drillvehicle;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.network.ToggleMessage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Boots the mod as NeoForge would and prints what it registered, then places a drill in front of
 * a stone wall, seats a player, fuels it, switches the drill on with the V key's packet and runs
 * the server for ten seconds.
 */
public final class Example {

    public static void main(String[] args) {
        ServerLevel level = TestHost.level();
        System.out.println("Items: " + ModItems.ITEMS.getEntries().stream().map(h -> h.getId().getPath()).toList());
        System.out.println("Entity types: " + ModEntities.ENTITIES.getEntries().stream().map(h -> h.getId().getPath()).toList());
        System.out.println("Menu type: " + BuiltInRegistries.MENU.getKey(ModMenus.DRILL_VEHICLE.get()));
        System.out.println("Payload handlers: " + PayloadRegistrar.toServerIds());
        // Each registered config's spec lists its values, printed under their dotted paths.
        for (var config : TestHost.CONTAINER.getConfigs()) {
            System.out.println(config.getType() + " config:");
            for (ModConfigSpec.ConfigValue<?> value : ((ModConfigSpec) config.getSpec()).getValues()) {
                System.out.println("  " + String.join(".", value.getPath()) + " = " + value.get());
            }
        }
        System.out.println("Key mappings: " + TestHost.KEYS.getMappings().size()
                + ", renderers: " + TestHost.RENDERERS.getRenderers().size());

        // A stone floor and, two blocks south of the drill, a wall with two ores in it.
        TestHost.fill(level, -6, 63, -3, 6, 63, 16, Blocks.STONE.defaultBlockState());
        // The wall starts at z 2, two blocks south of the floor block the drill is placed on;
        // countSolid counts exactly this box, so the two bounds must change together.
        TestHost.fill(level, -6, 64, 2, 6, 70, 16, Blocks.STONE.defaultBlockState());
        level.setBlock(new BlockPos(0, 65, 3), Blocks.COAL_ORE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(1, 64, 4), Blocks.IRON_ORE.defaultBlockState(), 3);
        // Counted before mining, so the later difference is the number of blocks removed.
        int wall = countSolid(level);

        ServerPlayer player = TestHost.player(level, 0.5, 64, -2.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DRILL_VEHICLE.get()));
        BlockPos floor = new BlockPos(0, 63, 0);
        // Uses the drill item on the top face of floor block (0, 63, 0), as a right-click there
        // would.
        player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        // Takes the first drill within 8 blocks of the player; get(0) throws if placement made
        // none.
        DrillVehicleEntity drill = level.getEntitiesOfClass(DrillVehicleEntity.class, player.getBoundingBox().inflate(8)).get(0);
        System.out.printf("Placed %s at %s, yaw %s%n", drill.getType().getDescriptionId(), drill.blockPosition(),
                drill.getYRot());

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COAL_BLOCK));
        // With a coal block in hand the interaction fuels the tank; say prints the reply.
        drill.interact(player, InteractionHand.MAIN_HAND);
        say(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand the second interaction seats the player.
        drill.interact(player, InteractionHand.MAIN_HAND);
        say(player);

        // The sender is left set, since nothing after this sends a packet.
        PacketDistributor.sender = player;
        PacketDistributor.sendToServer(new ToggleMessage(ToggleMessage.DRILL));
        say(player);
        // Recorded after switching on and before any tick, so the printed drop covers the 200
        // ticks.
        int fuel = drill.getFuel();
        for (int tick = 0; tick < 200; tick++) {
            level.tick();
        }
        System.out.printf("Mined %d blocks; fuel %d -> %d%n", wall - countSolid(level), fuel, drill.getFuel());
        System.out.println("Stored:");
        for (int slot = 0; slot < drill.getContainerSize(); slot++) {
            ItemStack stack = drill.getItem(slot);
            if (!stack.isEmpty()) {
                System.out.println("  " + stack.getCount() + " x " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
            }
        }
        System.out.println("Experience dropped: " + level.getEntitiesOfClass(ExperienceOrb.class,
                drill.getBoundingBox().inflate(16)).stream().mapToInt(ExperienceOrb::getValue).sum());
    }

    private static int countSolid(ServerLevel level) {
        int solid = 0;
        // betweenClosed includes both corners, matching the wall's fill box.
        for (BlockPos pos : BlockPos.betweenClosed(-6, 64, 2, 6, 70, 16)) {
            if (!level.getBlockState(pos).isAir()) solid++;
        }
        return solid;
    }

    private static void say(Player player) {
        // Prints the newest message; an empty message list would throw.
        System.out.println("  message: " + player.messages.get(player.messages.size() - 1).text().getString());
    }
}

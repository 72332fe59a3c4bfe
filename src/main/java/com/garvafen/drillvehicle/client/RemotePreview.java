/*
 * Every 8 game ticks on the client, tick() uses heldLink() and find() to reach the vehicle linked
 * to a remote held in either hand, then reads that vehicle's plan tag. Each leg runs from the
 * previous waypoint to the next, starting at the plan's start, and is traced as a line of dust on
 * the ground. Legs before the plan's index are grey and the rest are orange.
 */
package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.item.DrillRemoteItem;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * While a remote linked to a vehicle is held, shows the vehicle's plan
 * path as dust particles on the ground every 8 ticks: finished legs grey,
 * upcoming legs orange.
 */
public final class RemotePreview {

    private static final DustParticleOptions UPCOMING =
            new DustParticleOptions(new Vector3f(1.0F, 0.6F, 0.1F), 1.4F);
    private static final DustParticleOptions FINISHED =
            new DustParticleOptions(new Vector3f(0.45F, 0.45F, 0.45F), 1.0F);

    private RemotePreview() {}

    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null || mc.isPaused()
                || mc.level.getGameTime() % 8 != 0) {
            return;
        }
        UUID linked = heldLink(mc.player);
        if (linked == null) {
            return;
        }
        DrillVehicleEntity vehicle = find(mc, linked);
        if (vehicle == null) {
            return;
        }
        CompoundTag plan = vehicle.getPlanTag();
        // With no X entry there is no plan to show; a missing Z array reads as empty, so the loop
        // draws nothing.
        if (!plan.contains("X")) {
            return;
        }
        int[] xs = plan.getIntArray("X");
        int[] zs = plan.getIntArray("Z");
        int index = plan.getInt("Index");
        // The path starts at the plan's start position.
        double px = plan.getInt("StartX") + 0.5;
        double pz = plan.getInt("StartZ") + 0.5;
        // At most 200 particles per run, shared across all legs, so a long plan is cut off
        // partway.
        int budget = 200;
        for (int i = 0; i < xs.length && i < zs.length && budget > 0; i++) {
            double qx = xs[i] + 0.5;
            double qz = zs[i] + 0.5;
            DustParticleOptions dust = i < index ? FINISHED : UPCOMING;
            // Gives roughly one particle per block of leg length, at least one. For example, going
            // from (0.5, 0.5) to (3.5, 4.5) spans 5 blocks, so s runs 0 to 5 and draws 6 points,
            // both ends included.
            int steps = Math.max(1, (int) Math.hypot(qx - px, qz - pz));
            for (int s = 0; s <= steps && budget > 0; s++, budget--) {
                double x = px + (qx - px) * s / steps;
                double z = pz + (qz - pz) * s / steps;
                // The motion-blocking heightmap gives the first free y above the column, so the
                // dust sits 0.3 above the surface.
                int y = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                        Mth.floor(x), Mth.floor(z));
                mc.level.addParticle(dust, x, y + 0.30, z, 0, 0, 0);
            }
            px = qx;
            pz = qz;
        }
    }

    @Nullable
    static UUID heldLink(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (held.getItem() instanceof DrillRemoteItem) {
                return DrillRemoteItem.getLinked(held);
            }
        }
        return null;
    }

    @Nullable
    static DrillVehicleEntity find(Minecraft mc, UUID id) {
        if (mc.level == null) {
            return null;
        }
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof DrillVehicleEntity vehicle
                    && id.equals(vehicle.getUUID()) && !vehicle.isRemoved()) {
                return vehicle;
            }
        }
        return null;
    }
}

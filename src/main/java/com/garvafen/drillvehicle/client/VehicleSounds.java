package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * Looping engine and drill sounds for nearby vehicles.
 */
public final class VehicleSounds {

    /**
     * Squared, so it can be compared with distanceToSqr without a square root.
     */
    private static final double RANGE_SQ = 40 * 40;

    /** Weak keys, so entries go away with their vehicles. */
    private static final Map<DrillVehicleEntity, Loop[]> PLAYING = new WeakHashMap<>();

    private VehicleSounds() {}

    public static void tick(Minecraft mc) {
        // Entries are dropped when there is no world or player, so no loops carry over.
        if (mc.level == null || mc.player == null) {
            PLAYING.clear();
            return;
        }

        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof DrillVehicleEntity vehicle) || vehicle.isRemoved()
                    || vehicle.distanceToSqr(mc.player) > RANGE_SQ) {
                continue;
            }
            // There is one two-slot array per vehicle. A slot stays null until its sound is first
            // needed.
            Loop[] loops = PLAYING.computeIfAbsent(vehicle, key -> new Loop[2]);

            // Slot 0 is the engine loop, slot 1 the drill loop; restart whichever has stopped
            if (vehicle.isEngineRunning() && (loops[0] == null || loops[0].isStopped())) {
                loops[0] = new Loop(vehicle, false);
                mc.getSoundManager().play(loops[0]);
            }
            if (vehicle.isDrillOn() && (loops[1] == null || loops[1].isStopped())) {
                loops[1] = new Loop(vehicle, true);
                mc.getSoundManager().play(loops[1]);
            }
        }
    }

    /**
     * A looping sound that follows a vehicle and stops once its engine or drill is off or it is out of range.
     */
    private static final class Loop extends AbstractTickableSoundInstance {

        private final DrillVehicleEntity vehicle;
        private final boolean drill;

        private Loop(DrillVehicleEntity vehicle, boolean drill) {
            // Both loops use the minecart riding sound; only pitch and volume tell them apart.
            super(SoundEvents.MINECART_RIDING, SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.vehicle = vehicle;
            this.drill = drill;
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01f;
            this.pitch = drill ? 1.7f : 0.5f;
            this.x = vehicle.getX();
            this.y = vehicle.getY() + 1.0;
            this.z = vehicle.getZ();
        }

        @Override
        public boolean canStartSilent() {
            // The loop starts near-silent and is raised in tick()
            return true;
        }

        @Override
        public void tick() {
            boolean running = drill ? vehicle.isDrillOn() : vehicle.isEngineRunning();
            Minecraft mc = Minecraft.getInstance();
            // This uses the same range as tick, so a loop that stops here is recreated when the
            // vehicle is back within 40 blocks.
            if (vehicle.isRemoved() || !running || mc.player == null
                    || vehicle.distanceToSqr(mc.player) > RANGE_SQ) {
                stop();
                return;
            }
            this.x = vehicle.getX();
            this.y = vehicle.getY() + 1.0;
            this.z = vehicle.getZ();
            // Engine volume and pitch rise with speed; the drill stays constant
            float speed = Math.min(1.0F, Math.abs(vehicle.getVisualSpeed()) / 0.12F);
            if (drill) {
                this.volume = 0.32f;
                this.pitch = 1.7f;
            } else {
                // The engine volume spans 0.30 to 0.70 and its pitch 0.50 to 0.75.
                this.volume = 0.30f + 0.40f * speed;
                this.pitch = 0.50f + 0.25f * speed;
            }
        }
    }
}

/*
 * Keeps weak sets of drill vehicles and trailers for each level, so their part entities can be
 * found by box and by id. Entities join through track or trackTrailer and leave through the
 * untrack methods or by pruning when marked removed. collect and findPart walk vehicles first,
 * then trailers. ServerLevelPartsMixin calls findPart only when the server level's own id lookup
 * returns null. Both outer maps and inner sets are weakly keyed, so a level or entity no longer
 * referenced elsewhere drops out without an explicit untrack.
 */
package com.garvafen.drillvehicle.entity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_238;

import org.jetbrains.annotations.Nullable;

/**
 * Per-level registry of live {@link DrillVehicleEntity}s and {@link TrailerEntity}s, so that their
 * part entities can be found by entity queries and id lookups.
 */
public final class VehicleParts {
    /** Vehicles per level, held weakly. */
    private static final Map<class_1937, Set<DrillVehicleEntity>> TRACKED =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** Trailers per level, held weakly. */
    private static final Map<class_1937, Set<TrailerEntity>> TRAILERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private VehicleParts() {}

    /**
     * Package-private, for the entity package. The level's set is created on first use, and adding
     * the same vehicle twice leaves one entry.
     */
    static void track(DrillVehicleEntity vehicle) {
        TRACKED.computeIfAbsent(vehicle.method_37908(),
                        level -> Collections.newSetFromMap(new WeakHashMap<>()))
                .add(vehicle);
    }

    /**
     * If the level was never tracked, there is no set and nothing happens.
     */
    static void untrack(DrillVehicleEntity vehicle) {
        Set<DrillVehicleEntity> vehicles = TRACKED.get(vehicle.method_37908());
        if (vehicles != null) vehicles.remove(vehicle);
    }

    static void trackTrailer(TrailerEntity trailer) {
        TRAILERS.computeIfAbsent(trailer.method_37908(),
                        level -> Collections.newSetFromMap(new WeakHashMap<>()))
                .add(trailer);
    }

    static void untrackTrailer(TrailerEntity trailer) {
        Set<TrailerEntity> trailers = TRAILERS.get(trailer.method_37908());
        if (trailers != null) trailers.remove(trailer);
    }

    /**
     * Adds every part other than {@code except} whose box intersects {@code box} and which passes
     * {@code predicate} to {@code out}. Removed vehicles and trailers are dropped from the registry.
     */
    public static void collect(class_1937 level, @Nullable class_1297 except, class_238 box,
                               Predicate<? super class_1297> predicate, List<class_1297> out) {
        Set<DrillVehicleEntity> vehicles = TRACKED.get(level);
        if (vehicles != null && !vehicles.isEmpty()) {
            // Iterates an array copy because removed vehicles are deleted from the set inside the
            // loop. Iterating the live set would throw ConcurrentModificationException.
            for (DrillVehicleEntity vehicle : vehicles.toArray(new DrillVehicleEntity[0])) {
                // Removed entities are pruned lazily here, so a missed untrack does not leave
                // stale parts in query results.
                if (vehicle.method_31481()) {
                    vehicles.remove(vehicle);
                    continue;
                }
                for (DrillVehiclePart part : vehicle.getParts()) {
                    // except is compared by identity. The box test runs before the predicate, so
                    // the predicate only sees overlapping parts.
                    if (part != except && part.method_5829().method_994(box) && predicate.test(part)) {
                        out.add(part);
                    }
                }
            }
        }

        Set<TrailerEntity> trailers = TRAILERS.get(level);
        // Returning early only skips trailers, because matching vehicle parts are already in out.
        if (trailers == null || trailers.isEmpty()) return;
        for (TrailerEntity trailer : trailers.toArray(new TrailerEntity[0])) {
            if (trailer.method_31481()) {
                trailers.remove(trailer);
                continue;
            }
            for (TrailerPart part : trailer.getParts()) {
                if (part != except && part.method_5829().method_994(box) && predicate.test(part)) {
                    out.add(part);
                }
            }
        }
    }

    /**
     * The part of a live vehicle or trailer with entity id {@code id}, or {@code null}.
     */
    @Nullable
    public static class_1297 findPart(class_1937 level, int id) {
        Set<DrillVehicleEntity> vehicles = TRACKED.get(level);
        if (vehicles != null) {
            for (DrillVehicleEntity vehicle : vehicles.toArray(new DrillVehicleEntity[0])) {
                // Unlike collect, removed entries are skipped here but not pruned.
                if (vehicle.method_31481()) continue;
                for (DrillVehiclePart part : vehicle.getParts()) {
                    // The first match wins. Vehicles are searched before trailers, so if a vehicle
                    // part and a trailer part shared an id, the vehicle part would be returned.
                    if (part.method_5628() == id) return part;
                }
            }
        }
        Set<TrailerEntity> trailers = TRAILERS.get(level);
        if (trailers == null) return null;
        for (TrailerEntity trailer : trailers.toArray(new TrailerEntity[0])) {
            if (trailer.method_31481()) continue;
            for (TrailerPart part : trailer.getParts()) {
                if (part.method_5628() == id) return part;
            }
        }
        // A null result leaves the level's own null in place in ServerLevelPartsMixin.
        return null;
    }
}

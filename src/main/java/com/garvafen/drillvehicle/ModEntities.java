/*
 * Declares the mod's entity types in a DeferredRegister for the drillvehicle namespace, each
 * behind a holder whose builder lambda runs only when the registry event fires. Six of the holders
 * build DrillVehicleEntity and differ only in the constructor they call: the plain two-argument
 * one, one with a boolean, or one with a Kind value. The trailer and the falling tree each have
 * their own class. A holder cannot be resolved until the register has fired, so code that needs an
 * EntityType must read it through the holder at use time rather than while classes are loading.
 */
package com.garvafen.drillvehicle;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.entity.FallingTreeEntity;
import com.garvafen.drillvehicle.entity.TrailerEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    /**
     * The namespace given here must match the prefix in every build id below, which all start with
     * drillvehicle.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "drillvehicle");

    /**
     * The only machine built by the plain two-argument constructor. Like most machines it is 2.75
     * blocks wide and 2.6 tall, tracked by clients within 10 chunks and updated every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DrillVehicleEntity>> DRILL_VEHICLE =
            ENTITIES.register(
                    "drill_vehicle",
                    () -> EntityType.Builder.<DrillVehicleEntity>of(DrillVehicleEntity::new, MobCategory.MISC)
                            .sized(2.75f, 2.6f)
                            .clientTrackingRange(10)
                            .updateInterval(2)
                            .build("drillvehicle:drill_vehicle"));

    /**
     * Calls the overload that takes a boolean, set to true, instead of a Kind value like the
     * excavator, paver, tractor and feller buncher.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DrillVehicleEntity>> BULLDOZER =
            ENTITIES.register(
                    "bulldozer",
                    () -> EntityType.Builder.<DrillVehicleEntity>of(
                                    (type, level) -> new DrillVehicleEntity(type, level, true),
                                    MobCategory.MISC)
                            .sized(2.75f, 2.6f)
                            .clientTrackingRange(10)
                            .updateInterval(2)
                            .build("drillvehicle:bulldozer"));

    /**
     * Same size and tracking as the drill, with Kind.EXCAVATOR passed to the constructor.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DrillVehicleEntity>> EXCAVATOR =
            ENTITIES.register(
                    "excavator",
                    () -> EntityType.Builder.<DrillVehicleEntity>of(
                                    (type, level) -> new DrillVehicleEntity(type, level, DrillVehicleEntity.Kind.EXCAVATOR),
                                    MobCategory.MISC)
                            .sized(2.75f, 2.6f)
                            .clientTrackingRange(10)
                            .updateInterval(2)
                            .build("drillvehicle:excavator"));

    /**
     * The plain constructor reference lets the type be inferred, so it needs no type witness. The
     * box is a little smaller than a machine, at 2.5 by 2.2.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrailerEntity>> TRAILER =
            ENTITIES.register(
                    "trailer",
                    () -> EntityType.Builder.of(TrailerEntity::new, MobCategory.MISC)
                            .sized(2.5f, 2.2f)
                            .clientTrackingRange(10)
                            .updateInterval(2)
                            .build("drillvehicle:trailer"));

    /**
     * Same size and tracking as the drill, with Kind.PAVER passed to the constructor.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DrillVehicleEntity>> PAVER =
            ENTITIES.register(
                    "paver",
                    () -> EntityType.Builder.<DrillVehicleEntity>of(
                                    (type, level) -> new DrillVehicleEntity(type, level, DrillVehicleEntity.Kind.PAVER),
                                    MobCategory.MISC)
                            .sized(2.75f, 2.6f)
                            .clientTrackingRange(10)
                            .updateInterval(2)
                            .build("drillvehicle:paver"));

    public static final DeferredHolder<EntityType<?>, EntityType<DrillVehicleEntity>> TRACTOR =
            ENTITIES.register(
                    "tractor",
                    () -> EntityType.Builder.<DrillVehicleEntity>of(
                                    (type, level) -> new DrillVehicleEntity(type, level, DrillVehicleEntity.Kind.TRACTOR),
                                    MobCategory.MISC)
                            // Wider and taller than the other machines.
                            .sized(2.9f, 3.3f)
                            .clientTrackingRange(10)
                            .updateInterval(2)
                            .build("drillvehicle:tractor"));

    /**
     * Same size and tracking as the drill, with Kind.FELLER passed to the constructor.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DrillVehicleEntity>> FELLER_BUNCHER =
            ENTITIES.register(
                    "feller_buncher",
                    () -> EntityType.Builder.<DrillVehicleEntity>of(
                                    (type, level) -> new DrillVehicleEntity(type, level, DrillVehicleEntity.Kind.FELLER),
                                    MobCategory.MISC)
                            .sized(2.75f, 2.6f)
                            .clientTrackingRange(10)
                            .updateInterval(2)
                            .build("drillvehicle:feller_buncher"));

    // A tree mid-fall: never saved, never summoned by command, immune to fire.
    public static final DeferredHolder<EntityType<?>, EntityType<FallingTreeEntity>> FALLING_TREE =
            ENTITIES.register(
                    "falling_tree",
                    () -> EntityType.Builder.of(FallingTreeEntity::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave()
                            .noSummon()
                            .fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(20)
                            .build("drillvehicle:falling_tree"));

    /**
     * Never constructed; the class only holds the static register and holders.
     */
    private ModEntities() {}
}

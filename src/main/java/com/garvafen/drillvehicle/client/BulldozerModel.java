/*
 * Points GeckoLib at the bulldozer's geometry, texture and animation files. Every getter ignores
 * the entity and returns one fixed location, so any per-entity change, such as BulldozerRenderer's
 * plated texture, has to come from the renderer.
 */
package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model bindings for the bulldozer
 */
public class BulldozerModel extends GeoModel<DrillVehicleEntity> {

  /**
   * Resolved by GeckoLib against the mod's asset namespace.
   */
  private static final ResourceLocation MODEL =
      ResourceLocation.fromNamespaceAndPath("drillvehicle", "geo/bulldozer.geo.json");
  private static final ResourceLocation TEXTURE =
      ResourceLocation.fromNamespaceAndPath(
          "drillvehicle", "textures/entity/bulldozer.png");
  private static final ResourceLocation ANIMATIONS =
      ResourceLocation.fromNamespaceAndPath(
          "drillvehicle", "animations/bulldozer.animation.json");

  /**
   * The locations are built once as constants rather than on each render call.
   */
  @Override
  public ResourceLocation getModelResource(DrillVehicleEntity animatable) {
    return MODEL;
  }

  @Override
  public ResourceLocation getTextureResource(DrillVehicleEntity animatable) {
    return TEXTURE;
  }

  @Override
  public ResourceLocation getAnimationResource(DrillVehicleEntity animatable) {
    return ANIMATIONS;
  }
}

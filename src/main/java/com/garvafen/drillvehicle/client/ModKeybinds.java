/*
 * Holds the mod's key mappings as shared constants, each with a translation key, a default GLFW
 * key and the common category. The IN_GAME context makes each mapping act only while no screen is
 * open. LightQualityControl reads LIGHT_QUALITY presses through consumeClick.
 */
package com.garvafen.drillvehicle.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

public final class ModKeybinds {

    /**
     * Translation key of the group these mappings share in the controls screen.
     */
    public static final String CATEGORY = "key.categories.drillvehicle";

    /**
     * Defaults to H; the other mappings default to V, B, G, N and J in order.
     */
    public static final KeyMapping HEADLIGHTS = new KeyMapping(
            "key.drillvehicle.headlights", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H, CATEGORY);

    public static final KeyMapping DRILL = new KeyMapping(
            "key.drillvehicle.drill", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V, CATEGORY);

    public static final KeyMapping TRANSFORM = new KeyMapping(
            "key.drillvehicle.transform", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_B, CATEGORY);

    public static final KeyMapping SLOPE = new KeyMapping(
            "key.drillvehicle.slope", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G, CATEGORY);

    /** Cycles the light quality tier while riding. */
    public static final KeyMapping LIGHT_QUALITY = new KeyMapping(
            "key.drillvehicle.light_quality", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_N, CATEGORY);

    public static final KeyMapping HITCH = new KeyMapping(
            "key.drillvehicle.hitch", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J, CATEGORY);

    private ModKeybinds() {
    }
}

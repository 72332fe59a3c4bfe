/*
 * Draws vehicle spotlights over the finished frame. render gathers the lights, builds one
 * perspective matrix per light, renders terrain color and depth from the camera into albedo, then
 * for each light optionally fills a shared shadow depth map, copies the main target into scene and
 * draws one fullscreen triangle onto the main target. All GL objects are static and built lazily:
 * initialize creates the programs, shadow map and VAO once, resize rebuilds scene and drops albedo
 * when the main target changes, and reset frees everything. An error during a pass resets the
 * pipeline and sets renderFailed, which keeps render idle until reset runs again.
 */
package com.garvafen.drillvehicle.client.lighting;

import com.garvafen.drillvehicle.DrillVehicleConfig;
import com.garvafen.drillvehicle.DrillVehicleMod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1059;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;

/**
 * Vehicle spotlights: terrain albedo pass, per-light shadow map, and a
 * fullscreen lighting pass composited onto the main target.
 */
public final class DrillLightingPipeline {

    /**
     * Terrain cache drawn by both the camera pass and the shadow pass; sections are marked stale
     * through invalidate and refreshed by update.
     */
    private static final LampTerrain TERRAIN = new LampTerrain();
    private static final LampEntities ENTITIES = new LampEntities();
    /**
     * Reused per frame: gather or clear rewrites it at the start of each render.
     */
    private static final List<VehicleLight> LIGHTS = new ArrayList<>();

    /**
     * Width and height of the square shadow map in texels.
     */
    private static final int SHADOW_SIZE = 1024;
    /**
     * Near plane of each light's projection; the far plane is the light's range plus one.
     */
    private static final float NEAR = 0.025F;

    private static LampProgram terrainProgram;
    private static LampProgram beamProgram;
    private static LampTarget shadow;
    private static LampTarget scene;
    private static LampTarget albedo;
    private static int fullscreenVao;
    /**
     * Internal format of the main depth texture that scene was built for, compared in resize to
     * detect a change.
     */
    private static int sceneDepthFormat;

    private static boolean renderFailed;
    /**
     * Blocks a nested call to render while a pass is running.
     */
    private static boolean inPass;
    /**
     * nanoTime of the last frame that drew lights, or zero when no cached terrain is waiting to be
     * released.
     */
    private static long cacheIdleSince;

    private DrillLightingPipeline() {}

    /**
     * Skipped during a shader pack's shadow pass, so the entity list is reset only for the normal
     * frame.
     */
    public static void beginFrame() {
        if (ShaderPackDetect.shadowPassActive()) return;
        ENTITIES.beginFrame();
    }

    /**
     * Takes section coordinates, not block coordinates; invalidateArea does the conversion.
     */
    public static void invalidateSection(int x, int y, int z) {
        TERRAIN.invalidate(x, y, z);
    }

    /** Invalidates every section touched by the given block-coordinate box. */
    public static void invalidateArea(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Shifting by four turns block coordinates into section coordinates, rounding down even
        // for negatives; e.g. x from -1 to 17 covers sections -1, 0 and 1.
        for (int x = x0 >> 4; x <= x1 >> 4; x++) {
            for (int y = y0 >> 4; y <= y1 >> 4; y++) {
                for (int z = z0 >> 4; z <= z1 >> 4; z++) {
                    TERRAIN.invalidate(x, y, z);
                }
            }
        }
    }

    /**
     * Frees all GL objects and caches and clears the failure flag, so the next render rebuilds
     * everything through initialize, resize and the lazy albedo creation.
     */
    public static void reset() {
        TERRAIN.close();
        ENTITIES.close();
        if (terrainProgram != null) terrainProgram.close();
        if (beamProgram != null) beamProgram.close();
        if (shadow != null) shadow.close();
        if (scene != null) scene.close();
        if (albedo != null) albedo.close();
        if (fullscreenVao != 0) GL33C.glDeleteVertexArrays(fullscreenVao);
        terrainProgram = null;
        beamProgram = null;
        shadow = null;
        scene = null;
        albedo = null;
        fullscreenVao = 0;
        renderFailed = false;
        cacheIdleSince = 0;
    }

    public static void render(class_4184 camera, Matrix4f projection, Matrix4f view, float partialTick) {
        if (inPass || renderFailed) return;
        // Nothing is drawn during a shader pack's shadow pass.
        if (ShaderPackDetect.shadowPassActive()) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        class_243 cameraPos = camera.method_19326();
        if (DrillVehicleConfig.LIGHTS_ENABLED.get()) {
            VehicleLights.gather(mc, cameraPos, partialTick, LIGHTS);
        } else {
            LIGHTS.clear();
        }
        if (LIGHTS.isEmpty()) {
            // No lights: drop the terrain cache once it has been idle for five seconds.
            if (cacheIdleSince != 0 && System.nanoTime() - cacheIdleSince > 5_000_000_000L) {
                TERRAIN.close();
                // Zeroing the timestamp makes the release happen once rather than on every idle
                // frame.
                cacheIdleSince = 0;
            }
            return;
        }

        class_276 main = mc.method_1522();
        // Skips frames where the main target has no size or no depth texture, since resize and the
        // blits need both.
        if (main.field_1482 <= 0 || main.field_1481 <= 0 || main.method_30278() <= 0) return;

        boolean shadows = DrillVehicleConfig.SHADOWS.get();
        // Entity shadows depend on the shadow pass, so they are on only when shadows are.
        boolean entityShadows = shadows && DrillVehicleConfig.ENTITY_SHADOWS.get();
        boolean beams = DrillVehicleConfig.BEAMS.get();
        int steps = DrillVehicleConfig.BEAM_QUALITY.get();
        int atlas = mc.method_1531().method_4619(class_1059.field_5275).method_4624();

        // Matrices are built before entity collection because collect takes them alongside the
        // lights.
        Matrix4f[] lightMatrices = new Matrix4f[LIGHTS.size()];
        for (int i = 0; i < LIGHTS.size(); i++) {
            lightMatrices[i] = lightMatrix(LIGHTS.get(i));
        }
        if (entityShadows) {
            ENTITIES.collect(mc, LIGHTS, lightMatrices, partialTick);
        }

        // Set before any GL work and cleared in finally, so even a failed pass leaves render
        // callable again.
        inPass = true;
        try {
            // The try-with-resources closes LampGlState both after a normal pass and when an
            // exception escapes.
            try (LampGlState ignored = new LampGlState()) {
                initialize();
                resize(main.field_1482, main.field_1481, main.method_30278());
                // Marks the cache as in use; the five-second idle timeout counts from the last lit
                // frame.
                cacheIdleSince = System.nanoTime();
                TERRAIN.update(mc.field_1687, LIGHTS);

                // Projection times view, so a point is transformed by view first and then by
                // projection.
                Matrix4f cameraMatrix = new Matrix4f(projection).mul(view);
                Matrix4f inverseCamera = new Matrix4f(cameraMatrix).invert();

                // Terrain albedo and depth from the camera.
                if (albedo == null) {
                    // Created at the main target's size; resize sets it to null when that size
                    // changes, so it is recreated here.
                    albedo = new LampTarget(main.field_1482, main.field_1481, true, GL33C.GL_DEPTH_COMPONENT24);
                }
                albedo.clear();
                GL33C.glEnable(GL33C.GL_DEPTH_TEST);
                GL33C.glDepthFunc(GL33C.GL_LEQUAL);
                bindTexture(0, atlas);
                terrainProgram.use();
                terrainProgram.integer("Atlas", 0);
                terrainProgram.matrix("ViewProjection", cameraMatrix);
                TERRAIN.draw(terrainProgram, cameraPos, cameraMatrix);

                // Time of day in ticks plus the partial tick; e.g. a world time of 24010 with
                // partial tick 0.5 gives 10.5.
                float time = mc.field_1687.method_8510() % 24000L + partialTick;
                for (int i = 0; i < LIGHTS.size(); i++) {
                    VehicleLight light = LIGHTS.get(i);
                    Matrix4f lightMatrix = lightMatrices[i];
                    // The shadow map is shared by all lights, so it is redrawn for each light
                    // before that light's pass reads it.
                    if (shadows) {
                        drawShadows(light.origin(), lightMatrix, atlas, entityShadows);
                    }

                    // Copy the current scene so the lighting pass can read it while writing to main.
                    GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, main.field_1476);
                    GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, scene.fbo);
                    // Both rectangles have the main target's size because resize keeps scene
                    // matching it; blitting depth also needs equal depth formats, which resize
                    // ensures.
                    GL33C.glBlitFramebuffer(0, 0, main.field_1482, main.field_1481, 0, 0, scene.width,
                            scene.height, GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT, GL33C.GL_NEAREST);
                    GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, main.field_1476);
                    GL33C.glViewport(0, 0, main.field_1482, main.field_1481);
                    // With depth test and depth writes off, the triangle covers every pixel and
                    // leaves the main depth buffer unchanged.
                    GL33C.glDisable(GL33C.GL_DEPTH_TEST);
                    GL33C.glDepthMask(false);

                    beamProgram.use();
                    bindTexture(0, scene.color);
                    bindTexture(1, scene.depth);
                    bindTexture(2, albedo.color);
                    bindTexture(3, albedo.depth);
                    bindTexture(4, shadow.depth);
                    beamProgram.integer("Scene", 0);
                    beamProgram.integer("SceneDepth", 1);
                    beamProgram.integer("Albedo", 2);
                    beamProgram.integer("AlbedoDepth", 3);
                    beamProgram.integer("Shadow", 4);
                    beamProgram.matrix("InverseViewProjection", inverseCamera);
                    beamProgram.matrix("LightViewProjection", lightMatrix);
                    // Inverse transpose of the light matrix, the form used to transform plane
                    // equations rather than points.
                    beamProgram.matrix("LightPlaneMatrix", new Matrix4f(lightMatrix).invert().transpose());
                    class_243 origin = light.origin();
                    class_243 direction = light.direction();
                    // Sent relative to the camera; e.g. a lamp at x 1002.5 seen from x 1000 gives
                    // 2.5.
                    beamProgram.vector("LampPosition", origin.field_1352 - cameraPos.field_1352,
                            origin.field_1351 - cameraPos.field_1351, origin.field_1350 - cameraPos.field_1350);
                    beamProgram.vector("LampDirection", direction.field_1352, direction.field_1351,
                            direction.field_1350);
                    beamProgram.vector("LampColor", light.red(), light.green(), light.blue());
                    beamProgram.vector("BeamColor", light.red(), light.green(), light.blue());
                    beamProgram.scalar("LensRadius", light.lensRadius());
                    beamProgram.scalar("Range", light.range());
                    beamProgram.scalar("CosInner", light.cosInner());
                    beamProgram.scalar("CosOuter", light.cosOuter());
                    beamProgram.scalar("Intensity", light.intensity());
                    // Turning beams off only zeroes the opacity; the pass still runs for every
                    // light.
                    beamProgram.scalar("BeamOpacity", beams ? light.beamOpacity() : 0.0F);
                    // Beam length is capped at the light's range; e.g. range 24 and beamRange 40
                    // give 24.
                    beamProgram.scalar("BeamRange", Math.min(light.range(), light.beamRange()));
                    beamProgram.scalar("Spill", light.spill());
                    beamProgram.scalar("SpillRadius", light.spillRadius());
                    beamProgram.scalar("Time", time);
                    beamProgram.integer("Steps", steps);
                    beamProgram.integer("DustCount", light.dust());
                    beamProgram.integer("Directional", 1);
                    beamProgram.integer("ShadowEnabled", shadows ? 1 : 0);
                    // Fullscreen triangle.
                    GL33C.glBindVertexArray(fullscreenVao);
                    GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
                }
            }
        } catch (Exception | LinkageError e) {
            // reset clears renderFailed, so it must run before the flag is set.
            reset();
            renderFailed = true;
            DrillVehicleMod.LOGGER.error("Drill Vehicle: light rendering disabled; press F3+T to retry", e);
        } finally {
            inPass = false;
        }
    }

    private static Matrix4f lightMatrix(VehicleLight light) {
        // Field of view is twice the outer cone angle plus a two-degree margin, capped at 80
        // degrees per side; e.g. an outer angle of 30 gives a 64-degree perspective.
        float degrees = Math.min(80.0F, light.outerDegrees() + 2.0F);
        Matrix4f matrix = new Matrix4f()
                .perspective((float) Math.toRadians(degrees * 2.0F), 1.0F, NEAR, light.range() + 1.0F);
        class_243 direction = light.direction();
        // Avoid a degenerate up vector when the lamp points straight up or down.
        class_243 up = Math.abs(direction.field_1351) > 0.98 ? new class_243(1.0, 0.0, 0.0)
                : new class_243(0.0, 1.0, 0.0);
        // The eye is at the origin, so the matrix works on positions relative to the lamp, and
        // drawShadows passes the lamp origin to the draws.
        matrix.lookAt(0.0F, 0.0F, 0.0F, (float) direction.field_1352, (float) direction.field_1351,
                (float) direction.field_1350, (float) up.field_1352, (float) up.field_1351, (float) up.field_1350);
        return matrix;
    }

    /**
     * Uses the terrain program with the light matrix in place of the camera matrix to fill the
     * shadow map with depth as seen from the lamp.
     */
    private static void drawShadows(class_243 origin, Matrix4f matrix, int atlas, boolean entityShadows) {
        GL33C.glEnable(GL33C.GL_DEPTH_TEST);
        GL33C.glDepthFunc(GL33C.GL_LEQUAL);
        bindTexture(0, atlas);
        terrainProgram.use();
        terrainProgram.integer("Atlas", 0);
        shadow.clear();
        terrainProgram.matrix("ViewProjection", matrix);
        TERRAIN.draw(terrainProgram, origin, matrix);
        if (entityShadows) {
            ENTITIES.draw(terrainProgram, origin);
        }
    }

    private static void initialize() throws IOException {
        // terrainProgram serves as the initialized flag; reset sets it to null to force a rebuild.
        if (terrainProgram != null) return;
        terrainProgram = new LampProgram("terrain.vsh", "terrain.fsh");
        beamProgram = new LampProgram("fullscreen.vsh", "spotlight.fsh");
        shadow = new LampTarget(SHADOW_SIZE, SHADOW_SIZE, false, GL33C.GL_DEPTH_COMPONENT24);
        // Core profile needs a bound VAO even for vertex-less draws.
        fullscreenVao = GL33C.glGenVertexArrays();
        DrillVehicleMod.LOGGER.info("Drill Vehicle: vehicle light renderer initialized");
    }

    /** Recreates the scene copy when the main target's size or depth format changes. */
    private static void resize(int width, int height, int depthTexture) {
        // Reads the main depth texture's internal format so scene's depth can match it for the
        // depth blit.
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, depthTexture);
        int format = GL33C.glGetTexLevelParameteri(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_TEXTURE_INTERNAL_FORMAT);
        if (scene != null && scene.width == width && scene.height == height && sceneDepthFormat == format) {
            return;
        }
        if (scene != null) {
            scene.close();
            scene = null;
        }
        // albedo is dropped as well, so render recreates it at the new size.
        if (albedo != null) {
            albedo.close();
            albedo = null;
        }
        sceneDepthFormat = format;
        scene = new LampTarget(width, height, true, format);
    }

    private static void bindTexture(int unit, int texture) {
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
    }
}

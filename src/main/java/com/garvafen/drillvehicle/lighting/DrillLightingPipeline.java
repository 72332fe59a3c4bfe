/*
 * Draws vehicle spotlights as a deferred pass over the finished world image. Each render gathers
 * the lights and builds one light-relative perspective matrix per light. It then redraws nearby
 * terrain into an albedo target from the camera. For each light it can render terrain and entity
 * depth into one shared shadow target, copy the main framebuffer into a scene target, and draw a
 * fullscreen triangle with the lighting program back onto the main framebuffer. GL objects are
 * static and created on first use; reset frees them and clears the failure flag so the next render
 * builds them again.
 */
package com.garvafen.drillvehicle.lighting;

import static org.lwjgl.opengl.GL33C.*;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.garvafen.drillvehicle.DrillVehicleConfig;
import com.garvafen.drillvehicle.DrillVehicleMod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Client-only deferred draw over the world's scene and depth textures. */
public final class DrillLightingPipeline {
    /**
     * Edge of the square shadow depth target; every light reuses this one target.
     */
    private static final int SHADOW_SIZE = 1024;
    /**
     * Near plane of each light projection; the far plane is the light's range plus one.
     */
    private static final float NEAR = 0.025F;
    /**
     * Five seconds in nanoseconds; terrain data held this long with no lights to draw is released.
     */
    private static final long TERRAIN_IDLE_NANOS = 5_000_000_000L;

    private static final LampTerrain TERRAIN = new LampTerrain();
    private static final LampEntities ENTITIES = new LampEntities();
    /**
     * Refilled by each render; index i here matches index i of that render's light matrix array.
     */
    private static final List<VehicleLight> LIGHTS = new ArrayList<>();
    private static LampProgram terrainProgram;
    private static LampProgram lightingProgram;
    private static LampTarget shadow;
    private static LampTarget scene;
    private static LampTarget albedo;
    private static int fullscreenVao;
    private static int sceneDepthFormat;
    /**
     * Set when rendering throws; render then does nothing until reset clears it.
     */
    private static boolean failed;
    /**
     * Guards against re-entry: a render call made while one is already running returns at once.
     */
    private static boolean rendering;
    /**
     * Zero means the terrain cache is not held, so the idle timeout has nothing to release.
     */
    private static long lastTerrainUse;

    private DrillLightingPipeline() {}

    public static void beginFrame() {
        // Reopens entity collection once per frame, but not during a shader pack's shadow pass.
        if (!ShaderPackDetect.shadowPassActive()) ENTITIES.beginFrame();
    }

    public static void invalidateSection(int x, int y, int z) {
        TERRAIN.invalidate(x, y, z);
    }

    public static void invalidateArea(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Block coordinates become section coordinates with >>4, which floors for negatives too
        // (-1 >> 4 is -1). Both ends are inclusive, so x from 15 to 17 invalidates sections 0 and
        // 1.
        for (int x = x0 >> 4; x <= x1 >> 4; x++)
            for (int y = y0 >> 4; y <= y1 >> 4; y++)
                for (int z = z0 >> 4; z <= z1 >> 4; z++)
                    TERRAIN.invalidate(x, y, z);
    }

    /**
     * Frees every GL resource and returns to the unbuilt state, so the next render calls
     * initialize again; the failure handler also uses it.
     */
    public static void reset() {
        TERRAIN.close();
        ENTITIES.close();
        if (terrainProgram != null) terrainProgram.close();
        if (lightingProgram != null) lightingProgram.close();
        if (shadow != null) shadow.close();
        if (scene != null) scene.close();
        if (albedo != null) albedo.close();
        if (fullscreenVao != 0) glDeleteVertexArrays(fullscreenVao);
        terrainProgram = null;
        lightingProgram = null;
        shadow = null;
        scene = null;
        albedo = null;
        fullscreenVao = 0;
        failed = false;
        lastTerrainUse = 0L;
    }

    public static void render(Camera camera, Matrix4f projection, Matrix4f view, float partialTick) {
        if (rendering || failed || ShaderPackDetect.shadowPassActive()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cameraPos = camera.getPosition();
        if (DrillVehicleConfig.LIGHTS_ENABLED.get()) VehicleLights.gather(mc, cameraPos, partialTick, LIGHTS);
        else LIGHTS.clear();
        // With no lights nothing is drawn, and cached terrain is released only after more than
        // five idle seconds, so short gaps keep the cache.
        if (LIGHTS.isEmpty()) {
            if (lastTerrainUse != 0L && System.nanoTime() - lastTerrainUse > TERRAIN_IDLE_NANOS) {
                TERRAIN.close();
                lastTerrainUse = 0L;
            }
            return;
        }

        RenderTarget main = mc.getMainRenderTarget();
        // The scene copy and the depth format query both need a sized main target with a depth
        // texture.
        if (main.width <= 0 || main.height <= 0 || main.getDepthTextureId() <= 0) return;
        boolean shadows = DrillVehicleConfig.SHADOWS.get();
        boolean entityShadows = shadows && DrillVehicleConfig.ENTITY_SHADOWS.get();
        boolean beams = DrillVehicleConfig.BEAMS.get();
        int steps = DrillVehicleConfig.BEAM_QUALITY.get();
        int atlas = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getId();
        // Matrices are built before entity collection so that entity culling uses the same frusta
        // as the shadow draws.
        Matrix4f[] lightMatrices = new Matrix4f[LIGHTS.size()];
        for (int i = 0; i < LIGHTS.size(); i++) lightMatrices[i] = lightMatrix(LIGHTS.get(i));
        if (entityShadows) ENTITIES.collect(mc, LIGHTS, lightMatrices, partialTick);

        // Set before the try so the finally always clears it, even when setup throws.
        rendering = true;
        // Its close runs on every exit from this block, including exceptions.
        try (LampGlState ignored = new LampGlState()) {
            initialize();
            // Must run before the albedo target is created below, because a size or format change
            // drops albedo here.
            resize(main.width, main.height, main.getDepthTextureId());
            // The idle timeout counts from the last frame that drew terrain.
            lastTerrainUse = System.nanoTime();
            TERRAIN.update(mc.level, LIGHTS);
            // Projection times view; the inverse goes to the lighting shader as
            // InverseViewProjection.
            Matrix4f cameraMatrix = new Matrix4f(projection).mul(view);
            Matrix4f inverseCamera = new Matrix4f(cameraMatrix).invert();
            // Created at the main target's size; resize sets it to null whenever that size
            // changes, so it is rebuilt here.
            if (albedo == null) albedo = new LampTarget(main.width, main.height, true, GL_DEPTH_COMPONENT24);
            albedo.clear();
            glEnable(GL_DEPTH_TEST);
            glDepthFunc(GL_LEQUAL);
            bindTexture(0, atlas);
            terrainProgram.use();
            terrainProgram.integer("Atlas", 0);
            // The base terrain pass runs with Overlay 0; drawOverlays switches it to 1 and then
            // back.
            terrainProgram.integer("Overlay", 0);
            terrainProgram.matrix("ViewProjection", cameraMatrix);
            TERRAIN.draw(terrainProgram, cameraPos, cameraMatrix);
            if (TERRAIN.hasOverlays()) drawOverlays(cameraPos, cameraMatrix);
            // Game time wrapped to 0..23999 plus the partial tick, so 48005 with partial tick 0.5
            // gives 5.5, which keeps the float small.
            float time = (mc.level.getGameTime() % 24000L) + partialTick;
            for (int i = 0; i < LIGHTS.size(); i++) {
                VehicleLight light = LIGHTS.get(i);
                Matrix4f lightMatrix = lightMatrices[i];
                // The shadow target is shared, so each light must redraw it right before its own
                // lighting draw.
                if (shadows) drawShadows(light.origin(), lightMatrix, atlas, entityShadows);

                // Each light copies main color and depth again, so its shader reads an image that
                // already holds the earlier lights while drawing into main. The sizes match
                // because resize builds scene at the main size.
                glBindFramebuffer(GL_READ_FRAMEBUFFER, main.frameBufferId);
                glBindFramebuffer(GL_DRAW_FRAMEBUFFER, scene.fbo);
                glBlitFramebuffer(0, 0, main.width, main.height, 0, 0, scene.width, scene.height,
                        GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT, GL_NEAREST);
                glBindFramebuffer(GL_FRAMEBUFFER, main.frameBufferId);
                glViewport(0, 0, main.width, main.height);
                // Without depth testing or depth writes, the fullscreen triangle reaches every
                // pixel and leaves main's depth as it was.
                glDisable(GL_DEPTH_TEST);
                glDepthMask(false);
                lightingProgram.use();
                bindTexture(0, scene.color);
                bindTexture(1, scene.depth);
                bindTexture(2, albedo.color);
                bindTexture(3, albedo.depth);
                bindTexture(4, shadow.depth);
                lightingProgram.integer("Scene", 0);
                lightingProgram.integer("SceneDepth", 1);
                lightingProgram.integer("Albedo", 2);
                lightingProgram.integer("AlbedoDepth", 3);
                lightingProgram.integer("Shadow", 4);
                lightingProgram.matrix("InverseViewProjection", inverseCamera);
                lightingProgram.matrix("LightViewProjection", lightMatrix);
                // Inverse transpose of the light matrix, built fresh for each light.
                lightingProgram.matrix("LightPlaneMatrix", new Matrix4f(lightMatrix).invert().transpose());
                Vec3 origin = light.origin();
                Vec3 direction = light.direction();
                // Lamp position is relative to the camera, the same origin the camera terrain pass
                // draws from.
                lightingProgram.vector("LampPosition", origin.x - cameraPos.x,
                        origin.y - cameraPos.y, origin.z - cameraPos.z);
                lightingProgram.vector("LampDirection", direction.x, direction.y, direction.z);
                lightingProgram.vector("LampColor", light.red(), light.green(), light.blue());
                lightingProgram.vector("BeamColor", light.red(), light.green(), light.blue());
                lightingProgram.scalar("LensRadius", light.lensRadius());
                lightingProgram.scalar("Range", light.range());
                lightingProgram.scalar("CosInner", light.cosInner());
                lightingProgram.scalar("CosOuter", light.cosOuter());
                lightingProgram.scalar("Intensity", light.intensity());
                // Zero beam opacity when beams are turned off in the config.
                lightingProgram.scalar("BeamOpacity", beams ? light.beamOpacity() : 0.0F);
                // The beam never reaches farther than the light itself.
                lightingProgram.scalar("BeamRange", Math.min(light.range(), light.beamRange()));
                lightingProgram.scalar("Spill", light.spill());
                lightingProgram.scalar("SpillRadius", light.spillRadius());
                lightingProgram.scalar("Time", time);
                lightingProgram.integer("Steps", steps);
                lightingProgram.integer("DustCount", light.dust());
                lightingProgram.integer("Directional", 1);
                lightingProgram.integer("ShadowEnabled", shadows ? 1 : 0);
                glBindVertexArray(fullscreenVao);
                // Three vertices from a vertex array with no attributes enabled, so the fullscreen
                // vertex shader must produce the positions itself.
                glDrawArrays(GL_TRIANGLES, 0, 3);
            }
        } catch (Exception | LinkageError e) {
            // Any exception or linkage error frees everything and leaves rendering off until reset
            // runs again.
            reset();
            failed = true;
            DrillVehicleMod.LOGGER.error("Drill Vehicle: light rendering disabled; press F3+T to retry", e);
        } finally {
            rendering = false;
        }
    }

    private static Matrix4f lightMatrix(VehicleLight light) {
        // Cone half-angle plus a two-degree margin, capped at 80; the field of view is twice that,
        // so a 30-degree cone gives 32 and a 64-degree view.
        float degrees = Math.min(80F, light.outerDegrees() + 2F);
        Matrix4f matrix = new Matrix4f().perspective((float) Math.toRadians(degrees * 2F), 1F, NEAR,
                light.range() + 1F);
        Vec3 direction = light.direction();
        // Near-vertical directions (|y| > 0.98) switch the up vector to +X, because lookAt with up
        // parallel to the direction is degenerate.
        Vec3 up = Math.abs(direction.y) > 0.98 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // The eye sits at the origin, so the matrix is light-relative and the draws are given the
        // light origin as their offset.
        matrix.lookAt(0F, 0F, 0F, (float) direction.x, (float) direction.y, (float) direction.z,
                (float) up.x, (float) up.y, (float) up.z);
        return matrix;
    }

    private static void drawShadows(Vec3 origin, Matrix4f matrix, int atlas, boolean entityShadows) {
        glEnable(GL_DEPTH_TEST);
        glDepthFunc(GL_LEQUAL);
        bindTexture(0, atlas);
        terrainProgram.use();
        terrainProgram.integer("Atlas", 0);
        terrainProgram.integer("Overlay", 0);
        // Cleared for each light, because every light reuses the one shadow target.
        shadow.clear();
        terrainProgram.matrix("ViewProjection", matrix);
        TERRAIN.draw(terrainProgram, origin, matrix);
        // Entities are drawn with the same program and light matrix as the terrain.
        if (entityShadows) ENTITIES.draw(terrainProgram, origin);
    }

    private static void drawOverlays(Vec3 cameraPos, Matrix4f cameraMatrix) {
        // Saves the current blend factors and equations so that the finally block can restore
        // them.
        int sourceRgb = glGetInteger(GL_BLEND_SRC_RGB);
        int destRgb = glGetInteger(GL_BLEND_DST_RGB);
        int sourceAlpha = glGetInteger(GL_BLEND_SRC_ALPHA);
        int destAlpha = glGetInteger(GL_BLEND_DST_ALPHA);
        int equationRgb = glGetInteger(GL_BLEND_EQUATION_RGB);
        int equationAlpha = glGetInteger(GL_BLEND_EQUATION_ALPHA);
        glEnable(GL_BLEND);
        glBlendEquation(GL_FUNC_ADD);
        // Standard alpha blending for color, while the GL_ZERO, GL_ONE alpha factors keep
        // destination alpha unchanged.
        glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ZERO, GL_ONE);
        // With depth writes off, overlays depth-test against the terrain but never hide each
        // other.
        glDepthMask(false);
        terrainProgram.integer("Overlay", 1);
        try {
            TERRAIN.drawOverlays(terrainProgram, cameraPos, cameraMatrix);
        } finally {
            terrainProgram.integer("Overlay", 0);
            // Puts back the depth writes and the blending that was off before, for the lighting
            // loop that follows.
            glDepthMask(true);
            glDisable(GL_BLEND);
            glBlendEquationSeparate(equationRgb, equationAlpha);
            glBlendFuncSeparate(sourceRgb, destRgb, sourceAlpha, destAlpha);
        }
    }

    private static void initialize() throws IOException {
        // A non-null terrain program marks the set as already built; loading errors propagate to
        // render's catch.
        if (terrainProgram != null) return;
        terrainProgram = new LampProgram("terrain.vsh", "terrain.fsh");
        lightingProgram = new LampProgram("fullscreen.vsh", "spotlight.fsh");
        shadow = new LampTarget(SHADOW_SIZE, SHADOW_SIZE, false, GL_DEPTH_COMPONENT24);
        fullscreenVao = glGenVertexArrays();
        DrillVehicleMod.LOGGER.info("Drill Vehicle: vehicle light renderer initialized");
    }

    private static void resize(int width, int height, int depthTexture) {
        // The depth texture is bound on unit 0 only to read its internal format; later passes
        // rebind that unit.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, depthTexture);
        int format = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_INTERNAL_FORMAT);
        // Keeps the scene target while its size and depth format match the main target; a depth
        // blit requires matching depth formats.
        if (scene != null && scene.width == width && scene.height == height && sceneDepthFormat == format) return;
        if (scene != null) {
            scene.close();
            scene = null;
        }
        if (albedo != null) {
            albedo.close();
            albedo = null;
        }
        // Albedo is dropped too, so render recreates it at the new size.
        sceneDepthFormat = format;
        scene = new LampTarget(width, height, true, format);
    }

    private static void bindTexture(int unit, int texture) {
        glActiveTexture(GL_TEXTURE0 + unit);
        glBindTexture(GL_TEXTURE_2D, texture);
    }
}

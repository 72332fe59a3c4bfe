/*
 * Captures shadow-casting geometry from living entities near the vehicle lights by running each
 * entity's own renderer into a capturing vertex consumer, then draws that geometry into the shadow
 * target. collect culls entities by one box around all light cones and then by each light's
 * frustum, keeps at most 128 of them, nearest the first light first, and groups triangles by
 * texture. buffer accepts only depth-writing textured quad render types, and Collector splits each
 * quad into two triangles of eight floats per vertex. beginFrame reopens collection and upload,
 * and draw uploads once per frame and reuses that data for every light.
 */
package com.garvafen.drillvehicle.lighting;

import static org.lwjgl.opengl.GL33C.*;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.garvafen.drillvehicle.DrillVehicleMod;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.mixin.ShadowRenderState;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/** Entity shadow casters, captured from vanilla-compatible model layers. */
final class LampEntities implements AutoCloseable {
    /**
     * Keyed by texture; insertion order keeps the upload offsets and the draw order in step.
     */
    private final Map<ResourceLocation, Batch> batches = new LinkedHashMap<>();
    /**
     * Entity classes already logged, so each failing class warns once until close.
     */
    private final Set<Class<?>> warned = new HashSet<>();
    /**
     * Per render type class, its public unwrap method, or empty when it has none; the cache
     * survives close.
     */
    private final Map<Class<?>, Optional<Method>> unwrappers = new HashMap<>();
    /**
     * Camera position at collection; stored vertices are relative to it.
     */
    private Vec3 anchor = Vec3.ZERO;
    private boolean collected;
    /**
     * True only while collect is running entity renderers.
     */
    private boolean capturing;
    private boolean uploaded;
    private FloatBuffer upload;
    private int vao;
    private int vbo;

    void beginFrame() {
        uploaded = false;
        collected = false;
    }

    boolean isCapturing() {
        return capturing;
    }

    /**
     * Runs at most once between beginFrame calls. Vertices are cleared but batch objects are kept
     * until the empty ones are removed after capture.
     */
    void collect(Minecraft mc, List<VehicleLight> lights, Matrix4f[] matrices, float partialTick) {
        if (collected) return;
        collected = true;
        batches.values().forEach(batch -> batch.vertices.clear());
        if (lights.isEmpty()) return;
        anchor = mc.gameRenderer.getMainCamera().getPosition();
        AABB area = null;
        FrustumIntersection[] frustums = new FrustumIntersection[lights.size()];
        for (int i = 0; i < lights.size(); i++) {
            VehicleLight light = lights.get(i);
            Vec3 end = light.origin().add(light.direction().scale(light.range()));
            // Spans from the origin to the tip of the cone, widened by 0.75 times the range plus
            // one (range 20 widens by 16). The union over all lights becomes one entity query.
            AABB box = new AABB(light.origin(), end).inflate(light.range() * 0.75 + 1.0);
            area = area == null ? box : area.minmax(box);
            // The light matrices are light-relative, so entity boxes are shifted by minus the
            // light origin before each test.
            frustums[i] = new FrustumIntersection(matrices[i]);
        }
        Vec3 nearest = lights.get(0).origin();
        List<LivingEntity> entities = mc.level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> !entity.isInvisible() && !entity.isSpectator()
                        && !(entity.getVehicle() instanceof DrillVehicleEntity));
        // Sorted by distance to the first light only, so the budget keeps the entities nearest
        // that light.
        entities.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(nearest)));
        capturing = true;
        try {
            int budget = 128;
            for (LivingEntity entity : entities) {
                boolean seen = false;
                for (int i = 0; i < lights.size() && !seen; i++) {
                    AABB bounds = entity.getBoundingBox().inflate(1.0)
                            .move(lights.get(i).origin().scale(-1.0));
                    seen = frustums[i].testAab((float) bounds.minX, (float) bounds.minY, (float) bounds.minZ,
                            (float) bounds.maxX, (float) bounds.maxY, (float) bounds.maxZ);
                }
                if (!seen) continue;
                // Only entities inside a frustum use the budget; the 129th such entity ends the
                // loop.
                if (--budget < 0) break;
                try {
                    EntityRenderer<? super LivingEntity> renderer = mc.getEntityRenderDispatcher().getRenderer(entity);
                    // Position relative to the anchor keeps vertex coordinates small.
                    Vec3 position = entity.getPosition(partialTick).add(renderer.getRenderOffset(entity, partialTick))
                            .subtract(anchor);
                    PoseStack pose = new PoseStack();
                    pose.translate(position.x, position.y, position.z);
                    renderer.render(entity, Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot()), partialTick,
                            pose, this::buffer, LightTexture.FULL_BRIGHT);
                } catch (LinkageError | RuntimeException exception) {
                    if (warned.add(entity.getClass()))
                        DrillVehicleMod.LOGGER.warn("Drill Vehicle: could not capture shadow model for {}",
                                entity.getType(), exception);
                }
            }
        } finally {
            capturing = false;
        }
        batches.values().removeIf(batch -> batch.vertices.isEmpty());
        // Texture ids are resolved only for batches that received geometry.
        batches.forEach((texture, batch) -> batch.texture = mc.getTextureManager().getTexture(texture).getId());
    }

    private VertexConsumer buffer(RenderType type) {
        // Up to eight unwrap steps toward a Composite type; a type with no unwrap, one that
        // returns itself or a non-RenderType, or a failed call is discarded.
        for (int depth = 0; depth < 8 && !(type instanceof ShadowRenderState.Composite); depth++) {
            Optional<Method> unwrap = unwrappers.computeIfAbsent(type.getClass(), cls -> {
                try {
                    return Optional.of(cls.getMethod("unwrap"));
                } catch (NoSuchMethodException exception) {
                    return Optional.empty();
                }
            });
            if (unwrap.isEmpty()) return DISCARD;
            try {
                if (unwrap.get().invoke(type) instanceof RenderType next && next != type) {
                    type = next;
                    continue;
                }
            } catch (ReflectiveOperationException exception) {
                return DISCARD;
            }
            return DISCARD;
        }
        // Only non-outline quads in the entity or block vertex format are kept.
        if (!(type instanceof ShadowRenderState.Composite composite) || type.isOutline()
                || type.mode() != VertexFormat.Mode.QUADS
                || (type.format() != DefaultVertexFormat.NEW_ENTITY && type.format() != DefaultVertexFormat.BLOCK)) {
            return DISCARD;
        }
        ShadowRenderState.State state = (ShadowRenderState.State) (Object) composite.drillvehicle$state();
        // Render types that do not write depth cast no shadow.
        if (!((ShadowRenderState.WriteMask) state.drillvehicle$writeMask()).drillvehicle$writesDepth()) return DISCARD;
        Optional<ResourceLocation> texture = ((ShadowRenderState.Texture) state.drillvehicle$texture())
                .drillvehicle$textureLocation();
        if (texture.isEmpty()) return DISCARD;
        // Each request gets a new Collector that appends to the shared batch for its texture.
        return new Collector(batches.computeIfAbsent(texture.get(), ignored -> new Batch()).vertices);
    }

    /** Sets the attributes of the bound vertex array to the Collector layout, reading the bound buffer. */
    static void vertexLayout() {
        // Stride of 32 bytes, which is eight floats: position at byte 0, UV at 12, and color at
        // 20.
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(0, 3, GL_FLOAT, false, 32, 0L);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, 32, 12L);
        glEnableVertexAttribArray(2);
        glVertexAttribPointer(2, 3, GL_FLOAT, false, 32, 20L);
    }

    /**
     * Builds the vertex array and buffer on first use, uploads once per frame, and then issues one
     * draw per texture for the given light.
     */
    void draw(LampProgram program, Vec3 origin) {
        if (batches.isEmpty()) return;
        if (vao == 0) {
            vao = glGenVertexArrays();
            vbo = glGenBuffers();
            glBindVertexArray(vao);
            glBindBuffer(GL_ARRAY_BUFFER, vbo);
            vertexLayout();
        }
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        if (!uploaded) {
            int floats = batches.values().stream().mapToInt(batch -> batch.vertices.size()).sum();
            if (upload == null || upload.capacity() < floats) {
                // At least 4096 floats on first allocation, and later at least double the old
                // size: 10000 needed with 8192 held gives 16384.
                int capacity = Math.max(floats, upload == null ? 1024 * 4 : upload.capacity() * 2);
                if (upload != null) MemoryUtil.memFree(upload);
                upload = null;
                upload = MemoryUtil.memAllocFloat(capacity);
            }
            upload.clear();
            for (Batch batch : batches.values()) {
                // Start vertex of the batch, counting eight floats per vertex.
                batch.first = upload.position() / 8;
                upload.put(batch.vertices.elements(), 0, batch.vertices.size());
            }
            upload.flip();
            glBufferData(GL_ARRAY_BUFFER, upload, GL_STREAM_DRAW);
            uploaded = true;
        }
        // Shifts the anchor-relative vertices so that they are relative to the light origin.
        program.vector("SectionOffset", anchor.x - origin.x, anchor.y - origin.y, anchor.z - origin.z);
        for (Batch batch : batches.values()) {
            if (batch.vertices.isEmpty()) continue;
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, batch.texture);
            glDrawArrays(GL_TRIANGLES, batch.first, batch.vertices.size() / 8);
        }
    }

    @Override
    public void close() {
        if (vao != 0) glDeleteVertexArrays(vao);
        if (vbo != 0) glDeleteBuffers(vbo);
        vao = vbo = 0;
        if (upload != null) {
            MemoryUtil.memFree(upload);
            upload = null;
        }
        batches.clear();
        uploaded = collected = false;
        warned.clear();
    }

    /**
     * Splits corners 0-1-2-3 into two triangles that share the 0-2 diagonal.
     */
    private static final int[] TRIANGLES = { 0, 1, 2, 0, 2, 3 };

    /**
     * Has no output list, so the quads it assembles are dropped.
     */
    private static final VertexConsumer DISCARD = new Collector(null);

    private static final class Batch {
        final FloatArrayList vertices = new FloatArrayList();
        int texture;
        int first;
    }

    /**
     * Buffers four vertices and treats setNormal as the end of each vertex.
     */
    private static final class Collector implements VertexConsumer {
        private final FloatArrayList output;
        private final float[] quad = new float[32];
        private int vertex;
        private float alpha = 1.0F;
        private boolean transparent;

        Collector(FloatArrayList output) {
            this.output = output;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            quad[vertex * 8] = x;
            quad[vertex * 8 + 1] = y;
            quad[vertex * 8 + 2] = z;
            // A vertex with no setColor call counts as opaque.
            alpha = 1.0F;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int vertexAlpha) {
            quad[vertex * 8 + 5] = red / 255.0F;
            quad[vertex * 8 + 6] = green / 255.0F;
            quad[vertex * 8 + 7] = blue / 255.0F;
            alpha = vertexAlpha / 255.0F;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            quad[vertex * 8 + 3] = u;
            quad[vertex * 8 + 4] = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            // Alpha below 0.1 on any corner (25 of 255 or less) drops the whole quad.
            transparent |= alpha < 0.1F;
            if (++vertex != 4) return this;
            if (output != null && !transparent) {
                // Appends six vertices of eight floats, copied from the buffered corners.
                for (int index : TRIANGLES) output.addElements(output.size(), quad, index * 8, 8);
            }
            vertex = 0;
            transparent = false;
            return this;
        }
    }
}

/*
 * Gathers the living entities that fall inside at least one lamp frustum, renders each through its
 * entity renderer into a capturing vertex consumer, and keeps the textured triangles in
 * per-texture batches. It then streams all batches into one GL buffer and draws them batch by
 * batch. Within a frame, beginFrame comes first. After it, collect fills the batches at most once,
 * and draw uploads them at most once, though it may draw several times. Positions are stored
 * relative to an anchor point that draw turns into a camera offset, and isCapturing reports
 * whether a capture render is in progress.
 */
package com.garvafen.drillvehicle.client.lighting;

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

import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_897;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;

/** Captures entity geometry inside the light volumes as textured triangles, batched per texture. */
final class LampEntities implements AutoCloseable {
    /**
     * Vertex order that splits a four-vertex quad into two triangles sharing the 0–2 diagonal, so
     * each quad becomes 6 vertices, or 48 floats.
     */
    private static final int[] TRIANGLES = {0, 1, 2, 0, 2, 3};
    /**
     * Shared sink with no output list: it still counts vertices into quads but never stores any,
     * and serves render types that cannot be captured.
     */
    private static final class_4588 DISCARD = new Collector(null);
    /**
     * Vertex lists keyed by texture location; insertion order makes upload and draw walk the
     * batches in the same sequence.
     */
    private final Map<class_2960, Batch> batches = new LinkedHashMap<>();
    /**
     * Entity classes whose capture has already failed, so each class logs one warning until close
     * clears the set.
     */
    private final Set<Class<?>> warned = new HashSet<>();
    /**
     * Reflective lookup cached per render type class; an empty Optional records that the class has
     * no public unwrap method, so the lookup is not repeated.
     */
    private final Map<Class<?>, Optional<Method>> unwrappers = new HashMap<>();
    /**
     * Origin for all captured positions; draw passes anchor minus camera as SectionOffset.
     */
    private class_243 anchor = class_243.field_1353;
    private boolean collected;
    private boolean capturing;
    private boolean uploaded;
    private FloatBuffer upload;
    private int vao;
    private int vbo;

    /**
     * Re-arms both collect and the upload in draw; without this call each would run only once for
     * the object's lifetime.
     */
    void beginFrame() {
        uploaded = false;
        collected = false;
    }

    boolean isCapturing() { return capturing; }

    /**
     * Every batch is cleared before the early returns, so an empty light list still leaves nothing
     * to draw. bounds is the union of one box per light and is used for a single world query.
     * frustums[i] comes from matrices[i], so matrices needs at least as many entries as lights.
     */
    void collect(class_310 mc, List<VehicleLight> lights, Matrix4f[] matrices, float tickDelta) {
        if (collected) return;
        collected = true;
        batches.values().forEach(batch -> batch.vertices.clear());
        if (lights.isEmpty()) return;
        anchor = mc.field_1773.method_19418().method_19326();
        class_238 bounds = null;
        FrustumIntersection[] frustums = new FrustumIntersection[lights.size()];
        for (int i = 0; i < lights.size(); i++) {
            VehicleLight light = lights.get(i);
            class_243 end = light.origin().method_1019(light.direction().method_1021(light.range()));
            // The margin is range*0.75+1: for a range of 16 the box is widened by 13.
            class_238 area = new class_238(light.origin(), end).method_1014(light.range() * 0.75 + 1.0);
            bounds = bounds == null ? area : bounds.method_991(area);
            frustums[i] = new FrustumIntersection(matrices[i]);
        }
        // Entities are sorted by distance to the first light's origin, so the 128 cap keeps the
        // nearest ones.
        class_243 nearest = lights.get(0).origin();
        List<class_1309> entities = mc.field_1687.method_8390(class_1309.class, bounds,
                entity -> !entity.method_5767() && !entity.method_7325() && !(entity.method_5854() instanceof DrillVehicleEntity));
        entities.sort(Comparator.comparingDouble(entity -> entity.method_5707(nearest)));
        capturing = true;
        try {
            int remaining = 128;
            for (class_1309 entity : entities) {
                boolean visible = false;
                for (int i = 0; i < lights.size() && !visible; i++) {
                    // The entity box is widened by 1 and shifted by minus the light's origin, so
                    // the test runs in coordinates relative to that light; the entity counts as
                    // visible as soon as one light's frustum intersects it.
                    class_238 area = entity.method_5829().method_1014(1.0).method_997(lights.get(i).origin().method_1021(-1.0));
                    visible = frustums[i].testAab((float) area.field_1323, (float) area.field_1322, (float) area.field_1321,
                            (float) area.field_1320, (float) area.field_1325, (float) area.field_1324);
                }
                if (!visible) continue;
                // Only visible entities use up the budget: the 128th brings it to 0, and the 129th
                // makes it negative and ends the loop, so at most 128 entities are rendered.
                if (--remaining < 0) break;
                try {
                    class_897<? super class_1309> renderer = mc.method_1561().method_3953(entity);
                    // The offset is the interpolated entity position plus the renderer's offset,
                    // minus anchor, so every vertex comes out anchor-relative.
                    class_243 offset = entity.method_30950(tickDelta).method_1019(renderer.method_23169(entity, tickDelta)).method_1020(anchor);
                    class_4587 pose = new class_4587();
                    pose.method_22904(offset.field_1352, offset.field_1351, offset.field_1350);
                    // this::buffer is the vertex consumer provider, so every render type the
                    // renderer requests passes through buffer.
                    renderer.method_3936(entity, class_3532.method_17821(tickDelta, entity.field_5982, entity.method_36454()),
                            tickDelta, pose, this::buffer, 0xf000f0);
                } catch (RuntimeException | LinkageError ex) {
                    if (warned.add(entity.getClass())) DrillVehicleMod.LOGGER.warn("Drill Vehicle: could not capture shadow model for {}", entity.method_5864(), ex);
                }
            }
        } finally {
            // Reset in finally, so isCapturing returns false even if the loop throws.
            capturing = false;
        }
        // Batches that received no vertices this frame are dropped, so draw never binds a texture
        // for nothing; each remaining batch gets its GL texture id resolved from the location.
        batches.values().removeIf(batch -> batch.vertices.isEmpty());
        batches.forEach((texture, batch) -> batch.texture = mc.method_1531().method_4619(texture).method_4624());
    }

    /**
     * Returns DISCARD in these cases: the type is still not the composite type after at most 8
     * unwrap steps, or it fails the quad and format check, or it does not write depth, or it has
     * no texture. Otherwise it returns a Collector for that texture's batch. An unwrap that yields
     * a non-render-type value or the same object also gives DISCARD, which stops wrappers that
     * return themselves.
     */
    private class_4588 buffer(class_1921 type) {
        // Unwrap render types from other mods until the vanilla composite type is reached
        for (int depth = 0; depth < 8 && !(type instanceof ShadowRenderState.Composite); depth++) {
            Optional<Method> unwrap = unwrappers.computeIfAbsent(type.getClass(), cls -> {
                try {
                    return Optional.of(cls.getMethod("unwrap"));
                } catch (NoSuchMethodException missing) {
                    return Optional.empty();
                }
            });
            if (unwrap.isEmpty()) return DISCARD;
            try {
                Object next = unwrap.get().invoke(type);
                if (!(next instanceof class_1921 render) || render == type) return DISCARD;
                type = render;
            } catch (ReflectiveOperationException ex) {
                return DISCARD;
            }
        }
        if (!(type instanceof ShadowRenderState.Composite composite)) return DISCARD;
        // Collector groups vertices in fours. So only quad types in the entity or block vertex format
        // are kept, and outline types are dropped.
        if (type.method_24295() || type.method_23033() != class_293.class_5596.field_27382
                || type.method_23031() != class_290.field_1580 && type.method_23031() != class_290.field_1590) return DISCARD;
        ShadowRenderState.State state = (ShadowRenderState.State) (Object) composite.drillvehicle$state();
        if (!((ShadowRenderState.WriteMask) state.drillvehicle$writeMask()).drillvehicle$writesDepth()) return DISCARD;
        Optional<class_2960> texture = ((ShadowRenderState.Texture) state.drillvehicle$texture()).drillvehicle$textureLocation();
        if (texture.isEmpty()) return DISCARD;
        // Each call makes a new Collector, but batches are shared, so two render types with the
        // same texture fill one list.
        return new Collector(batches.computeIfAbsent(texture.get(), ignored -> new Batch()).vertices);
    }

    /**
     * Expects collect to have run this frame. The VAO and VBO are created on first use with a
     * 32-byte stride of 8 floats: position at offset 0, texture coordinates at 12 and colour at
     * 20, which is the order Collector writes.
     */
    void draw(LampProgram program, class_243 camera) {
        if (batches.isEmpty()) return;
        if (vao == 0) {
            vao = GL33C.glGenVertexArrays();
            vbo = GL33C.glGenBuffers();
            GL33C.glBindVertexArray(vao);
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
            GL33C.glEnableVertexAttribArray(0);
            GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, 32, 0L);
            GL33C.glEnableVertexAttribArray(1);
            GL33C.glVertexAttribPointer(1, 2, GL33C.GL_FLOAT, false, 32, 12L);
            GL33C.glEnableVertexAttribArray(2);
            GL33C.glVertexAttribPointer(2, 3, GL33C.GL_FLOAT, false, 32, 20L);
        }
        GL33C.glBindVertexArray(vao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        // Uploading happens once per frame; later draws in the same frame reuse the buffer
        // contents.
        if (!uploaded) {
            int length = batches.values().stream().mapToInt(batch -> batch.vertices.size()).sum();
            if (upload == null || upload.capacity() < length) {
                // The new size is the larger of the need and double the old capacity, starting
                // from 4096 floats: needing 10000 first gives 10000, and needing 12000 later gives
                // 20000.
                int capacity = Math.max(length, upload == null ? 4096 : upload.capacity() * 2);
                if (upload != null) MemoryUtil.memFree(upload);
                upload = null;
                upload = MemoryUtil.memAllocFloat(capacity);
            }
            upload.clear();
            for (Batch batch : batches.values()) {
                // first is the batch's starting vertex, because 8 floats make one vertex.
                batch.first = upload.position() / 8;
                upload.put(batch.vertices.elements(), 0, batch.vertices.size());
            }
            upload.flip();
            GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, upload, GL33C.GL_STREAM_DRAW);
            uploaded = true;
        }
        // Vertices are anchor-relative, so this offset moves them into camera-relative space.
        program.vector("SectionOffset", anchor.field_1352 - camera.field_1352, anchor.field_1351 - camera.field_1351,
                anchor.field_1350 - camera.field_1350);
        for (Batch batch : batches.values()) {
            if (batch.vertices.isEmpty()) continue;
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, batch.texture);
            // Each batch is drawn with its own texture on unit 0; size/8 is its vertex count, a
            // multiple of 6.
            GL33C.glDrawArrays(GL33C.GL_TRIANGLES, batch.first, batch.vertices.size() / 8);
        }
    }

    /**
     * Frees the GL objects and the native buffer and resets the flags; draw recreates the VAO and
     * VBO if it is called later, and clearing warned lets failures log again.
     */
    @Override
    public void close() {
        if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        if (vbo != 0) GL33C.glDeleteBuffers(vbo);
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
     * One texture's triangles: first is their starting vertex in the shared buffer, and texture is
     * the GL id set at the end of collect.
     */
    private static final class Batch {
        final FloatArrayList vertices = new FloatArrayList();
        int texture;
        int first;
    }

    /**
     * Vertex consumer that fills 8-float vertices (x, y, z, u, v, r, g, b) in quad and emits each
     * completed quad as two triangles. Only position, texture coordinates and colour are kept.
     */
    private static final class Collector implements class_4588 {
        private final FloatArrayList output;
        private final float[] quad = new float[32];
        private int vertex;
        /**
         * Alpha is not written to the output; it only decides whether the quad is dropped.
         */
        private float alpha = 1.0f;
        private boolean transparent;

        Collector(FloatArrayList output) { this.output = output; }

        @Override public class_4588 method_22912(double x, double y, double z) {
            quad[vertex * 8] = (float) x; quad[vertex * 8 + 1] = (float) y; quad[vertex * 8 + 2] = (float) z;
            return this;
        }
        @Override public class_4588 method_1336(int red, int green, int blue, int opacity) {
            quad[vertex * 8 + 5] = red / 255.0f; quad[vertex * 8 + 6] = green / 255.0f;
            quad[vertex * 8 + 7] = blue / 255.0f; alpha = opacity / 255.0f;
            return this;
        }
        @Override public class_4588 method_22913(float u, float v) {
            quad[vertex * 8 + 3] = u; quad[vertex * 8 + 4] = v;
            return this;
        }
        /**
         * These three attribute calls are accepted and discarded.
         */
        @Override public class_4588 method_22917(int u, int v) { return this; }
        @Override public class_4588 method_22921(int u, int v) { return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { return this; }
        @Override public void method_22901(int red, int green, int blue, int opacity) { method_1336(red, green, blue, opacity); }
        @Override public void method_35666() { alpha = 1.0f; }
        /**
         * Ends a vertex. Any vertex with alpha below 0.1 marks the whole quad transparent. After
         * the fourth vertex an opaque quad is appended as 6 vertices (48 floats), while a
         * transparent quad or a DISCARD quad is dropped. The counter and flag reset either way.
         */
        @Override public void method_1344() {
            transparent |= alpha < 0.1f;
            if (++vertex != 4) return;
            if (output != null && !transparent) {
                for (int index : TRIANGLES) output.addElements(output.size(), quad, index * 8, 8);
            }
            vertex = 0;
            transparent = false;
        }
    }
}

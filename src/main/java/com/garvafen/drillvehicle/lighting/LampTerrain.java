/*
 * Caches triangle meshes of the terrain near vehicle lights so the lamp shader can draw those
 * blocks again under the lights. update works out which 16-block sections some light can reach,
 * frees the others, and meshes at most eight dirty ones per call. build walks a section's blocks,
 * takes their baked model quads, drops faces hidden by an occluding neighbour, and writes 8-float
 * vertices to a solid or a blended list before uploading each list to its own vertex array. draw
 * and drawOverlays then draw the solid or blended meshes that fall inside the frustum, passing
 * each section's offset from the given centre. Every step makes GL calls, so it must run where the
 * GL context is current.
 */
package com.garvafen.drillvehicle.lighting;

import static org.lwjgl.opengl.GL33C.*;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/** Block geometry of the 16-block sections around the lights, cached as one VBO per section and layer. */
final class LampTerrain implements AutoCloseable {
    /**
     * At most this many sections are meshed per frame, so new ground fills in over a few frames.
     */
    private static final int BUILDS_PER_FRAME = 8;
    /**
     * The six faces, then null for the quads no neighbour can hide.
     */
    private static final Direction[] SIDES = Arrays.copyOf(Direction.values(), 7);
    /**
     * Splits quad 0-1-2-3 into triangles (0,1,2) and (0,2,3), as LampEntities does.
     */
    private static final int[] TRIANGLES = { 0, 1, 2, 0, 2, 3 };

    /**
     * Keyed by the section's lowest block corner, which is also the anchor of its vertices.
     */
    private final Map<BlockPos, Section> sections = new HashMap<>();
    /**
     * Scratch vertex lists shared by every build; build clears both first, so they only ever hold
     * the section being meshed.
     */
    private final FloatArrayList solid = new FloatArrayList();
    private final FloatArrayList blended = new FloatArrayList();
    /**
     * Reseeded before each face's quads are fetched, so its earlier state never matters.
     */
    private final RandomSource random = RandomSource.create();

    /**
     * Takes section coordinates. Only a cached section is marked; the rest are meshed when needed.
     */
    void invalidate(int sx, int sy, int sz) {
        // Section coordinates become the corner key by shifting left 4; for example, section (2,
        // 4, -1) is keyed at (32, 64, -16).
        Section section = sections.get(new BlockPos(sx << 4, sy << 4, sz << 4));
        if (section != null) section.dirty = true;
    }

    /**
     * Keeps the sections within range of some light, frees the others and meshes dirty ones.
     */
    void update(ClientLevel level, List<VehicleLight> lights) {
        Set<BlockPos> wanted = new HashSet<>();
        for (VehicleLight light : lights) {
            int r = Mth.ceil(light.range());
            BlockPos lamp = BlockPos.containing(light.origin());
            // Each light adds every section its range cube touches: lamp x 20 with range 10.3
            // gives r = 11, so x runs from 9 >> 4 = 0 to 31 >> 4 = 1. The arithmetic shift floors
            // negatives, so -1 >> 4 = -1.
            for (int x = (lamp.getX() - r) >> 4; x <= (lamp.getX() + r) >> 4; x++)
                for (int y = (lamp.getY() - r) >> 4; y <= (lamp.getY() + r) >> 4; y++)
                    for (int z = (lamp.getZ() - r) >> 4; z <= (lamp.getZ() + r) >> 4; z++)
                        wanted.add(new BlockPos(x << 4, y << 4, z << 4));
        }
        // Sections no light reaches any more free their GL objects in the same pass that drops
        // them from the map, so no buffer outlives its entry.
        sections.entrySet().removeIf(entry -> {
            if (wanted.contains(entry.getKey())) return false;
            entry.getValue().close();
            return true;
        });
        // A dirty section left over once the budget is spent stays dirty and is built on a later
        // update; HashSet order decides which ones go first.
        int budget = BUILDS_PER_FRAME;
        for (BlockPos corner : wanted) {
            Section section = sections.computeIfAbsent(corner, ignored -> new Section());
            // The budget is only decremented for dirty sections, so clean ones never use it up.
            if (section.dirty && budget-- > 0) build(level, corner, section);
        }
    }

    /**
     * Faces toward a neighbour that cannot occlude are kept. Translucent and tripwire blocks go
     * to the blended layer, everything else (cutout included) to the solid one.
     */
    private void build(ClientLevel level, BlockPos corner, Section section) {
        // Cleared before meshing; an invalidate that arrives after this build marks the section
        // again.
        section.dirty = false;
        solid.clear();
        blended.clear();
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        BlockColors colors = Minecraft.getInstance().getBlockColors();
        // Covers all 16 × 16 × 16 = 4096 blocks. betweenClosed hands out one reused mutable
        // position, so pos is only read here and never stored.
        for (BlockPos pos : BlockPos.betweenClosed(corner, corner.offset(15, 15, 15))) {
            BlockState state = level.getBlockState(pos);
            // Only blocks drawn by a baked model are meshed; invisible and entity-rendered shapes
            // are skipped.
            if (state.getRenderShape() != RenderShape.MODEL) continue;
            RenderType layer = ItemBlockRenderTypes.getChunkRenderType(state);
            FloatArrayList out = layer == RenderType.translucent() || layer == RenderType.tripwire() ? blended : solid;
            BakedModel model = dispatcher.getBlockModel(state);
            // Model space is the block's own 0..1 cube, moved by the block's random offset (flowers,
            // grass) and its place in the section.
            Vec3 at = state.getOffset(level, pos).add(pos.getX() - corner.getX(), pos.getY() - corner.getY(),
                    pos.getZ() - corner.getZ());
            for (Direction side : SIDES) {
                // The null side is never skipped. A face toward a block that can occlude is
                // dropped, and neighbours outside the section are read from the level as well.
                if (side != null && level.getBlockState(pos.relative(side)).canOcclude()) continue;
                // The same seed vanilla uses, so weighted model variants match the world.
                random.setSeed(state.getSeed(pos));
                for (BakedQuad quad : model.getQuads(state, side, random)) {
                    // -1 (no tint) unpacks to white.
                    int tint = quad.isTinted() ? colors.getColor(state, level, pos, quad.getTintIndex()) : -1;
                    int[] data = quad.getVertices();
                    // Each quad becomes six vertices, two triangles that share corners 0 and 2.
                    for (int index : TRIANGLES) {
                        // Block vertices are 8 ints: x, y, z, colour, u, v, light, normal.
                        int i = index * 8;
                        // The output vertex is 8 floats: position relative to the section corner,
                        // u, v, then red, green and blue from the tint. The quad's own colour,
                        // light and normal ints are not copied.
                        out.add(Float.intBitsToFloat(data[i]) + (float) at.x);
                        out.add(Float.intBitsToFloat(data[i + 1]) + (float) at.y);
                        out.add(Float.intBitsToFloat(data[i + 2]) + (float) at.z);
                        out.add(Float.intBitsToFloat(data[i + 4]));
                        out.add(Float.intBitsToFloat(data[i + 5]));
                        // Example: tint 0xFF7FB238 gives red 127/255 ≈ 0.498, green 178/255 ≈
                        // 0.698 and blue 56/255 ≈ 0.220.
                        out.add(((tint >> 16) & 0xFF) / 255.0F);
                        out.add(((tint >> 8) & 0xFF) / 255.0F);
                        out.add((tint & 0xFF) / 255.0F);
                    }
                }
            }
        }
        // Both layers are uploaded even when empty, so count falls to 0 and the old geometry stops
        // being drawn.
        section.solid.upload(solid);
        section.blended.upload(blended);
    }

    void draw(LampProgram program, Vec3 centre, Matrix4f viewProj) {
        draw(program, centre, viewProj, false);
    }

    /**
     * Counts every cached section, visible or not, so the overlay pass can be skipped when there
     * is no blended geometry at all.
     */
    boolean hasOverlays() {
        return sections.values().stream().anyMatch(section -> section.blended.count > 0);
    }

    void drawOverlays(LampProgram program, Vec3 centre, Matrix4f viewProj) {
        draw(program, centre, viewProj, true);
    }

    /**
     * Sections outside the matrix's frustum are skipped. Each one drawn gets its corner relative to
     * the centre as SectionOffset.
     */
    private void draw(LampProgram program, Vec3 centre, Matrix4f viewProj, boolean overlays) {
        // Corners are made relative to centre before the test, so viewProj must expect positions
        // relative to that same centre.
        FrustumIntersection frustum = new FrustumIntersection(viewProj);
        sections.forEach((corner, section) -> {
            Mesh mesh = overlays ? section.blended : section.solid;
            float x = (float) (corner.getX() - centre.x);
            float y = (float) (corner.getY() - centre.y);
            float z = (float) (corner.getZ() - centre.z);
            // Empty meshes are skipped before any binding, since an empty mesh may never have been
            // given a VAO.
            if (mesh.count == 0 || !frustum.testAab(x, y, z, x + 16, y + 16, z + 16)) return;
            program.vector("SectionOffset", x, y, z);
            glBindVertexArray(mesh.vao);
            // count is a number of vertices, not triangles. The VAO stays bound after the loop.
            glDrawArrays(GL_TRIANGLES, 0, mesh.count);
        });
    }

    /**
     * Frees every section. The cache stays usable and refills on the next update.
     */
    @Override
    public void close() {
        // Only GL objects are freed; the next update creates fresh dirty Sections.
        sections.values().forEach(Section::close);
        sections.clear();
    }

    private static final class Section {
        final Mesh solid = new Mesh();
        final Mesh blended = new Mesh();
        /**
         * Starts dirty so a section that update has just added is built on its first budgeted
         * pass.
         */
        boolean dirty = true;

        void close() {
            solid.close();
            blended.close();
        }
    }

    /**
     * One vertex array and buffer, made on the first non-empty upload and reused for every later
     * one.
     */
    private static final class Mesh {
        int vao;
        int vbo;
        int count;

        void upload(FloatArrayList vertices) {
            // Eight floats make one vertex, so one quad's 48 floats give a count of 6.
            count = vertices.size() / 8;
            if (count == 0) return;
            // The VAO and its attribute layout are set up once; later uploads only refill the same
            // buffer, which the layout already points at.
            if (vao == 0) {
                vao = glGenVertexArrays();
                vbo = glGenBuffers();
                glBindVertexArray(vao);
                glBindBuffer(GL_ARRAY_BUFFER, vbo);
                LampEntities.vertexLayout();
            }
            glBindBuffer(GL_ARRAY_BUFFER, vbo);
            // glBufferData replaces the whole store, so a smaller mesh also shrinks it;
            // STATIC_DRAW fits data that only changes on a rebuild.
            glBufferData(GL_ARRAY_BUFFER, vertices.toFloatArray(), GL_STATIC_DRAW);
        }

        void close() {
            if (vao != 0) glDeleteVertexArrays(vao);
            if (vbo != 0) glDeleteBuffers(vbo);
            // Zeroing the handles lets a later upload create new objects instead of using deleted
            // ones.
            vao = vbo = count = 0;
        }
    }
}

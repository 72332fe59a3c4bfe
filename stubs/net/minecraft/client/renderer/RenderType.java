// Stand-in for Minecraft 1.21.1's RenderType: a vertex format, primitive mode and bundle of render states (no GL here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                         boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static final RenderType SOLID = chunk("solid", NO_TRANSPARENCY);
    private static final RenderType CUTOUT_MIPPED = chunk("cutout_mipped", NO_TRANSPARENCY);
    private static final RenderType CUTOUT = chunk("cutout", NO_TRANSPARENCY);
    private static final RenderType TRANSLUCENT = chunk("translucent", TRANSLUCENT_TRANSPARENCY);
    private static final RenderType TRIPWIRE = chunk("tripwire", TRANSLUCENT_TRANSPARENCY);

    // The terrain layers: block vertices on the block atlas.
    private static RenderType chunk(String name, TransparencyStateShard transparency) {
        // In this stub every layer, cutout included, gets the mipmapped block sheet, unlike
        // Minecraft, where cutout uses the block atlas without mipmaps.
        return create(name, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, transparency != NO_TRANSPARENCY,
                CompositeState.builder().setShaderState(new ShaderStateShard("rendertype_" + name))
                        .setTextureState(new TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, true))
                        .setTransparencyState(transparency).setLightmapState(LIGHTMAP).createCompositeState(true));
    }

    public static RenderType solid() { return SOLID; }
    public static RenderType cutoutMipped() { return CUTOUT_MIPPED; }
    public static RenderType cutout() { return CUTOUT; }
    public static RenderType translucent() { return TRANSLUCENT; }
    public static RenderType tripwire() { return TRIPWIRE; }

    private static final Map<ResourceLocation, RenderType> ENTITY_CUTOUT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, RenderType> CUTOUT_NO_CULL = new ConcurrentHashMap<>();

    public static RenderType entityCutout(ResourceLocation texture) {
        return ENTITY_CUTOUT.computeIfAbsent(texture, t -> entity("entity_cutout", RENDERTYPE_ENTITY_CUTOUT_SHADER, t, CULL));
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return CUTOUT_NO_CULL.computeIfAbsent(texture, t -> entity("entity_cutout_no_cull", RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER, t, NO_CULL));
    }

    private static RenderType entity(String name, ShaderStateShard shader, ResourceLocation texture, CullStateShard cull) {
        return create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                CompositeState.builder().setShaderState(shader).setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(NO_TRANSPARENCY).setCullState(cull).setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY).createCompositeState(true));
    }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }
    public boolean affectsCrumbling() { return affectsCrumbling; }
    public boolean sortOnUpload() { return sortOnUpload; }
    public boolean isOutline() { return false; }

    public static final class CompositeState {
        private final EmptyTextureStateShard textureState;
        private final ShaderStateShard shaderState;
        private final TransparencyStateShard transparencyState;
        private final CullStateShard cullState;
        private final LightmapStateShard lightmapState;
        private final OverlayStateShard overlayState;
        private final WriteMaskStateShard writeMaskState;
        private final boolean affectsOutline;
        final List<RenderStateShard> states;

        private CompositeState(CompositeStateBuilder b, boolean affectsOutline) {
            textureState = b.textureState;
            shaderState = b.shaderState;
            transparencyState = b.transparencyState;
            cullState = b.cullState;
            lightmapState = b.lightmapState;
            overlayState = b.overlayState;
            writeMaskState = b.writeMaskState;
            this.affectsOutline = affectsOutline;
            states = List.of(textureState, shaderState, transparencyState, cullState, lightmapState,
                    overlayState, writeMaskState);
        }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        @Override public String toString() { return "CompositeState[" + states + ", outline=" + affectsOutline + "]"; }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = NO_TEXTURE;
            private ShaderStateShard shaderState = new ShaderStateShard("none");
            private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            private CullStateShard cullState = CULL;
            private LightmapStateShard lightmapState = NO_LIGHTMAP;
            private OverlayStateShard overlayState = NO_OVERLAY;
            private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;

            CompositeStateBuilder() {}

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard s) { textureState = s; return this; }
            public CompositeStateBuilder setShaderState(ShaderStateShard s) { shaderState = s; return this; }
            public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) { transparencyState = s; return this; }
            public CompositeStateBuilder setCullState(CullStateShard s) { cullState = s; return this; }
            public CompositeStateBuilder setLightmapState(LightmapStateShard s) { lightmapState = s; return this; }
            public CompositeStateBuilder setOverlayState(OverlayStateShard s) { overlayState = s; return this; }
            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) { writeMaskState = s; return this; }

            public CompositeState createCompositeState(boolean affectsOutline) { return new CompositeState(this, affectsOutline); }
        }
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override public String toString() { return "RenderType[" + name + ":" + state + "]"; }
    }
}

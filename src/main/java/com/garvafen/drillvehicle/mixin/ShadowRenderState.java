/*
 * Groups four accessor and invoker mixins that expose private render state. They reach a composite
 * render type's state, that state's texture and write-mask shards, the texture shard's optional
 * cutout texture location, and whether the write mask writes depth. Used in that order, starting
 * from a RenderType, they tell which texture it binds and whether it writes depth.
 */
package com.garvafen.drillvehicle.mixin;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessor and invoker mixins for reading a composite render type's texture and depth-write state.
 */
public final class ShadowRenderState {
    /**
     * Not instantiable; the nested mixin interfaces are its only content.
     */
    private ShadowRenderState() { }

    @Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType")
    public interface Composite {
        @Accessor("state")
        RenderType.CompositeState drillvehicle$state();
    }

    @Mixin(RenderType.CompositeState.class)
    public interface State {
        @Accessor("textureState")
        RenderStateShard.EmptyTextureStateShard drillvehicle$texture();

        @Accessor("writeMaskState")
        RenderStateShard.WriteMaskStateShard drillvehicle$writeMask();
    }

    @Mixin(RenderStateShard.EmptyTextureStateShard.class)
    public interface Texture {
        /**
         * An invoker rather than an accessor, because cutoutTexture is a method, not a field.
         */
        @Invoker("cutoutTexture")
        Optional<ResourceLocation> drillvehicle$textureLocation();
    }

    @Mixin(RenderStateShard.WriteMaskStateShard.class)
    public interface WriteMask {
        @Accessor("writeDepth")
        boolean drillvehicle$writesDepth();
    }
}

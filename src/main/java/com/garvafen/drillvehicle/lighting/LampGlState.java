/*
 * Takes a snapshot of OpenGL state at construction, then puts the context into a neutral state:
 * seven capabilities disabled, samplers unbound on texture units 0 to 4, and all colour channels
 * writable. close writes every recorded value back. Field initialisers run before the constructor
 * body, so the active texture unit is read before the loop changes it.
 */
package com.garvafen.drillvehicle.lighting;

import org.lwjgl.opengl.GL33C;

/** Captures global GL state, disables common capabilities, and restores everything on close. */
final class LampGlState implements AutoCloseable {
    /**
     * Each capability is recorded, disabled on entry and re-enabled on close only if it was on
     * before.
     */
    private static final int[] CAPS = {GL33C.GL_BLEND, GL33C.GL_DEPTH_TEST, GL33C.GL_CULL_FACE,
            GL33C.GL_SCISSOR_TEST, GL33C.GL_STENCIL_TEST, GL33C.GL_FRAMEBUFFER_SRGB, GL33C.GL_POLYGON_OFFSET_FILL};
    private final int program = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
    private final int vao = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
    private final int buffer = GL33C.glGetInteger(GL33C.GL_ARRAY_BUFFER_BINDING);
    private final int draw = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
    private final int read = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
    private final int active = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
    private final int depthFunc = GL33C.glGetInteger(GL33C.GL_DEPTH_FUNC);
    private final boolean depthMask = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK);
    private final int[] viewport = new int[4];
    private final float[] clearColor = new float[4];
    private final double clearDepth = GL33C.glGetDouble(GL33C.GL_DEPTH_CLEAR_VALUE);
    private final int[] colorMask = new int[4];
    /**
     * One 2D texture binding and one sampler binding for each of units 0 to 4.
     */
    private final int[] textures = new int[5];
    private final int[] samplers = new int[5];
    private final boolean[] enabled = new boolean[CAPS.length];

    /**
     * Each unit's sampler is unbound once it has been recorded, so the bound textures' own
     * parameters take effect; unit 0 is left active afterwards.
     */
    LampGlState() {
        GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport);
        GL33C.glGetFloatv(GL33C.GL_COLOR_CLEAR_VALUE, clearColor);
        GL33C.glGetIntegerv(GL33C.GL_COLOR_WRITEMASK, colorMask);
        for (int i = 0; i < CAPS.length; i++) enabled[i] = GL33C.glIsEnabled(CAPS[i]);
        for (int i = 0; i < textures.length; i++) {
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + i);
            textures[i] = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
            samplers[i] = GL33C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
            GL33C.glBindSampler(i, 0);
        }
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        for (int cap : CAPS) GL33C.glDisable(cap);
        GL33C.glColorMask(true, true, true, true);
    }

    @Override
    public void close() {
        GL33C.glUseProgram(program);
        GL33C.glBindVertexArray(vao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, buffer);
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, draw);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, read);
        GL33C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        GL33C.glDepthFunc(depthFunc);
        GL33C.glDepthMask(depthMask);
        GL33C.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GL33C.glClearDepth(clearDepth);
        // The mask was read as integers, and a nonzero value means the channel was writable.
        GL33C.glColorMask(colorMask[0] != 0, colorMask[1] != 0, colorMask[2] != 0, colorMask[3] != 0);
        for (int i = 0; i < CAPS.length; i++) {
            if (enabled[i]) GL33C.glEnable(CAPS[i]);
            else GL33C.glDisable(CAPS[i]);
        }
        for (int i = 0; i < textures.length; i++) {
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + i);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, textures[i]);
            GL33C.glBindSampler(i, samplers[i]);
        }
        GL33C.glActiveTexture(active);
    }
}

/*
 * Allocates a fixed-size framebuffer with a depth texture in the caller's format and, on request,
 * an RGBA8 colour texture, each with nearest filtering and clamped edges. The constructor leaves
 * the new framebuffer and the last texture bound, and clear rebinds the framebuffer and resets it
 * for a new pass.
 */
package com.garvafen.drillvehicle.lighting;

import org.lwjgl.opengl.GL33C;

/** A framebuffer with a depth texture and an optional colour texture. */
final class LampTarget implements AutoCloseable {
    final int fbo;
    final int color;
    final int depth;
    final int width;
    final int height;

    LampTarget(int width, int height, boolean color, int depthFormat) {
        this.width = width;
        this.height = height;
        fbo = GL33C.glGenFramebuffers();
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
        this.color = color ? texture(width, height, GL33C.GL_RGBA8, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE) : 0;
        // GL_DEPTH24_STENCIL8 uses GL_DEPTH_STENCIL with GL_UNSIGNED_INT_24_8, and
        // GL_DEPTH32F_STENCIL8 uses GL_FLOAT_32_UNSIGNED_INT_24_8_REV. Any other format is given
        // as GL_DEPTH_COMPONENT with GL_FLOAT. The two packed formats attach at the depth-stencil
        // point.
        boolean pack = depthFormat == GL33C.GL_DEPTH24_STENCIL8 || depthFormat == GL33C.GL_DEPTH32F_STENCIL8;
        int format = pack ? GL33C.GL_DEPTH_STENCIL : GL33C.GL_DEPTH_COMPONENT;
        int type = depthFormat == GL33C.GL_DEPTH32F_STENCIL8
                ? GL33C.GL_FLOAT_32_UNSIGNED_INT_24_8_REV
                : (pack ? GL33C.GL_UNSIGNED_INT_24_8 : GL33C.GL_FLOAT);
        depth = texture(width, height, depthFormat, format, type);
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER,
                pack ? GL33C.GL_DEPTH_STENCIL_ATTACHMENT : GL33C.GL_DEPTH_ATTACHMENT,
                GL33C.GL_TEXTURE_2D, depth, 0);
        if (color) GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0,
                GL33C.GL_TEXTURE_2D, this.color, 0);
        // Without a colour texture, the draw and read buffers are set to NONE, because a buffer
        // that names an empty attachment makes the framebuffer incomplete.
        GL33C.glDrawBuffer(color ? GL33C.GL_COLOR_ATTACHMENT0 : GL33C.GL_NONE);
        GL33C.glReadBuffer(color ? GL33C.GL_COLOR_ATTACHMENT0 : GL33C.GL_NONE);
        if (GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) != GL33C.GL_FRAMEBUFFER_COMPLETE) {
            // close deletes the framebuffer and textures before the throw, so a failed target
            // keeps no GL objects.
            close();
            throw new IllegalStateException("Drill light framebuffer is incomplete");
        }
    }

    private static int texture(int width, int height, int internal, int format, int type) {
        int id = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, id);
        // A null data pointer allocates storage with undefined contents until the first clear.
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, internal, width, height, 0, format, type, 0L);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        return id;
    }

    void clear() {
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
        GL33C.glViewport(0, 0, width, height);
        // glClear honours the depth write mask, so the mask is enabled first. The clears use depth
        // 1.0 and transparent black, and colour is cleared only when the target has a colour
        // texture.
        GL33C.glDepthMask(true);
        GL33C.glClearDepth(1.0);
        GL33C.glClearColor(0f, 0f, 0f, 0f);
        GL33C.glClear(GL33C.GL_DEPTH_BUFFER_BIT | (color == 0 ? 0 : GL33C.GL_COLOR_BUFFER_BIT));
    }

    @Override
    public void close() {
        GL33C.glDeleteFramebuffers(fbo);
        GL33C.glDeleteTextures(depth);
        if (color != 0) GL33C.glDeleteTextures(color);
    }
}

// Stand-in for Minecraft 1.21.1's RenderTarget: a framebuffer's size and GL object ids (0 when no GL context exists).
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int frameBufferId;
    protected int depthBufferId;

    protected RenderTarget() {}

    public int getDepthTextureId() { return depthBufferId; }
}

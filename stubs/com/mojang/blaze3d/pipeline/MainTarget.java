// Stand-in for Minecraft 1.21.1's MainTarget: the window's framebuffer; headless, so it owns no GL objects.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

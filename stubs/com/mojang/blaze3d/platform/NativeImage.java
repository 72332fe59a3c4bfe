// Stand-in for Minecraft 1.21.1's NativeImage: an RGBA pixel array kept on the Java heap.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getPixelRGBA(int x, int y) { return pixels[index(x, y)]; }

    public void setPixelRGBA(int x, int y, int abgr) { pixels[index(x, y)] = abgr; }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        return x + y * width;
    }

    /**
     * Does nothing, so pixels stay readable; the real close frees the image's native memory.
     */
    @Override public void close() {}
}

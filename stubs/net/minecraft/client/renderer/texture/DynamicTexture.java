// Stand-in for Minecraft 1.21.1's DynamicTexture: a texture drawn from an in-memory image; upload() only counts here.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(int width, int height, boolean clear) { this.pixels = new NativeImage(width, height, clear); }

    public NativeImage getPixels() { return pixels; }

    public void upload() { uploads++; }

    // Stand-in accessor: how many times the pixels were uploaded.
    public int uploads() { return uploads; }

    @Override public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}

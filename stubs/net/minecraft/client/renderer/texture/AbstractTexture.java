// Stand-in for Minecraft 1.21.1's AbstractTexture: a texture with a GL id (0 while none was ever made: no GL here).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id;

    /**
     * Minecraft generates a GL id on first call; here none is made.
     */
    public int getId() { return id; }

    public void releaseId() { id = 0; }

    @Override public void close() { releaseId(); }
}

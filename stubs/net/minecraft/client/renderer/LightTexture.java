// Stand-in for Minecraft 1.21.1's LightTexture: packed block/sky light values.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;
}

// Stand-in for Minecraft 1.21.1's MobEffect: a status effect kind.
package net.minecraft.world.effect;

public class MobEffect {
    private final int color;

    /**
     * No category argument, unlike Minecraft.
     */
    protected MobEffect(int color) { this.color = color; }

    public int getColor() { return color; }
}

// Stand-in for Minecraft 1.21.1's MapColor: the colour a block shows on maps (colours here are the stand-in's own).
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7CB342);
    public static final MapColor SAND = new MapColor(2, 0xF2E4A0);
    public static final MapColor FIRE = new MapColor(4, 0xFF3300);
    public static final MapColor METAL = new MapColor(6, 0xA6A6A6);
    public static final MapColor PLANT = new MapColor(7, 0x1F8A1F);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor CLAY = new MapColor(9, 0xA0A8B8);
    public static final MapColor DIRT = new MapColor(10, 0x8B6A45);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x3F5FFF);
    public static final MapColor WOOD = new MapColor(13, 0x8C6B3E);
    public static final MapColor GOLD = new MapColor(30, 0xF5D840);
    public static final MapColor DIAMOND = new MapColor(31, 0x5CE0D8);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x1A1A1A);

    public final int id;
    public final int col;

    private MapColor(int id, int col) { this.id = id; this.col = col; }

    /** ABGR, as NativeImage pixels are stored. */
    public int calculateRGBColor(Brightness b) {
        if (this == NONE) return 0;
        int r = (col >> 16 & 255) * b.modifier / 255, g = (col >> 8 & 255) * b.modifier / 255, bl = (col & 255) * b.modifier / 255;
        return 0xFF000000 | bl << 16 | g << 8 | r;
    }

    public enum Brightness {
        /**
         * Minecraft also has a LOWEST brightness with modifier 135, which this stub lacks.
         */
        LOW(180), NORMAL(220), HIGH(255);
        public final int modifier;
        Brightness(int modifier) { this.modifier = modifier; }
    }
}

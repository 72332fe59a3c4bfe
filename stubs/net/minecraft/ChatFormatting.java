// Stand-in for Minecraft 1.21.1's ChatFormatting: the text colours the mod styles its messages with.
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    DARK_GRAY('8', 0x555555), GRAY('7', 0xAAAAAA), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF), RED('c', 0xFF5555), GOLD('6', 0xFFAA00);

    private final char code;
    private final int color;

    ChatFormatting(char code, int color) { this.code = code; this.color = color; }

    public char getChar() { return code; }
    public Integer getColor() { return color; }
    public boolean isColor() { return true; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }

    @Override
    public String toString() { return "\u00a7" + code; }
}

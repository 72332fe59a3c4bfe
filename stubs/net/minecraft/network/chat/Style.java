// Stand-in for Minecraft 1.21.1's Style: a component's formatting (only the colour here).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null);
    private final TextColor color;

    private Style(TextColor color) { this.color = color; }

    public TextColor getColor() { return color; }
    public boolean isEmpty() { return color == null; }
    public Style withColor(TextColor c) { return new Style(c); }
    public Style withColor(ChatFormatting f) { return new Style(TextColor.fromLegacyFormat(f)); }
    /**
     * Formats that are not colours, such as BOLD or RESET, leave the style unchanged here.
     * Minecraft sets the matching flag, and RESET gives Style.EMPTY.
     */
    public Style applyFormat(ChatFormatting f) { return f.isColor() ? withColor(f) : this; }

    @Override
    public boolean equals(Object o) { return o instanceof Style s && Objects.equals(s.color, color); }

    @Override
    public int hashCode() { return Objects.hashCode(color); }

    @Override
    public String toString() { return "Style{color=" + color + "}"; }
}

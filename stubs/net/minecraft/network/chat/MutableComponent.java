// Stand-in for Minecraft 1.21.1's MutableComponent: a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(ComponentContents contents) { this.contents = contents; }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents); }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public Style getStyle() { return style; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }

    public MutableComponent withStyle(ChatFormatting f) { style = style.applyFormat(f); return this; }

    public MutableComponent withStyle(ChatFormatting... fs) {
        for (ChatFormatting f : fs) withStyle(f);
        return this;
    }

    public MutableComponent append(Component c) { siblings.add(c); return this; }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(contents, style, siblings); }

    /**
     * This gives the flattened text. Minecraft's MutableComponent toString starts from the
     * contents' toString and then lists the style and siblings.
     */
    @Override
    public String toString() { return getString(); }
}

// Stand-in for Minecraft 1.21.1's Font: text measuring and wrapping with a fixed 6-pixel advance per character.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    /**
     * Every code point counts here, § formatting codes included, while the real Font leaves those
     * codes out of a width.
     */
    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE; }

    public int width(FormattedText text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) { return width(plain(text)); }

    // Greedy word wrap; a word longer than the width is broken between characters.
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / ADVANCE);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > perLine) {
                    if (line.length() > 0) { lines.add(seq(line)); line.setLength(0); }
                    // Lines come back with Style.EMPTY, so the input's styles are lost, while the
                    // real split keeps each part's style.
                    lines.add(FormattedCharSequence.forward(word.substring(0, perLine), Style.EMPTY));
                    word = word.substring(perLine);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) { lines.add(seq(line)); line.setLength(0); }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(seq(line));
        }
        return lines;
    }

    private static FormattedCharSequence seq(StringBuilder line) {
        return FormattedCharSequence.forward(line.toString(), Style.EMPTY);
    }

    // The characters of a sequence, without their styles.
    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}

// Stand-in for Minecraft 1.21.1's EditBox: a one-line text field with a filter and a change responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public String getValue() { return value; }

    // Values the filter refuses are ignored, as when typed.
    public void setValue(String text) {
        if (!filter.test(text)) return;
        // This copy has no length cap, while the real box trims values to its maximum length, 32
        // by default.
        value = text;
        if (responder != null) responder.accept(text);
    }

    @Override public boolean charTyped(char codePoint, int modifiers) {
        if (!active || !visible) return false;
        // Always appends, while the real box inserts at the cursor.
        setValue(value + codePoint);
        return true;
    }

    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        graphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, 0xE0E0E0, true);
    }
}

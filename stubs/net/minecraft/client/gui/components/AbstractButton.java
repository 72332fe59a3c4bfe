// Stand-in for Minecraft 1.21.1's AbstractButton: a widget that acts when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    /**
     * Only a click presses it, while the real button also presses on Enter or space.
     */
    @Override public void onClick(double mouseX, double mouseY) { onPress(); }

    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, active ? 0xFF6F6F6F : 0xFF2F2F2F);
        Minecraft mc = Minecraft.getInstance();
        int textX = getX() + (width - mc.font.width(getMessage())) / 2;
        graphics.drawString(mc.font, getMessage(), textX, getY() + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0, true);
    }
}

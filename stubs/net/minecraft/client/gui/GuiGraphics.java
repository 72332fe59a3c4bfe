// Stand-in for Minecraft 1.21.1's GuiGraphics: records every GUI draw call (in screen coordinates) instead of drawing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public class GuiGraphics {
    // One recorded call: kind is fill, text, blit, tooltip, item, scissor or end_scissor.
    public record Op(String kind, String text, int x1, int y1, int x2, int y2, int color) {}

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    public final List<Op> ops = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft) { this.minecraft = minecraft; }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    public PoseStack pose() { return pose; }

    private void record(String kind, String text, int x1, int y1, int x2, int y2, int color) {
        Vector3f a = pose.last().pose().transformPosition(x1, y1, 0, new Vector3f());
        Vector3f b = pose.last().pose().transformPosition(x2, y2, 0, new Vector3f());
        ops.add(new Op(kind, text, Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        record(shadow ? "text_shadow" : "text", text, x, y, x + font.width(text), y + font.lineHeight, color);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, Font.plain(text), x, y, color, shadow);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", null, Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color);
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        record("blit", texture.toString(), x, y, x + width, y + height, -1);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        record("blit", texture.toString(), x, y, x + width, y + height, -1);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        // Records the text's own rectangle at x, y, while the real method offsets the box from the
        // mouse and keeps it on screen.
        record("tooltip", text.getString(), x, y, x + font.width(text), y + font.lineHeight, -1);
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        // Only the hover name is shown, while the real tooltip lists every line the item gives,
        // such as lore.
        renderTooltip(font, stack.getHoverName(), x, y);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) record("item", stack.getHoverName().getString(), x, y, x + 16, y + 16, -1);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) { record("scissor", null, x1, y1, x2, y2, 0); }

    public void disableScissor() { ops.add(new Op("end_scissor", null, 0, 0, 0, 0, 0)); }
}

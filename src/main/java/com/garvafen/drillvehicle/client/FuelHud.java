/*
 * Draws a fuel gauge beside the hotbar while the player rides a drill vehicle and the GUI is
 * shown, plus a slope note when slope mode is set. LAYER passes the screen size to render, which
 * returns early in every other case. Creative players see a full bar and a separate label instead
 * of a percentage.
 */
package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;

/** Fuel gauge and slope indicator on the HUD while riding a drill vehicle. */
public final class FuelHud {

    private static final int BAR_WIDTH = 60;

    public static final LayeredDraw.Layer LAYER = (graphics, deltaTracker) ->
            render(graphics, graphics.guiWidth(), graphics.guiHeight());

    private FuelHud() {
    }

    private static void render(GuiGraphics graphics, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null
                || !(mc.player.getVehicle() instanceof DrillVehicleEntity vehicle)) {
            return;
        }

        boolean creative = mc.player.getAbilities().instabuild;
        float fraction = creative ? 1f : vehicle.getFuelFraction();

        // For a GUI width of 480, x is 338; the label sits 11 pixels above the bar and the slope
        // text 22 pixels above it.
        int x = width / 2 + 98; // just right of the hotbar
        int y = height - 12;
        Component label = creative
                ? Component.translatable("hud.drillvehicle.fuel_creative")
                : Component.translatable("hud.drillvehicle.fuel", Math.round(fraction * 100));
        graphics.drawString(mc.font, label, x, y - 11, 0xFFFFFF, true);

        int slope = vehicle.getSlope();
        // A slope of 1 picks the down text; any other nonzero value picks the up text.
        if (slope != 0) { // slope mode indicator
            Component slopeText = Component.translatable(slope == 1
                    ? "hud.drillvehicle.slope_down" : "hud.drillvehicle.slope_up");
            graphics.drawString(mc.font, slopeText, x, y - 22, 0xFFE3A21A, true);
        }

        // The backdrop is one pixel wider on each side and 7 pixels tall, framing the 5-pixel bar.
        graphics.fill(x - 1, y - 1, x + BAR_WIDTH + 1, y + 6, 0xB0000000);
        // At half fuel, round(60 × 0.5) = 30 pixels are filled.
        int filled = Math.round(BAR_WIDTH * fraction);
        boolean low = !creative && fraction < 0.2f;
        // Below 20% fuel the bar alternates between two reds every 8 ticks; creative never counts
        // as low.
        int colour = low
                ? (vehicle.tickCount / 8 % 2 == 0 ? 0xFFFF3B30 : 0xFF8A1E16)
                : 0xFFE3A21A;
        // At zero fuel no bar is drawn over the backdrop.
        if (filled > 0) {
            graphics.fill(x, y, x + filled, y + 5, colour);
        }
    }
}

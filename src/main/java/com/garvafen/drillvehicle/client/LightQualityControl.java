/*
 * Runs once per client tick. It counts ticks to reapply the configured light quality every 20th
 * call, then handles presses of the light-quality key by advancing to the next quality and showing
 * its name above the hotbar.
 */
package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.DrillVehicleConfig;
import com.garvafen.drillvehicle.LightQuality;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Cycles the light quality with a key while riding, and reapplies the
 *  configured quality once every 20 ticks. */
public final class LightQualityControl {

    /**
     * Counts only calls made with a world loaded, and is never reset.
     */
    private static int ticks;

    private LightQualityControl() {}

    public static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null) {
            // No world: drain pending presses.
            while (ModKeybinds.LIGHT_QUALITY.consumeClick()) { /* drain */ }
            return;
        }

        if (++ticks % 20 == 0) DrillVehicleConfig.applyLightQuality();

        while (ModKeybinds.LIGHT_QUALITY.consumeClick()) {
            // Presses made while not riding a drill vehicle are consumed and dropped.
            if (!(mc.player.getVehicle() instanceof DrillVehicleEntity)) continue;
            LightQuality next = DrillVehicleConfig.currentLightQuality().next();
            DrillVehicleConfig.chooseLightQuality(next);
            // The second argument sends the message to the action bar, not chat; the key suffix is
            // the enum name in lower case.
            mc.player.displayClientMessage(Component.translatable(
                    "message.drillvehicle.light_quality." + next.name().toLowerCase(Locale.ROOT)), true);
        }
    }
}

package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.network.ModNetwork;
import com.garvafen.drillvehicle.network.ToggleMessage;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "drillvehicle", value = Dist.CLIENT)
public final class ClientForgeEvents {
    private ClientForgeEvents() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client tick events fire in both START and END phases, so without this check everything
        // below would run twice per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        RemotePreview.tick(mc);
        VehicleSounds.tick(mc);
        LightQualityControl.tick(mc);
        // Toggle kinds: 0 headlights, 1 drill, 2 transform, 3 slope, 4 hitch.
        while (ModKeybinds.HEADLIGHTS.m_90859_()) send(mc, 0);
        while (ModKeybinds.DRILL.m_90859_()) send(mc, 1);
        while (ModKeybinds.TRANSFORM.m_90859_()) send(mc, 2);
        while (ModKeybinds.SLOPE.m_90859_()) send(mc, 3);
        while (ModKeybinds.HITCH.m_90859_()) send(mc, 4);
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20202_() instanceof DrillVehicleEntity) {
            // Hand rendering is skipped whenever the player's vehicle is a DrillVehicleEntity.
            event.setCanceled(true);
        }
    }

    /**
     * Sends only when that vehicle's controlling passenger is the player itself. The key loops
     * consume presses either way, so a press made otherwise is dropped, not kept for later.
     */
    private static void send(Minecraft mc, int kind) {
        if (mc.f_91074_ == null) return;
        if (mc.f_91074_.m_20202_() instanceof DrillVehicleEntity vehicle
                && vehicle.m_6688_() == mc.f_91074_) {
            ModNetwork.CHANNEL.sendToServer(new ToggleMessage(kind));
        }
    }
}

/*
 * Boots the mod once through TestHost, then checks what the boot left in the registries and on the
 * buses: items, entity types, the menu, server-bound payloads, the two configs, client renderers,
 * key mappings, the menu screen, the fuel HUD layer and the tools creative tab. Boot runs once for
 * the whole class, so every test reads the same shared state and none of them registers anything
 * itself.
 */
package com.garvafen.drillvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Boots the mod as NeoForge would and checks what it registered. */
class ModBootTest {

    @BeforeAll
    static void boot() {
        TestHost.boot();
    }

    @Test
    void registersItemsEntitiesMenuPayloadsAndConfigs() {
        // The counts are exact, so adding or removing an item means changing this 23 and the
        // creative-tab count below together.
        assertEquals(23, ModItems.ITEMS.getEntries().size());
        for (DeferredHolder<?, ?> item : ModItems.ITEMS.getEntries()) {
            // assertSame proves that the holder resolved to the very instance stored in the global
            // registry under its id, not merely to an equal object.
            assertSame(item.get(), BuiltInRegistries.ITEM.get(item.getId()));
        }
        assertEquals(8, ModEntities.ENTITIES.getEntries().size());
        for (DeferredHolder<?, ?> type : ModEntities.ENTITIES.getEntries()) {
            assertSame(type.get(), BuiltInRegistries.ENTITY_TYPE.get(type.getId()));
        }
        assertSame(ModMenus.DRILL_VEHICLE.get(), BuiltInRegistries.MENU.get(ModMenus.DRILL_VEHICLE.getId()));
        // This checks inclusion only, so other server-bound payloads may exist as well; all three
        // ids must sit in the drillvehicle namespace.
        assertTrue(PayloadRegistrar.toServerIds().containsAll(Stream.of("toggle", "plan", "stop")
                .map(p -> ResourceLocation.fromNamespaceAndPath("drillvehicle", p)).toList()));
        List<ModConfig> configs = TestHost.CONTAINER.getConfigs();
        // Order matters: COMMON must be registered before CLIENT, because the spec checks below
        // index the list by position.
        assertEquals(List.of(ModConfig.Type.COMMON, ModConfig.Type.CLIENT), configs.stream().map(ModConfig::getType).toList());
        assertSame(DrillVehicleConfig.COMMON_SPEC, configs.get(0).getSpec());
        assertSame(DrillVehicleConfig.CLIENT_SPEC, configs.get(1).getSpec());
    }

    @Test
    void subscribersRegisterRenderersKeysScreenAndHud() {
        assertEquals(8, TestHost.RENDERERS.getRenderers().size());
        assertEquals(6, TestHost.KEYS.getMappings().size());
        assertTrue(TestHost.SCREENS.getScreens().containsKey(ModMenus.DRILL_VEHICLE.get()));
        assertTrue(TestHost.GUI_LAYERS.getLayers().stream()
                .anyMatch(layer -> layer.id().toString().equals("drillvehicle:drill_fuel")));
    }

    @Test
    void creativeTabHoldsVehiclesTrailerRemoteAndUpgrades() {
        // post hands back the event it was given, so its entries can be read after every mod-bus
        // listener has added to it.
        BuildCreativeModeTabContentsEvent event = TestHost.MOD_BUS.post(
                new BuildCreativeModeTabContentsEvent(CreativeModeTabs.TOOLS_AND_UTILITIES));
        Set<Object> shown = Set.copyOf(event.getParentEntries().stream().map(ItemStack::getItem).toList());
        // Exactly 23 entries that include all 23 distinct items means the tab shows each item once
        // and nothing else.
        assertEquals(23, event.getParentEntries().size());
        for (DeferredHolder<?, ?> item : ModItems.ITEMS.getEntries()) {
            assertTrue(shown.contains(item.get()), item.getId().toString());
        }
    }
}

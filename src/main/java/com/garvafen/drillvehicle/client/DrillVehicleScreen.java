/*
 * Draws the drill vehicle's container screen on the client and relays page clicks to the menu.
 * renderBg paints the main texture, then a fuel strip sized from the menu's fuel fraction, then a
 * bevelled upgrade panel that sits left of the texture. renderLabels adds the fuel percentage, a
 * hint of how long coal and lava last, and the storage page counter. The page buttons call the
 * menu's setPage, and their state is re-read from pageCount and getPage on every container tick.
 * Slot hints are drawn after the standard tooltip, and hasClickedOutside treats the side panel as
 * part of the GUI.
 */
package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.DrillVehicleConfig;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.item.UpgradeType;
import com.garvafen.drillvehicle.menu.DrillVehicleMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The drill vehicle GUI: fuel gauge, paged storage, player inventory and an upgrade
 * column drawn on a panel left of the main texture.
 */
public class DrillVehicleScreen extends AbstractContainerScreen<DrillVehicleMenu> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("drillvehicle", "textures/gui/drill_vehicle.png");

    // The gauge interior that the fuel strip fills.
    private static final int GAUGE_X = 50;
    private static final int GAUGE_Y = 20;
    /**
     * At a fuel fraction of 0.5 the strip is round(76 * 0.5) = 38 pixels wide.
     */
    private static final int GAUGE_W = 76;
    private static final int GAUGE_H = 20;

    // The panel left of the main texture that holds the upgrade column.
    private static final int PANEL_X = -28;
    /**
     * PANEL_X of -28 with a width of 30 means the panel overlaps the main texture by 2 pixels and
     * spans topPos + 10 to topPos + 180.
     */
    private static final int PANEL_Y = 10;
    private static final int PANEL_W = 30;
    private static final int PANEL_H = 170;

    private Button previousPage;
    private Button nextPage;

    public DrillVehicleScreen(DrillVehicleMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // These sizes must match the texture region blitted in renderBg, and inventoryLabelY moves
        // the player inventory label below the storage area.
        this.imageWidth = 176;
        this.imageHeight = 218;
        this.inventoryLabelY = 125;
    }

    @Override
    protected void init() {
        super.init();
        // Storage page buttons: hidden until two pages exist, greyed at either end.
        this.previousPage = this.addRenderableWidget(Button.builder(
                        Component.literal("<"),
                        button -> this.menu.setPage(this.menu.getPage() - 1))
                .bounds(this.leftPos + 128, this.topPos + DrillVehicleMenu.STORAGE_Y - 13, 12, 11)
                .build());
        this.nextPage = this.addRenderableWidget(Button.builder(
                        Component.literal(">"),
                        button -> this.menu.setPage(this.menu.getPage() + 1))
                .bounds(this.leftPos + 164, this.topPos + DrillVehicleMenu.STORAGE_Y - 13, 12, 11)
                .build());
        // Both buttons must exist before this call because it dereferences them; it sets the state
        // they show on the first frame.
        this.updatePageButtons();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Re-read each tick, so the buttons follow page count and page changes reported by the
        // menu without reopening the screen.
        this.updatePageButtons();
    }

    private void updatePageButtons() {
        boolean paged = this.menu.pageCount() > 1;
        this.previousPage.visible = paged;
        this.nextPage.visible = paged;
        this.previousPage.active = this.menu.getPage() > 0;
        // With 3 pages on page 2, 2 < 2 is false, so next is greyed out.
        this.nextPage.active = this.menu.getPage() < this.menu.pageCount() - 1;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
        // Drawn after the standard tooltip, so a slot hint paints over it.
        this.renderSlotHints(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(TEXTURE, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);

        // Gauge fill, flashing red when the tank is below 20%.
        float fraction = this.menu.getFuelFraction();
        // A fraction below about 0.0066 rounds to 0 pixels, and then nothing is drawn.
        int filled = Math.round(GAUGE_W * fraction);
        if (filled > 0) {
            // The millisecond clock divided by 400 flips parity every 400 ms, so a low tank
            // alternates between red and amber.
            boolean critical = fraction < 0.20f && (System.currentTimeMillis() / 400) % 2 == 0;
            int fill = critical ? 0xFFFF3B30 : 0xFFE3A21A;
            int x = this.leftPos + GAUGE_X;
            int y = this.topPos + GAUGE_Y;
            graphics.fill(x, y, x + filled, y + GAUGE_H, fill);
            graphics.fill(x, y, x + filled, y + 3, 0x50FFFFFF); // little highlight band
            graphics.fill(x, y + GAUGE_H - 3, x + filled, y + GAUGE_H, 0x40000000); // shadow band
        }

        this.drawUpgradePanel(graphics);
    }

    /**
     * The left-edge upgrade column: a bevelled panel with eight slot frames.
     */
    private void drawUpgradePanel(GuiGraphics graphics) {
        int x = this.leftPos + PANEL_X;
        int y = this.topPos + PANEL_Y;
        // Black outline, grey body, white highlight along the top and left edges.
        graphics.fill(x, y, x + PANEL_W, y + PANEL_H, 0xFF000000);
        // The body is inset by one pixel on every side, leaving a one-pixel black border; the two
        // white fills are one pixel thick.
        graphics.fill(x + 1, y + 1, x + PANEL_W - 1, y + PANEL_H - 1, 0xFFC6C6C6);
        graphics.fill(x + 1, y + 1, x + PANEL_W - 1, y + 2, 0xFFFFFFFF);
        graphics.fill(x + 1, y + 1, x + 2, y + PANEL_H - 1, 0xFFFFFFFF);
        for (int i = 0; i < DrillVehicleMenu.UPGRADE_SLOTS; i++) {
            int sx = this.leftPos + DrillVehicleMenu.UPGRADE_X - 1;
            // The frame starts one pixel up and left of the slot, so its 18 pixels surround the
            // 16-pixel item area; slots are 20 pixels apart, so slot 2 starts at UPGRADE_Y + 39.
            int sy = this.topPos + DrillVehicleMenu.UPGRADE_Y + i * 20 - 1;
            graphics.fill(sx, sy, sx + 18, sy + 18, 0xFF373737);
            graphics.fill(sx + 1, sy + 1, sx + 18, sy + 18, 0xFFFFFFFF);
            // The dark square stays as the top and left edge, the white one as the bottom and
            // right edge, and grey fills the rest.
            graphics.fill(sx + 1, sy + 1, sx + 17, sy + 17, 0xFF8B8B8B);
        }
    }

    /**
     * Clicks on the upgrade panel count as inside the GUI, so they don't drop the carried stack.
     */
    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int button) {
        boolean onPanel = mouseX >= left + PANEL_X && mouseX < left + PANEL_X + PANEL_W
                && mouseY >= top + PANEL_Y && mouseY < top + PANEL_Y + PANEL_H;
        // Bounds are half-open, and on the panel the parent check is skipped entirely.
        return !onPanel && super.hasClickedOutside(mouseX, mouseY, left, top, button);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        // Gauge value, centered in the gauge, plus a hint of how many minutes coal and
        // a lava bucket last, taken from the fuel lookups.
        Component percent = Component.translatable("container.drillvehicle.percent",
                Math.round(this.menu.getFuelFraction() * 100.0f));
        // Coordinates here are relative to the GUI origin; the text is centred at 50 + (76 -
        // width) / 2.
        graphics.drawString(this.font, percent,
                GAUGE_X + (GAUGE_W - this.font.width(percent)) / 2, GAUGE_Y + 6, 0xFFFFFF, true);

        // Dividing by 1200 converts ticks to minutes at 20 ticks per second; a value of 1600 gives
        // 1.33 minutes.
        double coalMinutes = DrillVehicleEntity.fuelValue(new ItemStack(Items.COAL)) / 1200.0;
        double lavaMinutes = DrillVehicleEntity.fuelValue(new ItemStack(Items.LAVA_BUCKET)) / 1200.0;
        Component hint = Component.translatable("container.drillvehicle.fuel_hint", minutes(coalMinutes), minutes(lavaMinutes));
        graphics.drawString(this.font, hint, (this.imageWidth - this.font.width(hint)) / 2, 44, 0x606060, false);

        graphics.drawString(this.font, Component.translatable("container.drillvehicle.storage"), 8, 55, 0x404040, false);
        if (this.menu.pageCount() > 1) {
            String count = (this.menu.getPage() + 1) + "/" + this.menu.pageCount();
            // The 1-based counter is centred at x 152, midway between the previous button's right
            // edge at 140 and the next button at 164.
            graphics.drawString(this.font, count, 152 - this.font.width(count) / 2,
                    55, 0x404040, false);
        }
    }

    private static String minutes(double value) {
        // Values under 10 keep one decimal, so 1.33 becomes 1.3, while larger values round to
        // whole minutes because Math.round(double) returns a long: 12.6 becomes 13.
        return value < 10.0 ? String.valueOf(Math.round(value * 10.0) / 10.0) : String.valueOf(Math.round(value));
    }

    /**
     * Tooltips for empty fuel, bucket and upgrade slots, and a warning over a filled
     * storage upgrade slot while items sit beyond the first storage page.
     */
    private void renderSlotHints(GuiGraphics graphics, int mouseX, int mouseY) {
        // Hints are shown only over a slot and only while the cursor carries nothing.
        if (this.hoveredSlot == null || !this.menu.getCarried().isEmpty()) return;
        // Upgrade slots are indexed by enum ordinal from UPGRADE_START, so the slot order follows
        // UpgradeType's declaration order.
        Slot storageUpgrade = this.menu.slots.get(DrillVehicleMenu.UPGRADE_START + UpgradeType.STORAGE.ordinal());
        // The storage-locked warning takes priority over other hints and is offset 18 pixels down.
        if (this.hoveredSlot == storageUpgrade && this.hoveredSlot.hasItem() && this.menu.hasItemsBeyondFirstPage()) {
            graphics.renderTooltip(this.font, Component.translatable("container.drillvehicle.storage_locked"),
                    mouseX, mouseY + 18);
            return;
        }
        // The remaining hints apply only to empty slots.
        if (this.hoveredSlot.hasItem()) return;
        Component hint = null;
        if (this.hoveredSlot == this.menu.slots.get(DrillVehicleMenu.FUEL_SLOT)) {
            // The FURNACE_FUELS setting decides which of the two fuel texts is shown.
            hint = Component.translatable(DrillVehicleConfig.FURNACE_FUELS.get()
                    ? "container.drillvehicle.fuel_slot" : "container.drillvehicle.fuel_slot_classic");
        } else if (this.hoveredSlot == this.menu.slots.get(DrillVehicleMenu.BUCKET_SLOT)) {
            hint = Component.translatable("container.drillvehicle.bucket_slot");
        } else {
            // The loop does not break, but each slot object is compared once, so at most one
            // upgrade matches.
            for (UpgradeType upgrade : UpgradeType.values()) {
                if (this.hoveredSlot == this.menu.slots.get(DrillVehicleMenu.UPGRADE_START + upgrade.ordinal())) {
                    hint = Component.translatable("container.drillvehicle.upgrade_slot." + upgrade.name().toLowerCase(Locale.ROOT));
                }
            }
        }
        // Storage and player inventory slots leave the hint null and show nothing.
        if (hint != null) graphics.renderTooltip(this.font, hint, mouseX, mouseY);
    }
}

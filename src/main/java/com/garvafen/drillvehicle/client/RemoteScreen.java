/*
 * Lets the player plan a drilling route for a linked vehicle on a client-side top-down map and
 * send it to the server. open builds the screen only when a vehicle id is given, and init lays out
 * the panel, builds the map texture once and adds the depth box and buttons. The map is a 96 by 96
 * texture with one texel per block, drawn at twice that size, and originX/originZ anchor it in the
 * world. Dragging shifts that origin and repaints the texture, while a left click without a drag
 * adds a waypoint at the block under the cursor. Start packs the waypoints and parsed depth into a
 * PlanMessage, and rendering overlays the vehicle's current plan, the draft route and the vehicle
 * marker, clipped to the map.
 */
package com.garvafen.drillvehicle.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.network.PlanMessage;
import com.garvafen.drillvehicle.network.StopMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The handheld remote: a top-down view of the area around the vehicle. Drag to glide the map, click to
 * drop waypoints, enter the depth, press start. The map is sampled from the loaded world client-side.
 */
public class RemoteScreen extends Screen {
    /**
     * The map covers 96 blocks per side with one texel per block; MAP_SCALE draws each block as 2
     * screen pixels, so MAP_SIZE is 192 pixels.
     */
    private static final int MAP_BLOCKS = 96;
    private static final int MAP_SCALE = 2;
    private static final int MAP_SIZE = MAP_BLOCKS * MAP_SCALE;
    /**
     * Panel size; init centres the panel in the window and places the map and the right-hand
     * control column inside it.
     */
    private static final int PANEL_W = 318;
    private static final int PANEL_H = 240;
    private static final int YELLOW = 0xFFE3A21A;
    /** Survives the screen closing, so a reopened remote keeps its last setting. */
    private static String depthText = "10";

    /**
     * vehicleId is fixed at construction, while vehicle is the entity found for it, null whenever
     * RemotePreview.find returns nothing; tick retries the lookup.
     */
    private final UUID vehicleId;
    private @Nullable DrillVehicleEntity vehicle;
    /** World-space (x, z) waypoints, dropped by clicking. */
    private final List<int[]> points = new ArrayList<>();

    /**
     * Created once by createMap and released in removed; null after that, so the next init builds
     * a fresh texture.
     */
    private @Nullable DynamicTexture mapTexture;
    private ResourceLocation mapLocation;
    /** World coordinate of the map's top-left texel. */
    private int originX;
    private int originZ;

    /**
     * Screen-space layout set in init: the panel corner, the map corner, and the control column's
     * x and width.
     */
    private int left;
    private int top;
    private int mapX;
    private int mapY;
    private int columnX;
    private int columnW;

    private EditBox depthBox;
    /**
     * notice is shown in the column while noticeTicks counts down in tick.
     */
    private @Nullable Component notice;
    private int noticeTicks;

    /**
     * Drag state: pressedOnMap marks a left press that began on the map, dragging turns on once
     * the cursor moves more than 3 pixels, and panX/panZ hold the fractional block offset not yet
     * applied to the origin.
     */
    private boolean pressedOnMap;
    private boolean dragging;
    private double pressX;
    private double pressY;
    private double panX;
    private double panZ;

    private RemoteScreen(UUID vehicleId) {
        super(Component.translatable("screen.drillvehicle.remote.title"));
        this.vehicleId = vehicleId;
    }

    /**
     * Without a linked vehicle no screen opens, and the player gets an action-bar message instead.
     */
    public static void open(@Nullable UUID vehicleId) {
        Minecraft mc = Minecraft.getInstance();
        if (vehicleId == null) {
            if (mc.player != null)
                mc.player.displayClientMessage(Component.translatable("message.drillvehicle.remote_no_link"), true);
            return;
        }
        mc.setScreen(new RemoteScreen(vehicleId));
    }

    @Override
    protected void init() {
        // init runs again when the window is resized, so the lookup and layout are recomputed each
        // time.
        vehicle = RemotePreview.find(minecraft, vehicleId);
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;
        mapX = left + 8;
        mapY = top + 24;
        columnX = mapX + MAP_SIZE + 10;
        // Worked layout for a 480-pixel-wide window: left = 81, mapX = 89, columnX = 89 + 192 + 10
        // = 291, columnW = 81 + 318 - 8 - 291 = 100.
        columnW = left + PANEL_W - 8 - columnX;

        // The guard keeps the existing map and its pan across resizes instead of recentring.
        if (mapTexture == null)
            createMap();

        int y = top + 72;
        depthBox = new EditBox(font, columnX, y, 36, 16, Component.translatable("screen.drillvehicle.remote.depth"));
        // The filter admits zero to two digits, so the text is empty or 0 to 99; depth() then
        // turns empty into 0 and clamps to PlanMessage.MAX_DEPTH.
        depthBox.setFilter(s -> s.matches("\\d{0,2}"));
        depthBox.setValue(depthText);
        // Writing back to the static field is what lets the value survive the screen closing.
        depthBox.setResponder(s -> depthText = s);
        addRenderableWidget(depthBox);

        y += 48;
        addRenderableWidget(Button.builder(Component.translatable("screen.drillvehicle.remote.start"),
                b -> start()).bounds(columnX, y, columnW, 20).build());
        y += 24;
        addRenderableWidget(Button.builder(Component.translatable("screen.drillvehicle.remote.stop"),
                b -> stop()).bounds(columnX, y, columnW, 20).build());
        y += 24;
        // Undo and clear share one row with a 4-pixel gap; a column 100 pixels wide gives two
        // buttons 48 pixels wide.
        int half = (columnW - 4) / 2;
        addRenderableWidget(Button.builder(Component.translatable("screen.drillvehicle.remote.undo"),
                b -> undo()).bounds(columnX, y, half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.drillvehicle.remote.clear"),
                b -> points.clear()).bounds(columnX + half + 4, y, half, 20).build());
        y += 24;
        addRenderableWidget(Button.builder(Component.translatable("screen.drillvehicle.remote.center"),
                b -> recenter()).bounds(columnX, y, columnW, 20).build());
    }

    private void createMap() {
        Vec3 c = vehicle != null ? vehicle.position() : minecraft.player.position();
        // The origin sits half the map back from the centre block, e.g. x = 100.7 floors to 100,
        // giving originX 52, so block 100 lands on texel 48.
        originX = Mth.floor(c.x) - MAP_BLOCKS / 2;
        originZ = Mth.floor(c.z) - MAP_BLOCKS / 2;
        mapTexture = new DynamicTexture(MAP_BLOCKS, MAP_BLOCKS, true);
        // removed later releases the texture under the location returned here.
        mapLocation = minecraft.getTextureManager().register("drillvehicle_remote_map", mapTexture);
        redrawMap();
    }

    private void recenter() {
        Vec3 c = vehicle != null ? vehicle.position() : minecraft.player.position();
        originX = Mth.floor(c.x) - MAP_BLOCKS / 2;
        originZ = Mth.floor(c.z) - MAP_BLOCKS / 2;
        // The pan remainder is cleared because the origin was just reset to whole blocks.
        panX = 0;
        panZ = 0;
        redrawMap();
    }

    /**
     * Repaints the whole map from the currently loaded blocks. Columns in unloaded chunks are filled
     * with a dark background colour.
     */
    private void redrawMap() {
        if (mapTexture == null || mapTexture.getPixels() == null) return;
        NativeImage pixels = mapTexture.getPixels();
        Level level = minecraft.level;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Texel row tz maps to world z and column tx to world x.
        for (int tz = 0; tz < MAP_BLOCKS; tz++)
            for (int tx = 0; tx < MAP_BLOCKS; tx++) {
                int wx = originX + tx;
                int wz = originZ + tz;
                int argb = 0xFF101010;
                // Shifting by 4 gives the chunk coordinate and floors negatives too, e.g. -1 >> 4
                // = -1; columns in chunks that are not loaded keep the dark fill.
                if (level != null && level.hasChunk(wx >> 4, wz >> 4)) {
                    // WORLD_SURFACE gives the first free y above the column, so subtracting one
                    // gives the top block.
                    int topY = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz) - 1;
                    pos.set(wx, topY, wz);
                    MapColor c = level.getBlockState(pos).getMapColor(level, pos);
                    if (c != MapColor.NONE) {
                        // Shading compares with the column one block north (z - 1): higher gives
                        // HIGH, lower gives LOW, equal gives NORMAL, e.g. top 70 against 68 is
                        // HIGH. Blocks whose map colour is NONE keep the dark fill.
                        int py = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz - 1) - 1;
                        MapColor.Brightness b = topY > py ? MapColor.Brightness.HIGH
                                : topY < py ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                        argb = c.calculateRGBColor(b);
                    }
                }
                pixels.setPixelRGBA(tx, tz, argb);
            }
        // Pixel writes reach the GPU only on upload, so each redraw ends with it.
        mapTexture.upload();
    }

    @Override
    public void removed() {
        if (mapTexture != null) {
            // Nulling after release makes a later init build a new texture.
            minecraft.getTextureManager().release(mapLocation);
            mapTexture = null;
        }
        super.removed();
    }

    @Override
    public void tick() {
        // While the vehicle is missing or removed it is looked up again each tick, so the screen
        // picks it up once it comes within reach.
        if (vehicle == null || vehicle.isRemoved()) vehicle = RemotePreview.find(minecraft, vehicleId);
        if (noticeTicks > 0) noticeTicks--;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the world and the vehicle running while the remote is open.
        return false;
    }

    /**
     * Empty text throws and yields 0; "45" yields 45 unless MAX_DEPTH is lower.
     */
    private int depth() {
        try {
            return Mth.clamp(Integer.parseInt(depthText), 0, PlanMessage.MAX_DEPTH);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Needs a found vehicle and at least one waypoint; otherwise only a notice is shown and
     * nothing is sent.
     */
    private void start() {
        if (vehicle == null) {
            notify(Component.translatable("screen.drillvehicle.remote.out_of_range"));
            return;
        }
        if (points.isEmpty()) {
            notify(Component.translatable("screen.drillvehicle.remote.need_points"));
            return;
        }
        // Splits the waypoints into parallel x and z arrays, kept in click order.
        int[] xs = new int[points.size()];
        int[] zs = new int[points.size()];
        for (int i = 0; i < points.size(); i++) {
            xs[i] = points.get(i)[0];
            zs[i] = points.get(i)[1];
        }
        // Sends the entity's network id rather than the UUID, along with the clamped depth.
        PacketDistributor.sendToServer(new PlanMessage(vehicle.getId(), depth(), xs, zs));
        // The draft is cleared after sending; the route then shows through drawActivePlan, which
        // reads it from the vehicle's plan tag.
        points.clear();
        notify(Component.translatable("screen.drillvehicle.remote.sent"));
    }

    private void stop() {
        // With no vehicle found, pressing stop sends nothing.
        if (vehicle != null) PacketDistributor.sendToServer(new StopMessage(vehicle.getId()));
    }

    private void undo() {
        if (!points.isEmpty()) points.remove(points.size() - 1);
    }

    private void notify(Component text) {
        notice = text;
        noticeTicks = 60;
    }

    // --- input ------------------------------------------------------------

    private boolean onMap(double mx, double my) {
        // Bounds are half-open, so pixel mapX + MAP_SIZE is already off the map.
        return mx >= mapX && mx < mapX + MAP_SIZE && my >= mapY && my < mapY + MAP_SIZE;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (onMap(mx, my)) {
            // A left press only records where it started; whether it becomes a click or a drag is
            // decided while moving and on release.
            if (button == 0) {
                pressedOnMap = true;
                dragging = false;
                pressX = mx;
                pressY = my;
                return true;
            }
            // A right click on the map removes the last waypoint.
            if (button == 1) {
                undo();
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (button == 0 && pressedOnMap) {
            // The 3-pixel threshold stops small jitter during a click from turning it into a pan.
            if (!dragging && (Math.abs(mx - pressX) > 3 || Math.abs(my - pressY) > 3)) dragging = true;
            if (dragging) {
                // Dragging right moves the view towards lower x, so the deltas are subtracted and
                // halved into blocks.
                panX -= dx / MAP_SCALE;
                panZ -= dy / MAP_SCALE;
                // Casting truncates towards zero, so only whole blocks move the origin and the
                // remainder keeps its sign, e.g. panX = -2.7 moves originX by -2 and leaves -0.7.
                // The texture is redrawn only when the origin moved.
                int wholeX = (int) panX;
                int wholeZ = (int) panZ;
                if (wholeX != 0 || wholeZ != 0) {
                    originX += wholeX;
                    originZ += wholeZ;
                    panX -= wholeX;
                    panZ -= wholeZ;
                    redrawMap();
                }
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (button == 0 && pressedOnMap) {
            // A point is added only for a press that never became a drag, released on the map,
            // while fewer than MAX_POINTS exist.
            if (!dragging && onMap(mx, my) && points.size() < PlanMessage.MAX_POINTS) {
                // Integer division by the scale picks the block, e.g. a click 37 pixels right of
                // mapX gives 18, so wx = originX + 18.
                int wx = originX + (int) ((mx - mapX) / MAP_SCALE);
                int wz = originZ + (int) ((my - mapY) / MAP_SCALE);
                points.add(new int[]{wx, wz});
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.6f));
            }
            // Drag state is reset on every left release that began on the map, wherever it ends.
            pressedOnMap = false;
            dragging = false;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    // --- rendering --------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The whole panel and map are drawn here, as the background, so the widgets added in init
        // draw on top of it.
        renderTransparentBackground(g);
        g.fill(left, top, left + PANEL_W, top + PANEL_H, 0xF01C1D21);
        g.fill(left, top, left + PANEL_W, top + 3, YELLOW);
        g.drawString(font, title, left + 8, top + 9, YELLOW, false);
        g.fill(mapX - 1, mapY - 1, mapX + MAP_SIZE + 1, mapY + MAP_SIZE + 1, 0xFF000000);
        if (mapTexture != null)
            g.blit(mapLocation, mapX, mapY, MAP_SIZE, MAP_SIZE, 0, 0, MAP_BLOCKS, MAP_BLOCKS, MAP_BLOCKS, MAP_BLOCKS);

        // The scissor clips lines and dots that fall outside the map; the draw order puts the
        // vehicle marker over the draft and the draft over the active plan.
        g.enableScissor(mapX, mapY, mapX + MAP_SIZE, mapY + MAP_SIZE);
        drawActivePlan(g);
        drawDraft(g);
        drawVehicle(g);
        g.disableScissor();

        if (mouseX >= mapX && mouseX < mapX + MAP_SIZE && mouseY >= mapY && mouseY < mapY + MAP_SIZE) {
            // Uses the same pixel-to-block division as a click, so the readout names the block a
            // click would add.
            int wx = originX + (mouseX - mapX) / MAP_SCALE;
            int wz = originZ + (mouseY - mapY) / MAP_SCALE;
            g.drawString(font, wx + ", " + wz, mapX + 3, mapY + MAP_SIZE - 11, 0xFFFFFF, true);
        }

        int y = mapY + MAP_SIZE + 3;
        // The hint is wrapped to the map's width and stacked 9 pixels per line below the map.
        for (var line : font.split(Component.translatable("screen.drillvehicle.remote.hint"), MAP_SIZE)) {
            g.drawString(font, line, mapX, y, 0xFF8A8F96, false);
            y += 9;
        }
        drawColumn(g);
    }

    private void drawColumn(GuiGraphics g) {
        int y = top + 24;
        Component status = statusText();
        for (var line : font.split(status, columnW)) {
            g.drawString(font, line, columnX, y, vehicle == null ? 0xFFFF6B5A : 0xFFFFFFFF, false);
            y += 10;
        }
        if (vehicle != null) {
            y = top + 46;
            g.drawString(font, Component.translatable("hud.drillvehicle.fuel",
                    Math.round(vehicle.getFuelFraction() * 100)), columnX, y, 0xFFB0B4BA, false);
        }
        g.drawString(font, Component.translatable("screen.drillvehicle.remote.depth"),
                columnX, top + 62, 0xFFB0B4BA, false);
        if (vehicle != null) {
            // The floor is the vehicle's block y minus the depth, e.g. y 64.0 with depth 10 gives
            // 54; the 0.05 stops a y just under a whole number, such as 63.97, from flooring one
            // block lower.
            int floorY = Mth.floor(vehicle.getY() + 0.05) - depth();
            g.drawString(font, Component.translatable("screen.drillvehicle.remote.floor", floorY),
                    columnX + 40, top + 76, 0xFFB0B4BA, false);
        }
        g.drawString(font, Component.translatable("screen.drillvehicle.remote.points",
                points.size(), Math.round(draftLength())), columnX, top + 100, 0xFFB0B4BA, false);
        // The notice shows until noticeTicks reaches 0, 60 ticks after notify.
        if (notice != null && noticeTicks > 0) {
            y = top + 216;
            for (var line : font.split(notice, columnW)) {
                g.drawString(font, line, columnX, y, YELLOW, false);
                y += 10;
            }
        }
    }

    private Component statusText() {
        if (vehicle == null) return Component.translatable("screen.drillvehicle.remote.out_of_range");
        CompoundTag plan = vehicle.getPlanTag();
        // State codes 1 to 7 each pick a text, and anything else reads as idle; state 1 shows
        // blocks left down to TargetY while sinking, or else the current waypoint number.
        return switch (vehicle.getAutoState()) {
            // The waypoint number is Index + 1 capped at the waypoint count, e.g. Index 3 with 3
            // waypoints reads 3 of 3.
            case 1 -> vehicle.isSinking()
                    ? Component.translatable("status.drillvehicle.sinking",
                            Mth.floor(vehicle.getY() + 0.05) - plan.getInt("TargetY"))
                    : Component.translatable("status.drillvehicle.running",
                            Math.min(plan.getInt("Index") + 1, plan.getIntArray("X").length),
                            plan.getIntArray("X").length);
            case 2 -> Component.translatable("status.drillvehicle.done");
            case 3 -> Component.translatable("status.drillvehicle.no_fuel");
            case 4 -> Component.translatable("status.drillvehicle.storage_full");
            case 5 -> Component.translatable("status.drillvehicle.lava");
            case 6 -> Component.translatable("status.drillvehicle.stuck");
            case 7 -> Component.translatable("status.drillvehicle.stopped");
            default -> Component.translatable("status.drillvehicle.idle");
        };
    }

    /**
     * Sums legs from the vehicle to the first waypoint and then between waypoints, each measured
     * to block centres; vehicle at (0.5, 0.5) and a point (3, 4) gives hypot(3, 4) = 5. Without a
     * vehicle it is 0.
     */
    private double draftLength() {
        if (points.isEmpty() || vehicle == null) return 0;
        double d = 0;
        double px = vehicle.getX();
        double pz = vehicle.getZ();
        for (int[] p : points) {
            d += Math.hypot(p[0] + 0.5 - px, p[1] + 0.5 - pz);
            px = p[0] + 0.5;
            pz = p[1] + 0.5;
        }
        return d;
    }

    /** Projects a fractional world position to a map pixel. */
    private int screenX(double worldX) {
        // Floor keeps positions left of the origin from rounding towards zero, e.g. worldX =
        // originX + 10.3 gives floor(20.6) = 20 pixels right of mapX.
        return mapX + (int) Math.floor((worldX - originX) * MAP_SCALE);
    }

    private int screenY(double worldZ) {
        return mapY + (int) Math.floor((worldZ - originZ) * MAP_SCALE);
    }

    private void drawActivePlan(GuiGraphics g) {
        if (vehicle == null) return;
        CompoundTag plan = vehicle.getPlanTag();
        // A plan tag without an X array draws nothing.
        if (!plan.contains("X")) return;
        int[] xs = plan.getIntArray("X");
        int[] zs = plan.getIntArray("Z");
        int index = plan.getInt("Index");
        int color = 0xFFFF9A1F;
        // Legs start at StartX/StartZ and each ends at the next waypoint's centre; legs and
        // waypoints before Index draw grey as already done, the rest orange.
        double px = plan.getInt("StartX") + 0.5;
        double pz = plan.getInt("StartZ") + 0.5;
        // Bounding by both arrays keeps the loop inside the shorter one if their lengths differ.
        for (int i = 0; i < xs.length && i < zs.length; i++) {
            int c = i < index ? 0xFF6E6E6E : color;
            line(g, screenX(px), screenY(pz), screenX(xs[i] + 0.5), screenY(zs[i] + 0.5), c);
            px = xs[i] + 0.5;
            pz = zs[i] + 0.5;
        }
        // Dots are drawn in a second pass so every waypoint sits over all the lines.
        for (int i = 0; i < xs.length && i < zs.length; i++)
            dot(g, screenX(xs[i] + 0.5), screenY(zs[i] + 0.5), i < index ? 0xFF6E6E6E : color);
    }

    private void drawDraft(GuiGraphics g) {
        if (points.isEmpty()) return;
        // The draft starts at the vehicle; without one, the first leg runs from the first point to
        // itself and draws as a single small square.
        double px = vehicle != null ? vehicle.getX() : points.get(0)[0] + 0.5;
        double pz = vehicle != null ? vehicle.getZ() : points.get(0)[1] + 0.5;
        for (int[] p : points) {
            line(g, screenX(px), screenY(pz), screenX(p[0] + 0.5), screenY(p[1] + 0.5), 0xFFFFFFFF);
            px = p[0] + 0.5;
            pz = p[1] + 0.5;
        }
        for (int[] p : points) dot(g, screenX(p[0] + 0.5), screenY(p[1] + 0.5), 0xFFFFFFFF);
    }

    private void drawVehicle(GuiGraphics g) {
        if (vehicle == null) return;
        int x = screenX(vehicle.getX());
        int y = screenY(vehicle.getZ());
        Vec3 fwd = DrillVehicleEntity.forward(vehicle.getYRot());
        // An 8-pixel heading tick is drawn before the box so the box covers its base.
        line(g, x, y, x + (int) Math.round(fwd.x * 8), y + (int) Math.round(fwd.z * 8), YELLOW);
        // A 7 by 7 black border under a 5 by 5 yellow square, centred on the vehicle's pixel.
        g.fill(x - 3, y - 3, x + 4, y + 4, 0xFF000000);
        g.fill(x - 2, y - 2, x + 3, y + 3, YELLOW);
    }

    private static void dot(GuiGraphics g, int cx, int cy, int color) {
        g.fill(cx - 3, cy - 3, cx + 3, cy + 3, 0xFF000000);
        g.fill(cx - 2, cy - 2, cx + 2, cy + 2, color);
    }

    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Steps along the longer axis, plotting a 2 by 2 square per step with integer
        // interpolation, e.g. (0,0) to (4,2) plots y = 0, 0, 1, 1, 2.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        // A zero-length line plots one square and avoids dividing by zero steps.
        if (steps == 0) {
            g.fill(x0 - 1, y0 - 1, x0 + 1, y0 + 1, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            int px = x0 + (x1 - x0) * i / steps;
            int py = y0 + (y1 - y0) * i / steps;
            g.fill(px - 1, py - 1, px + 1, py + 1, color);
        }
    }
}

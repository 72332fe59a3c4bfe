/*
 * Tests the mod's client side against a real server machine. Each test starts with a server level
 * and a client level, both floored with stone, a fuelled machine with its driver, and a client
 * copy of that machine ridden by the local player. tick advances both sides in step and copies the
 * server's changed synced data onto the client copy, so assertions can compare what the client
 * shows with the server's state. Helpers render GUI layers, screens and entity models into
 * recorded draw ops or vertices, and call mixin handlers by reflection. leave resets the shared
 * Minecraft fields and the client config after every test.
 */
package com.garvafen.drillvehicle;

import static org.junit.jupiter.api.Assertions.*;

import com.garvafen.drillvehicle.client.ModKeybinds;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.lighting.VehicleLight;
import com.garvafen.drillvehicle.lighting.VehicleLights;
import com.garvafen.drillvehicle.mixin.CameraSeatMixin;
import com.garvafen.drillvehicle.mixin.RemoteHandsMixin;
import com.garvafen.drillvehicle.network.PlanMessage;
import com.garvafen.drillvehicle.render.DrillRenderTypes;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.BufferBuilder.Vertex;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.Op;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** The client-side jobs, on the client stand-in beside a server drill (J24, J27 to J36). */
class ClientJobsTest {

    /**
     * Packed light passed to the renderers; unlit vertices must carry it back unchanged, while lit
     * lamps show 0xF000F0 instead.
     */
    private static final int LIGHT = 0x500050;
    private static final InteractionHand HAND = InteractionHand.MAIN_HAND;
    /**
     * One shared instance; seat sets its level and player and leave clears them, so tests cannot
     * leak state into each other through it.
     */
    private final Minecraft mc = Minecraft.getInstance();
    private ServerLevel level;
    private ServerPlayer driver;
    private DrillVehicleEntity server;
    private DrillVehicleEntity drill;
    private ClientLevel client;
    private LocalPlayer player;

    /** A half-fuelled drill at (0.5, 64, 0.5) with its driver; its client copy with the local player seated. */
    @BeforeEach
    void seat() {
        level = TestHost.level();
        client = new ClientLevel(Level.OVERWORLD);
        TestHost.fill(level, -8, 63, -8, 8, 63, 8, Blocks.STONE.defaultBlockState());
        // Both levels get the same 17 × 17 stone floor at y 63, from -8 to 8, so the machines
        // stand at y 64 on either side.
        BlockPos.betweenClosed(-8, 63, -8, 8, 63, 8).forEach(p -> client.setBlock(p, Blocks.STONE.defaultBlockState(), 3));
        driver = TestHost.player(level, 0.5, 64, 0.5);
        player = new LocalPlayer(client, driver.getGameProfile());
        client.addFreshEntity(player);
        board(ModEntities.DRILL_VEHICLE.get());
        // Set after boarding so the client's tick and render code see this level and this player.
        mc.level = client;
        mc.player = player;
        PacketDistributor.sender = driver;
    }

    /** Seats the driver on a new machine and the local player on its client copy, made as its packets would. */
    private void board(EntityType<DrillVehicleEntity> type) {
        // The tests read 40,000 fuel as 50% and 20,000 as 25%.
        server = TestHost.spawn(level, type, 0.5, 64, 0.5);
        server.setFuel(40_000);
        driver.startRiding(server);
        drill = type.create(client);
        // The client copy shares the server entity's id and UUID, so lookups by either one find
        // it.
        drill.setId(server.getId());
        drill.setUUID(server.getUUID());
        drill.moveTo(0.5, 64, 0.5, 0, 0);
        client.addFreshEntity(drill);
        // Copies all synced data the way a spawn would; packDirty leaves later changes for tick to
        // copy.
        drill.getEntityData().assignValues(server.getEntityData().packDirty());
        player.startRiding(drill);
    }

    @AfterEach
    void leave() {
        // Clears the screen, the level, the player, the hidden GUI and the config so the next test
        // starts fresh.
        mc.setScreen(null);
        mc.level = null;
        mc.player = null;
        mc.options.hideGui = false;
        PacketDistributor.sender = null;
        DrillVehicleConfig.CLIENT_SPEC.resetToDefaults();
    }

    /** One game tick: the client (its packets handled at once), ending with ClientTickEvent.Post, then the server and its data packet. */
    private void tick() {
        // Client first, then server, then data sync: a key handled on the client reaches the
        // server within the same call, and the result is on the client copy before tick returns.
        mc.tick();
        client.tickEntities();
        client.tick(() -> true);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        level.tick();
        // packDirty gives null when nothing changed, hence the check.
        var changed = server.getEntityData().packDirty();
        if (changed != null) drill.getEntityData().assignValues(changed);
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    private String press(KeyMapping key) {
        // Registers one click on the key; the following tick lets the client act on it and send
        // it.
        KeyMapping.click(key.getKey());
        tick();
        // The server's newest message to the driver, which is the reply to the toggle.
        return TestHost.lastMessage(driver);
    }

    private void install(Item upgrade) {
        TestHost.install(server, driver, upgrade);
        tick();
    }

    private List<Op> draw(Consumer<GuiGraphics> what) {
        GuiGraphics graphics = new GuiGraphics(mc);
        what.accept(graphics);
        // ops records every draw call, so tests compare recorded fills and text rather than
        // pixels.
        return graphics.ops;
    }

    /** The drawn text, wrapped lines joined again, spaces dropped. */
    private static String text(List<Op> ops) {
        // Ops without text are dropped; for example, "hud.drillvehicle.fuel [25]" becomes
        // "hud.drillvehicle.fuel[25]".
        return String.join("", ops.stream().map(Op::text).filter(t -> t != null).toList()).replace(" ", "");
    }

    /** J31: each key pressed while driving reaches its own toggle on the server's drill. */
    @Test
    void keysReachTheirTogglesOnTheServer() {
        assertEquals("message.drillvehicle.drill_on", press(ModKeybinds.DRILL));
        assertEquals("message.drillvehicle.headlights_on", press(ModKeybinds.HEADLIGHTS));
        assertEquals("message.drillvehicle.slope_down", press(ModKeybinds.SLOPE));
        assertEquals("message.drillvehicle.mode_shaft", press(ModKeybinds.TRANSFORM));
        assertEquals("message.drillvehicle.trailer_shaft", press(ModKeybinds.HITCH));
        // One press each: one SLOPE press gives slope 1.
        assertTrue(server.isHeadlightsOn() && server.isShaftMode() && server.getSlope() == 1);
    }

    /** J31 rule: a press made while not driving is dropped, not kept until the player takes the seat. */
    @Test
    void pressesWhileNotDrivingAreDropped() {
        // Off the seat before the click, so the press happens on foot; the remount and the tick
        // after it must not replay it.
        player.stopRiding();
        KeyMapping.click(ModKeybinds.DRILL.getKey());
        tick();
        player.startRiding(drill);
        tick();
        assertFalse(server.isDrillOn());
        // No message at all shows that nothing reached the server, not just that the drill stayed
        // off.
        assertTrue(driver.messages.isEmpty());
    }

    private List<Op> hud() {
        // Renders only the layer with path drill_fuel and fails if none is registered.
        return draw(g -> TestHost.GUI_LAYERS.getLayers().stream().filter(l -> l.id().getPath().equals("drill_fuel"))
                .findFirst().orElseThrow().layer().render(g, DeltaTracker.ONE));
    }

    /** J30: riding, the HUD shows the fuel % and a bar right of the hotbar, red when low, and the slope. */
    @Test
    void hudShowsFuelBarAndSlope() {
        server.setFuel(20_000);
        press(ModKeybinds.SLOPE);
        // At 20,000 fuel the bar fills 15 of 60 pixels: x 311 to 326 is 25% of 311 to 371, in
        // orange.
        assertTrue(hud().contains(new Op("fill", null, 311, 228, 326, 233, 0xFFE3A21A)));
        assertTrue(text(hud()).contains("hud.drillvehicle.fuel[25]hud.drillvehicle.slope_down"));
        server.setFuel(8_000);
        tick();
        // 8,000 is 10%, so 6 pixels, drawn red.
        assertTrue(hud().contains(new Op("fill", null, 311, 228, 317, 233, 0xFFFF3B30)));
        player.getAbilities().instabuild = true;
        // With instabuild the bar is full and orange whatever the fuel.
        assertTrue(hud().contains(new Op("fill", null, 311, 228, 371, 233, 0xFFE3A21A)));
        mc.options.hideGui = true;
        // Both a hidden GUI and getting off the seat make the layer draw nothing.
        assertTrue(hud().isEmpty());
        mc.options.hideGui = false;
        player.stopRiding();
        assertTrue(hud().isEmpty());
    }

    /** J29: the menu the server opens shows on the client with the fuel gauge, storage pages and slot hints. */
    @Test
    void vehicleScreenShowsGaugePagesAndHints() {
        install(ModItems.STORAGE_UPGRADE_IRON.get());
        // Builds the client screen for the menu the server has just opened, from its container id
        // and menu data.
        MenuScreens.create(ModMenus.DRILL_VEHICLE.get(), mc, driver.containerMenu.containerId,
                server.getDisplayName(), driver.menuData);
        List<Op> ops = draw(g -> mc.screen.render(g, 125 + 26 + 8, 11 + 22 + 8, 0));
        assertTrue(ops.contains(new Op("fill", null, 175, 31, 213, 51, 0xFFE3A21A)));
        assertTrue(ops.stream().map(Op::text).toList().containsAll(
                List.of("container.drillvehicle.percent[50]", "1/2", "container.drillvehicle.fuel_slot")));
        // The click lands at offset (170, 58) from (125, 11); the next render shows the second
        // storage page.
        mc.screen.mouseClicked(125 + 164 + 6, 11 + 53 + 5, 0);
        assertTrue(text(draw(g -> mc.screen.render(g, 0, 0, 0))).contains("2/2"));
    }

    /** Unseats both players and puts a remote linked to the drill in their hands. */
    private void holdLinkedRemote() {
        driver.stopRiding();
        player.stopRiding();
        driver.setItemInHand(HAND, new ItemStack(ModItems.DRILL_REMOTE.get()));
        // Using the remote on the server drill links it, and the client's copy of the stack
        // carries that link.
        server.interact(driver, HAND);
        player.setItemInHand(HAND, driver.getMainHandItem().copy());
    }

    private String screenText() {
        mc.screen.tick();
        return text(draw(g -> mc.screen.render(g, 0, 0, 0)));
    }

    /** Clicks at a spot of the remote screen; the map spans x 62..254, y 24..216, Start sits at (264..364, 120..140). */
    private void click(int x, int y) {
        mc.screen.mouseClicked(x, y, 0);
        mc.screen.mouseReleased(x, y, 0);
    }

    /** J24: the linked remote opens the map (an unlinked one says so); a click sets a waypoint, Start sends the route. */
    @Test
    void remoteMapSendsClickedRoute() {
        // An unlinked remote opens no screen and tells the player why.
        player.setItemInHand(HAND, new ItemStack(ModItems.DRILL_REMOTE.get()));
        player.getMainHandItem().getItem().use(client, player, HAND);
        assertNull(mc.screen);
        assertEquals("message.drillvehicle.remote_no_link", TestHost.lastMessage(player));
        holdLinkedRemote();
        player.getMainHandItem().getItem().use(client, player, HAND);
        // The waypoint click is 116 pixels right of and 96 below the map's corner; the server plan
        // records it as x 10.
        click(62 + 2 * 58, 24 + 2 * 48);
        click(314, 130);
        assertTrue(server.isAutopilot());
        assertArrayEquals(new int[] {10}, server.getPlanTag().getIntArray("X"));
        // 54 is ten below the drill's y of 64; after one tick the status reads sinking[10].
        assertEquals(54, server.getPlanTag().getInt("TargetY"));
        tick();
        assertTrue(screenText().contains("status.drillvehicle.sinking[10]"));
        assertTrue(screenText().contains("screen.drillvehicle.remote.sent"));
    }

    /** J24 rule: with the drill out of the client's sight, the map says so and Start sends nothing. */
    @Test
    void remoteSendsNothingOutOfRange() {
        holdLinkedRemote();
        // Only the client copy is removed and the server drill stays, so the screen has to notice
        // the drill is missing on the client.
        drill.discard();
        player.getMainHandItem().getItem().use(client, player, HAND);
        click(100, 100);
        click(314, 130);
        assertFalse(server.isAutopilot());
        // Splitting into 3 parts means the out-of-range key is drawn twice.
        assertEquals(3, screenText().split("screen.drillvehicle.remote.out_of_range").length);
    }

    /** The dust since the last call: 'o' for a leg ahead, 'g' for one done. */
    private String dust() {
        StringBuilder out = new StringBuilder();
        // Red of exactly 1 counts as orange; anything else counts as grey.
        for (ParticleOptions p : client.particles) if (p instanceof DustParticleOptions d) out.append(d.getColor().x == 1f ? 'o' : 'g');
        client.particles.clear();
        return out.toString();
    }

    /** J27: holding the linked remote shows the route in dust every 8 ticks, grey behind, orange ahead, 200 at most. */
    @Test
    void heldRemoteShowsRouteEveryEightTicks() {
        holdLinkedRemote();
        // A route long enough to reach the 200-particle cap.
        PacketDistributor.sendToServer(new PlanMessage(server.getId(), 0, new int[] {3, 3}, new int[] {0, 250}));
        // Seven ticks show no dust; the eighth draws the route, capped at 200.
        ticks(7);
        assertEquals("", dust());
        tick();
        assertEquals("o".repeat(200), dust());
        while (server.getPlanTag().getInt("Index") == 0) tick();
        // Runs after the wait for the drill to finish its first leg, and throws away the dust from
        // those ticks so the next count covers a single 8-tick burst.
        dust();
        ticks(8);
        // The cap of 200 still holds, now split into 4 grey and 196 orange.
        assertEquals("gggg" + "o".repeat(196), dust());
    }

    /** Calls a mixin handler as the woven target method would. */
    private static Object call(Object mixin, String name, Object... args) throws Exception {
        // Handlers are declared on the mixin class itself, so the test's anonymous subclass is
        // skipped by reading its superclass. The first method with a matching name wins, so
        // overloads are not told apart.
        for (Method m : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(mixin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** J28: the remote in hand takes the map paths, and renderMap draws the remote item, small, instead. */
    @Test
    void remoteInHandDrawnInPlaceOfMap() throws Exception {
        RemoteHandsMixin mixin = new RemoteHandsMixin() {};
        ItemStack remote = new ItemStack(ModItems.DRILL_REMOTE.get());
        // These Operations do what the wrapped calls do: an instanceof MapItem test and
        // ItemStack.is.
        Operation<Boolean> isMap = args -> args[0] instanceof MapItem;
        Operation<Boolean> is = args -> ((ItemStack) args[0]).is((Item) args[1]);
        // The remote answers as a map item and as a filled map; other items keep the wrapped
        // answer.
        assertEquals(true, call(mixin, "drillvehicle$remoteIsMapItem", remote.getItem(), isMap));
        assertEquals(false, call(mixin, "drillvehicle$remoteIsMapItem", Items.STICK, isMap));
        assertEquals(true, call(mixin, "drillvehicle$remoteIsFilledMap", remote, Items.FILLED_MAP, is));
        assertEquals(false, call(mixin, "drillvehicle$remoteIsFilledMap", remote, Items.STICK, is));
        for (ItemStack held : List.of(remote, new ItemStack(Items.FILLED_MAP))) {
            BufferSource buffers = new BufferSource();
            CallbackInfo ci = new CallbackInfo("renderMap", true);
            call(mixin, "drillvehicle$drawRemote", new PoseStack(), buffers, LIGHT, held, ci);
            // Only the remote cancels renderMap and draws into the cutout block sheet; a real map
            // goes on to the vanilla drawing.
            assertEquals(held == remote, ci.isCancelled());
            var drawn = buffers.builders().get(Sheets.cutoutBlockSheet());
            assertEquals(held == remote, drawn != null);
            // Every coordinate within ±0.2151 shows the remote is drawn small, and each vertex
            // carries the light that was passed in.
            assertTrue(drawn == null || drawn.vertices().stream().allMatch(v -> Math.abs(v.x()) < 0.2151 && v.light() == LIGHT));
        }
    }

    /** J33: N while riding steps the light quality HIGH, MEDIUM, LOW and round, each setting its switches, reapplied every 20 ticks. */
    @Test
    void qualityKeyCyclesPresets() {
        // From the default HIGH, each press steps to the next preset and announces it, ending back
        // on HIGH.
        for (String quality : List.of("medium", "low", "high")) {
            KeyMapping.click(ModKeybinds.LIGHT_QUALITY.getKey());
            tick();
            assertEquals("message.drillvehicle.light_quality." + quality, TestHost.lastMessage(player));
            LightQuality chosen = DrillVehicleConfig.LIGHT_QUALITY.get();
            assertEquals(quality, chosen.name().toLowerCase());
            // The chosen preset must match its four switches, which shows each press also set
            // them.
            assertEquals(chosen, LightQuality.matching(DrillVehicleConfig.SHADOWS.get(), DrillVehicleConfig.ENTITY_SHADOWS.get(),
                    DrillVehicleConfig.BEAMS.get(), DrillVehicleConfig.BEAM_QUALITY.get()));
        }
        // Turns one switch off, then presses on foot: the press is ignored, and within 20 ticks
        // the preset's switches are put back.
        DrillVehicleConfig.SHADOWS.set(false);
        player.stopRiding();
        KeyMapping.click(ModKeybinds.LIGHT_QUALITY.getKey());
        ticks(20);
        assertEquals(LightQuality.HIGH, DrillVehicleConfig.LIGHT_QUALITY.get());
        assertTrue(DrillVehicleConfig.SHADOWS.get());
    }

    private List<VehicleLight> lights() {
        List<VehicleLight> out = new ArrayList<>();
        // Gathered from a viewpoint at (0.5, 70, 0.5), six blocks above the drill.
        VehicleLights.gather(mc, new Vec3(0.5, 70, 0.5), 0, out);
        return out;
    }

    /** J33: headlights give two lamps and a work light, lower and steeper in shaft mode; reversing adds two red lamps; capped. */
    @Test
    void vehicleLightsFollowTheDrill() {
        assertTrue(lights().isEmpty());
        press(ModKeybinds.HEADLIGHTS);
        assertEquals(3, lights().size());
        // The two range-26 lamps sit 1.53 above the drill's y of 64.
        assertEquals(List.of(64 + 1.53, 64 + 1.53), lights().stream().filter(l -> l.range() == 26f).map(l -> l.origin().y).toList());
        press(ModKeybinds.TRANSFORM);
        VehicleLight lamp = lights().stream().filter(l -> l.range() == 26f).findFirst().orElseThrow();
        // In shaft mode they move to y 65.9 and point 48 degrees below level.
        assertEquals(65.9, lamp.origin().y, 1e-9);
        assertEquals(Math.sin(Math.toRadians(-48)), lamp.direction().y, 1e-6);
        // 40 ticks each way let the change finish before reversing.
        ticks(40);
        press(ModKeybinds.TRANSFORM);
        ticks(40);
        // zza -1 is backward input; five ticks of it add two lamps with green 0.12, bringing the
        // total to five.
        player.zza = -1;
        ticks(5);
        assertEquals(2, lights().stream().filter(l -> l.green() == 0.12f).count());
        assertEquals(5, lights().size());
        // The cap applies with no tick in between, so gather reads MAX_LIGHTS on every call.
        DrillVehicleConfig.MAX_LIGHTS.set(2);
        assertEquals(2, lights().size());
    }

    /** The first-person eye offset CameraSeatMixin adds to a camera set up on the local player. */
    private Vec3 seatOffset(boolean detached) throws Exception {
        Camera camera = new Camera();
        // The camera's own position first; the mixin's shift is measured against it.
        camera.setup(client, player, detached, false, 0);
        Vec3[] at = {camera.getPosition()};
        CameraSeatMixin mixin = new CameraSeatMixin() {
            // These overrides send the mixin's position reads and writes to at, so its shift can
            // be read back.
            @Override protected void setPosition(double x, double y, double z) { at[0] = new Vec3(x, y, z); }
            @Override public Vec3 getPosition() { return at[0]; }
        };
        call(mixin, "drillvehicle$seatCamera", client, player, detached, false, 0f, new CallbackInfo("setup", false));
        return at[0].subtract(camera.getPosition());
    }

    /** J34: riding, the far camera sits at the configured distance, the eye moves forward and up, the hands hide. */
    @Test
    void cameraWhileRiding() throws Exception {
        drill.setYRot(90);
        drill.yRotO = 90;
        Camera camera = new Camera();
        camera.setup(client, player, true, false, 0);
        // While riding, the detached camera distance goes from 4 to 9; off the seat it stays at 4.
        assertEquals(9f, NeoForge.EVENT_BUS.post(new CalculateDetachedCameraDistanceEvent(camera, 4f)).getDistance());
        assertTrue(NeoForge.EVENT_BUS.post(new RenderHandEvent(HAND)).isCanceled());
        // With the drill at yaw 90, first person shifts the eye by (-0.15, 0.25, 0); third person
        // and on foot add nothing.
        assertEquals(0, seatOffset(false).distanceToSqr(new Vec3(-0.15, 0.25, 0)), 1e-12);
        assertEquals(Vec3.ZERO, seatOffset(true));
        player.stopRiding();
        assertEquals(Vec3.ZERO, seatOffset(false));
        assertEquals(4f, NeoForge.EVENT_BUS.post(new CalculateDetachedCameraDistanceEvent(camera, 4f)).getDistance());
        assertFalse(NeoForge.EVENT_BUS.post(new RenderHandEvent(HAND)).isCanceled());
    }

    /** J35: near the player a running engine and a turning drill each loop a sound; the engine rises with speed. */
    @Test
    void engineAndDrillLoops() {
        List<SoundInstance> played = mc.getSoundManager().played();
        int before = played.size();
        ticks(3);
        // The first new sound after three ticks is the engine loop, at volume 0.30 and pitch 0.50
        // at idle.
        SoundInstance engine = played.get(before);
        assertEquals(ResourceLocation.withDefaultNamespace("entity.minecart.riding"), engine.getLocation());
        assertEquals(List.of(0.30f, 0.50f), List.of(engine.getVolume(), engine.getPitch()));
        press(ModKeybinds.DRILL);
        ticks(2);
        SoundInstance drilling = played.get(played.size() - 1);
        // The drill loop plays at volume 0.32 and pitch 1.7.
        assertEquals(List.of(0.32f, 1.7f), List.of(drilling.getVolume(), drilling.getPitch()));
        player.zza = 1;
        ticks(10);
        // Ten ticks of forward input lift the engine pitch above 0.55.
        assertTrue(engine.getPitch() > 0.55f);
        press(ModKeybinds.DRILL);
        tick();
        assertFalse(mc.getSoundManager().isActive(drilling));
        player.stopRiding();
        // 41 blocks away both loops stop; only two sounds were ever started, so neither loop was
        // restarted on later ticks.
        player.moveTo(drill.getX() + 41, 64, drill.getZ());
        tick();
        assertTrue(mc.getSoundManager().playing().isEmpty());
        assertEquals(before + 2, played.size());
    }

    /** Renders the client machine: by render type, one vertex of each bone drawn (a cube at height i marks bone i). */
    private Map<RenderType, Map<String, Vertex>> render() {
        @SuppressWarnings("unchecked")
        var renderer = (GeoEntityRenderer<DrillVehicleEntity>) mc.getEntityRenderDispatcher().getRenderer(drill);
        // A breadth-first list of every bone: children are appended while looping, so each bone
        // keeps its index i.
        List<GeoBone> bones = new ArrayList<>(GeckoLibCache.getBakedModel(renderer.getGeoModel().getModelResource(drill)).topLevelBones());
        for (int i = 0; i < bones.size(); i++) {
            bones.addAll(bones.get(i).getChildBones());
            // An empty bone gets a cube at height i × 16 model units, i blocks up, so a vertex's
            // floored y gives back the bone's index.
            if (bones.get(i).getCubes().isEmpty()) bones.get(i).getCubes().add(new GeoCube(new Vec3(0, i * 16, 0), new Vec3(1, 1, 1)));
        }
        BufferSource buffers = new BufferSource();
        mc.getEntityRenderDispatcher().render(drill, 0, 0, 0, 0, 0, new PoseStack(), buffers, LIGHT);
        Map<RenderType, Map<String, Vertex>> drawn = new HashMap<>();
        // Only the first vertex of each bone per render type is kept; the 1e-4 stops a y just
        // under a whole number from flooring to the bone below.
        buffers.builders().forEach((type, builder) -> builder.vertices().forEach(v -> drawn.computeIfAbsent(type,
                t -> new HashMap<>()).putIfAbsent(bones.get((int) Math.floor(v.y() + 1e-4)).getName(), v)));
        return drawn;
    }

    /** J36: the drill's renderer puts the glass bone in the glass pass, shows crates by storage tier, tints the drill by tier. */
    @Test
    void drillRendersGlassCratesAndTint() {
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("drillvehicle", "textures/entity/drill_vehicle.png");
        RenderType glass = DrillRenderTypes.glass(texture);
        RenderType body = RenderType.entityCutoutNoCull(texture);
        var drawn = render();
        // The glass pass draws only the glass bone and the body pass never does; with no storage
        // upgrade no crate is drawn.
        assertEquals(List.of("glass"), List.copyOf(drawn.get(glass).keySet()));
        assertFalse(drawn.get(body).containsKey("glass") || drawn.get(body).containsKey("crate_1"));
        assertEquals(0xFFFFFFFF, drawn.get(body).get("drill").color());
        install(ModItems.STORAGE_UPGRADE_GOLD.get());
        install(ModItems.DRILL_UPGRADE_DIAMOND.get());
        drawn = render();
        assertTrue(drawn.get(body).containsKey("crate_2") && !drawn.get(body).containsKey("crate_3"));
        // The diamond drill upgrade tints drill and drill_head 0xFF73FAF2; before it they were
        // white.
        assertEquals(0xFF73FAF2, drawn.get(body).get("drill").color());
        assertEquals(0xFF73FAF2, drawn.get(body).get("drill_head").color());
    }

    private Vertex lamp() {
        return render().values().stream().filter(b -> b.containsKey("headlights")).findFirst().orElseThrow().get("headlights");
    }

    /** J32: on every machine, H lights the lamp bones white at full brightness; off they are dimmed and world-lit. */
    @Test
    void headlightsLightLampBonesOfEveryKind() {
        for (var kind : List.of(ModEntities.DRILL_VEHICLE, ModEntities.BULLDOZER, ModEntities.EXCAVATOR,
                ModEntities.PAVER, ModEntities.TRACTOR, ModEntities.FELLER_BUNCHER)) {
            // Both copies of the previous machine are removed before the next kind is boarded.
            server.discard();
            drill.discard();
            board(kind.get());
            Vertex off = lamp();
            assertEquals("message.drillvehicle.headlights_on", press(ModKeybinds.HEADLIGHTS));
            Vertex on = lamp();
            // Off means grey 0xFF737373 under the world light passed in; on means white at full
            // brightness 0xF000F0. The machine id labels any failure.
            assertEquals(List.of(0xFF737373, LIGHT, 0xFFFFFFFF, 0xF000F0), List.of(off.color(), off.light(), on.color(), on.light()),
                    kind.getId().toString());
        }
    }
}

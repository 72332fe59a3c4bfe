/*
 * Boots the mod once, the way the loader would, and gives tests a fresh level, players, entities,
 * block fills and tick loops. boot constructs the mod on MOD_BUS and registers every annotated
 * subscriber class on the mod bus or the game bus, as its annotation says. It then posts the
 * registry events, payload registration, common setup and the client registration events in a
 * fixed order. level() calls boot first, so every test sees a booted mod while each call still
 * gets a new server. lastMessage also checks each message key against the English lang file, which
 * is read once when the class loads.
 */
package com.garvafen.drillvehicle;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.item.UpgradeItem;
import com.garvafen.drillvehicle.menu.DrillVehicleMenu;
import com.garvafen.drillvehicle.network.ToggleMessage;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Plays NeoForge's loader and the game for the example and the tests: it boots the mod once, the
 * way the loader would, and makes servers, levels and players.
 */
public final class TestHost {

    /**
     * The marker type means only IModBusEvent events can be posted here, as on the loader's mod
     * bus; game events go to NeoForge.EVENT_BUS instead.
     */
    public static final IEventBus MOD_BUS = BusBuilder.builder().markerType(IModBusEvent.class).build();
    public static final ModContainer CONTAINER = new ModContainer("drillvehicle", MOD_BUS);
    /**
     * These client registration events are kept in shared static fields rather than posted as
     * fresh objects, so tests can look at what the mod registered into them after boot.
     */
    public static final EntityRenderersEvent.RegisterRenderers RENDERERS = new EntityRenderersEvent.RegisterRenderers();
    public static final RegisterKeyMappingsEvent KEYS = new RegisterKeyMappingsEvent();
    public static final RegisterMenuScreensEvent SCREENS = new RegisterMenuScreensEvent();
    public static final RegisterGuiLayersEvent GUI_LAYERS = new RegisterGuiLayersEvent();
    /**
     * Read and written only inside the synchronized boot. It is set before any work, so a nested
     * call on the same thread returns at once, and a boot that throws halfway is never retried.
     */
    private static boolean booted;

    private TestHost() {}

    /** Constructs the mod, registers its subscriber classes, then posts the loading events in order. */
    public static synchronized void boot() {
        if (booted) return;
        booted = true;
        // The mod is constructed before anything is posted, so every listener its constructor adds
        // to MOD_BUS is in place for the events below.
        new DrillVehicleMod(MOD_BUS, CONTAINER);
        for (Class<?> subscriber : subscribers()) {
            EventBusSubscriber at = subscriber.getAnnotation(EventBusSubscriber.class);
            (at.bus() == EventBusSubscriber.Bus.MOD ? MOD_BUS : NeoForge.EVENT_BUS).register(subscriber);
        }
        // One RegisterEvent per registry in this fixed order, blocks first, so a handler for a
        // later registry can find entries registered in an earlier one.
        for (var key : List.of(Registries.BLOCK, Registries.ITEM, Registries.ENTITY_TYPE, Registries.MENU)) {
            MOD_BUS.post(new RegisterEvent(key));
        }
        MOD_BUS.post(new RegisterPayloadHandlersEvent());
        MOD_BUS.post(new FMLCommonSetupEvent());
        MOD_BUS.post(RENDERERS);
        MOD_BUS.post(KEYS);
        MOD_BUS.post(SCREENS);
        MOD_BUS.post(GUI_LAYERS);
        MOD_BUS.post(new FMLClientSetupEvent());
    }

    /** Every class of the mod that carries @EventBusSubscriber(modid = "drillvehicle"). */
    static List<Class<?>> subscribers() {
        try {
            // Finds the classpath root that holds DrillVehicleMod; Files.walk then lists every
            // file under it.
            Path root = Path.of(DrillVehicleMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (Stream<Path> files = Files.walk(root)) {
                // Example: the relative path "com/garvafen/drillvehicle/DrillVehicleMod.class"
                // loses its six-character ".class" suffix and becomes the class name
                // "com.garvafen.drillvehicle.DrillVehicleMod".
                return files.map(root::relativize).map(Path::toString)
                        .filter(name -> name.endsWith(".class"))
                        .<Class<?>>map(name -> load(name.substring(0, name.length() - 6).replace('/', '.')))
                        .filter(c -> c.isAnnotationPresent(EventBusSubscriber.class)
                                && c.getAnnotation(EventBusSubscriber.class).modid().equals("drillvehicle"))
                        .toList();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> load(String name) {
        try {
            // initialize is false, so scanning runs no static initializers; a class is only
            // initialized once it is registered or used.
            return Class.forName(name, false, TestHost.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A booted server with its overworld. */
    public static ServerLevel level() {
        boot();
        // Each call builds a new server, so tests share the one-time mod boot but never world
        // state.
        return new MinecraftServer().overworld();
    }

    /** A player logged in to the level's server, standing at the given spot. */
    public static ServerPlayer player(ServerLevel level, double x, double y, double z) {
        // A random UUID per call keeps several players in one test, such as a second rider, apart.
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "Tester"));
        player.moveTo(x, y, z, 0f, 0f);
        // The player is moved before it is placed, so it joins the server already at the given
        // spot.
        level.getServer().getPlayerList().placeNewPlayer(player);
        return player;
    }

    /**
     * The translation key of the last message shown to the player; it must have a line in the
     * English lang file, or the player would see the raw key.
     */
    public static String lastMessage(Player player) {
        if (player.messages.isEmpty()) return null;
        // Only the newest message is read, and it must have translatable contents; any other kind
        // fails the cast with a ClassCastException.
        String key = ((TranslatableContents) player.messages.get(player.messages.size() - 1).text().getContents()).getKey();
        // This is a substring search of the raw JSON, not a parse. The key
        // "message.drillvehicle.trailer_on" passes only if the text contains
        // "message.drillvehicle.trailer_on": with the colon right after the closing quote.
        if (!LANG.contains("\"" + key + "\":")) throw new AssertionError("no lang line for " + key);
        return key;
    }

    /**
     * A static field initializer, so the lang text is read when the class initializes, before any
     * test calls lastMessage; if the resource cannot be read, class initialization fails.
     */
    private static final String LANG = readLang();

    private static String readLang() {
        try (var in = TestHost.class.getResourceAsStream("/assets/drillvehicle/lang/en_us.json")) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A fresh entity of the type, facing south, added to the level at the spot. */
    public static <T extends net.minecraft.world.entity.Entity> T spawn(ServerLevel level,
            net.minecraft.world.entity.EntityType<T> type, double x, double y, double z) {
        T entity = type.create(level);
        // Yaw 0 faces south (+Z) in Minecraft, which is why spawned entities face south.
        entity.moveTo(x, y, z, 0f, 0f);
        level.addFreshEntity(entity);
        return entity;
    }

    /** Sets every block of the box from one corner to the other, both included. */
    public static void fill(Level level, int x1, int y1, int z1, int x2, int y2, int z2, BlockState state) {
        // Both corners are included whatever their order; for example (-1, 63, 5) to (1, 63, 5)
        // sets three blocks.
        for (BlockPos pos : BlockPos.betweenClosed(x1, y1, z1, x2, y2, z2)) {
            // Flag 3 sends the change to clients and updates neighbours, as an ordinary block
            // placement does.
            level.setBlock(pos, state, 3);
        }
    }

    /** The block at the spot. */
    public static Block at(Level level, int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z)).getBlock();
    }

    /** Runs the given number of server ticks. */
    public static void tick(ServerLevel level, int ticks) {
        for (int t = 0; t < ticks; t++) level.tick();
    }

    /** Sends the toggle message of each key kind in turn, from PacketDistributor.sender. */
    public static void press(int... kinds) {
        // Each kind goes out as its own ToggleMessage in argument order, so press(DRILL, SLOPE)
        // handles DRILL first; PacketDistributor.sender must already name the sending player.
        for (int kind : kinds) PacketDistributor.sendToServer(new ToggleMessage(kind));
    }

    /** Puts the upgrade in its slot of the vehicle menu, opened by the player (who must be aboard). */
    public static void install(DrillVehicleEntity vehicle, Player player, Item upgrade) {
        vehicle.openCustomInventoryScreen(player);
        // The slot is UPGRADE_START plus the ordinal of the upgrade's type; an item that is not an
        // UpgradeItem fails the cast. The menu read here is the one openCustomInventoryScreen just
        // opened.
        int slot = DrillVehicleMenu.UPGRADE_START + ((UpgradeItem) upgrade).type().ordinal();
        player.containerMenu.getSlot(slot).set(new ItemStack(upgrade));
    }

    /** How many of the item the vehicle holds, over all its container slots. */
    public static int stored(DrillVehicleEntity vehicle, Item item) {
        int n = 0;
        for (int i = 0; i < vehicle.getContainerSize(); i++) {
            // Stacks in separate slots are added up; a stack of 64 dirt and one of 8 gives 72.
            if (vehicle.getItem(i).is(item)) n += vehicle.getItem(i).getCount();
        }
        return n;
    }
}

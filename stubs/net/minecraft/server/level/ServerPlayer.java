// Stand-in for Minecraft 1.21.1's ServerPlayer: a player on the server side; opens menus (NeoForge's openMenu with extra data).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private int containerCounter;
    /** Stand-in only: the extra data sent to the client with the last menu opened. */
    public RegistryFriendlyByteBuf menuData;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, buf -> {}); }

    /** Builds the menu from the provider, makes it the open one, and lets the caller write the extra data a client would get. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        // The previous menu is replaced without being closed, whereas Minecraft closes an open
        // container before it opens the next one.
        containerMenu = menu;
        menuData = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
        extraData.accept(menuData);
        return OptionalInt.of(containerCounter);
    }

    /**
     * The menu is set to null without its removed hook, whereas Minecraft calls removed, tells the
     * client and falls back to the inventory menu.
     */
    public void closeContainer() { containerMenu = null; }

    /** Closes the open menu once it is no longer valid (e.g. its vehicle is gone). */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
    }
}

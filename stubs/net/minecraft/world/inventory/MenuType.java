// Stand-in for Minecraft 1.21.1's MenuType: a registered kind of menu and its client-side factory.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x6 = Registry.register(BuiltInRegistries.MENU, "generic_9x6", new MenuType<>(ChestMenu::sixRows));

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }

    public T create(int id, Inventory inventory) { return constructor.create(id, inventory); }

    /** NeoForge's extension: the client builds the menu from the extra data the server wrote. */
    public T create(int id, Inventory inventory, RegistryFriendlyByteBuf extra) {
        return constructor instanceof IContainerFactory<T> f ? f.create(id, inventory, extra) : create(id, inventory);
    }

    @Override
    public String toString() {
        Object id = BuiltInRegistries.MENU.getKey(this);
        return id != null ? id.toString() : super.toString();
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int id, Inventory inventory);
    }
}

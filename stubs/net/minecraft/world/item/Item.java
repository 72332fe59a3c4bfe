// Stand-in for Minecraft 1.21.1's Item (with NeoForge's item extension hooks): an item kind and its use hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final int maxStackSize, maxDamage;
    private final Item craftingRemainingItem;
    private final boolean fireResistant;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.fireResistant = properties.fireResistant;
    }

    @Override
    public Item asItem() { return this; }

    public int getDefaultMaxStackSize() { return maxStackSize; }
    public int getMaxDamage() { return maxDamage; }
    public boolean isFireResistant() { return fireResistant; }
    public boolean hasCraftingRemainingItem() { return craftingRemainingItem != null; }
    public Item getCraftingRemainingItem() { return craftingRemainingItem; }

    /** NeoForge's hook; here the vanilla furnace fuel table kept by Items. */
    public int getBurnTime(ItemStack stack, RecipeType<?> type) { return Items.FUEL_TIMES.getOrDefault(this, 0); }

    /**
     * Always passes here; the game's Item.use starts eating when the stack carries a food
     * component.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    /**
     * Always false here; the game's item glints when the stack is enchanted.
     */
    public boolean isFoil(ItemStack stack) { return false; }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return BuiltInRegistries.ITEM.get(id) != this ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return BuiltInRegistries.ITEM.get(id) == this ? id.toString() : super.toString();
    }

    public static class Properties {
        int maxStackSize = 64, maxDamage;
        Item craftingRemainingItem;
        boolean fireResistant;

        public Properties stacksTo(int n) { maxStackSize = n; return this; }
        public Properties durability(int damage) { maxDamage = damage; maxStackSize = 1; return this; }
        public Properties craftRemainder(Item item) { craftingRemainingItem = item; return this; }
        public Properties fireResistant() { fireResistant = true; return this; }
    }

    /** What a tooltip may consult. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        HolderLookup.Provider registries();

        /**
         * Gives only registries here; the game's context also reports the tick rate and map data.
         */
        static TooltipContext of(Level level) { return level == null ? EMPTY : level::registryAccess; }
    }
}

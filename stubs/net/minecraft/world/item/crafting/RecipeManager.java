// Stand-in for Minecraft 1.21.1's RecipeManager: holds the vanilla smelting recipes and finds the one for an input.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    /**
     * Only these fixed smelting recipes exist here, whereas the game fills its recipe manager from
     * data pack recipes on reload.
     */
    public RecipeManager() {
        smelt(Items.STONE, 0.1F, Items.COBBLESTONE);
        smelt(Items.DEEPSLATE, 0.1F, Items.COBBLED_DEEPSLATE);
        smelt(Items.GLASS, 0.1F, Items.SAND, Items.RED_SAND);
        smelt(Items.BRICK, 0.3F, Items.CLAY_BALL);
        smelt(Items.IRON_INGOT, 0.7F, Items.RAW_IRON, Items.IRON_ORE, Items.DEEPSLATE_IRON_ORE);
        smelt(Items.GOLD_INGOT, 1.0F, Items.RAW_GOLD, Items.GOLD_ORE);
        smelt(Items.COPPER_INGOT, 0.7F, Items.RAW_COPPER, Items.COPPER_ORE);
        smelt(Items.COAL, 0.1F, Items.COAL_ORE);
        smelt(Items.DIAMOND, 1.0F, Items.DIAMOND_ORE, Items.DEEPSLATE_DIAMOND_ORE);
        smelt(Items.EMERALD, 1.0F, Items.EMERALD_ORE);
        smelt(Items.REDSTONE, 0.7F, Items.REDSTONE_ORE);
        smelt(Items.LAPIS_LAZULI, 0.2F, Items.LAPIS_ORE);
        add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace("charcoal"),
                new SmeltingRecipe(Ingredient.of(ItemTags.LOGS), new ItemStack(Items.CHARCOAL), 0.15F, 200)));
    }

    private void smelt(Item result, float xp, Item... inputs) {
        for (Item in : inputs) {
            String id = BuiltInRegistries.ITEM.getKey(result).getPath() + "_from_smelting_" + BuiltInRegistries.ITEM.getKey(in).getPath();
            add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id), new SmeltingRecipe(Ingredient.of(in), new ItemStack(result), xp, 200)));
        }
    }

    /** Stand-in only: adds a recipe (the game loads them from data packs). */
    public void add(RecipeHolder<?> recipe) { recipes.add(recipe); }

    public List<RecipeHolder<?>> getRecipes() { return Collections.unmodifiableList(recipes); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> holder : recipes) {
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) holder);
        }
        return Optional.empty();
    }
}

// Stand-in for Minecraft 1.21.1's Ingredient: which items a recipe slot accepts (items or an item tag).
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    private final Predicate<ItemStack> test;

    private Ingredient(Predicate<ItemStack> test) { this.test = test; }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(s -> Arrays.stream(items).anyMatch(i -> s.is(i.asItem())));
    }

    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(s -> s.is(tag)); }

    /**
     * Never matches an empty stack; the game's ingredient with no items matches one.
     */
    @Override
    public boolean test(ItemStack stack) { return stack != null && !stack.isEmpty() && test.test(stack); }
}

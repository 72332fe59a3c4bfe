// Stand-in for Minecraft 1.21.1's BuiltInRegistries: the game's code-defined registries, plus the registry of registries.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    /** Registries by the location of their key, e.g. minecraft:item (NeoForge's DeferredRegister looks them up here). */
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));
    // The defaulted ones load the class holding their vanilla entries before the first lookup.
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedRegistry<>(Registries.ITEM, "air", () -> load("net.minecraft.world.item.Items")));
    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedRegistry<>(Registries.BLOCK, "air", () -> load("net.minecraft.world.level.block.Blocks")));
    public static final DefaultedRegistry<Fluid> FLUID = add(new DefaultedRegistry<>(Registries.FLUID, "empty", () -> load("net.minecraft.world.level.material.Fluids")));
    /**
     * A plain registry here, so unknown ids give null; the game's entity type registry defaults to
     * pig.
     */
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = add(new MappedRegistry<>(Registries.ENTITY_TYPE));
    public static final MappedRegistry<MenuType<?>> MENU = add(new MappedRegistry<>(Registries.MENU, () -> load("net.minecraft.world.inventory.MenuType")));
    public static final MappedRegistry<SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT, () -> load("net.minecraft.sounds.SoundEvents")));
    public static final MappedRegistry<ParticleType<?>> PARTICLE_TYPE = add(new MappedRegistry<>(Registries.PARTICLE_TYPE, () -> load("net.minecraft.core.particles.ParticleTypes")));
    /**
     * No bootstrap, so this holds only what other code registers, not the game's vanilla effects.
     */
    public static final MappedRegistry<MobEffect> MOB_EFFECT = add(new MappedRegistry<>(Registries.MOB_EFFECT));
    /**
     * Plain here too, with no default; the game's game event registry defaults to step.
     */
    public static final MappedRegistry<GameEvent> GAME_EVENT = add(new MappedRegistry<>(Registries.GAME_EVENT));

    private BuiltInRegistries() {}

    private static <R extends MappedRegistry<?>> R add(R registry) {
        REGISTRY.register(ResourceKey.create(REGISTRY.key(), registry.key().location()), registry);
        return registry;
    }

    private static void load(String className) {
        try {
            Class.forName(className, true, BuiltInRegistries.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

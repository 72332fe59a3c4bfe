// Stand-in for Minecraft 1.21.1's EntityType: an entity kind with its factory, size and flags.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Orbs and items keep the builder defaults of range 5 and interval 3 here, whereas Minecraft
     * gives both 6 and 20.
     */
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb",
            Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    /**
     * Players keep those defaults too and have no eye height, whereas Minecraft sets range 32,
     * interval 2 and eye height 1.62.
     */
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).noSave().noSummon());

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize, summon, fireImmune;
    private final int clientTrackingRange, updateInterval;
    private final String descriptionId;

    EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean serialize, boolean summon,
               boolean fireImmune, int clientTrackingRange, int updateInterval, String descriptionId) {
        this.factory = factory; this.category = category; this.dimensions = dimensions; this.serialize = serialize;
        this.summon = summon; this.fireImmune = fireImmune; this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval; this.descriptionId = descriptionId;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    /** A fresh entity of this type, or null when the type can't be made this way (e.g. players). */
    public T create(Level level) { return factory.create(this, level); }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean canSerialize() { return serialize; }
    public boolean canSummon() { return summon; }
    public boolean fireImmune() { return fireImmune; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }
    public String getDescriptionId() { return descriptionId; }
    public Component getDescription() { return Component.translatable(descriptionId); }

    @Override public String toString() { return descriptionId; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean serialize = true, summon = true, fireImmune;
        private int clientTrackingRange = 5, updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((t, l) -> null, category); }

        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> clientTrackingRange(int range) { clientTrackingRange = range; return this; }
        public Builder<T> updateInterval(int interval) { updateInterval = interval; return this; }
        /**
         * Minecraft names these two builder methods disableSaving and disableSummoning.
         */
        public Builder<T> noSave() { serialize = false; return this; }
        public Builder<T> noSummon() { summon = false; return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }

        /** id like "drillvehicle:drill_vehicle" (minecraft namespace if none) gives the description key entity.drillvehicle.drill_vehicle. */
        public EntityType<T> build(String id) {
            String key = "entity." + (id.contains(":") ? id : "minecraft:" + id).replace(':', '.');
            return new EntityType<>(factory, category, dimensions, serialize, summon, fireImmune, clientTrackingRange, updateInterval, key);
        }
    }
}

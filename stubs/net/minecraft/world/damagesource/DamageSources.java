// Stand-in for Minecraft 1.21.1's DamageSources: a level's factory for common damage sources.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final Holder<DamageType> GENERIC = type("generic", false);
    private static final Holder<DamageType> PLAYER = type("player", false);
    private static final Holder<DamageType> MOB = type("mob", false);
    private static final Holder<DamageType> IN_FIRE = type("inFire", true);
    private static final Holder<DamageType> ON_FIRE = type("onFire", true);
    private static final Holder<DamageType> LAVA = type("lava", true);

    private static Holder<DamageType> type(String id, boolean fire) {
        // Builds unregistered holders with hand-set tags, whereas Minecraft takes damage types
        // from the level's registry, with tags from data.
        return Holder.direct(new DamageType(id, fire ? Set.of(DamageTypeTags.IS_FIRE) : Set.of()));
    }

    public DamageSource generic() { return new DamageSource(GENERIC); }
    public DamageSource playerAttack(Player player) { return new DamageSource(PLAYER, player); }
    public DamageSource mobAttack(Entity mob) { return new DamageSource(MOB, mob); }
    public DamageSource inFire() { return new DamageSource(IN_FIRE); }
    public DamageSource onFire() { return new DamageSource(ON_FIRE); }
    public DamageSource lava() { return new DamageSource(LAVA); }
}

// Stand-in for Minecraft 1.21.1's DamageType: a kind of damage; its tags are kept with it here.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.TagKey;

public record DamageType(String msgId, Set<TagKey<DamageType>> tags) {
}

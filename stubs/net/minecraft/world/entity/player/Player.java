// Stand-in for Minecraft 1.21.1's Player: inventory, abilities, hands, experience and a record of messages shown to it.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel, totalExperience;
    public float experienceProgress;
    /** Stand-in only: every displayClientMessage, in order. */
    public final List<Message> messages = new ArrayList<>();

    public record Message(Component text, boolean actionBar) {}

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public boolean isCreative() { return abilities.instabuild; }
    /** Only the client's own player; server players are moved by their client, not here. */
    public boolean isLocalPlayer() { return false; }
    @Override public boolean isEffectiveAi() { return isLocalPlayer(); }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public Component getDisplayName() { return getName(); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items.set(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    /** Throws the stack out in front of the player as an item entity. */
    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        // The item gets only ItemEntity's small random push, whereas Minecraft throws it toward
        // where the player faces and can record the thrower.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    public void displayClientMessage(Component message, boolean actionBar) { messages.add(new Message(message, actionBar)); }

    public void giveExperiencePoints(int points) {
        totalExperience += points;
        experienceProgress += (float) points / getXpNeededForNextLevel();
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    /** Sent to this player alone; nothing to hear here. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    @Override public boolean isPushable() { return true; }
}

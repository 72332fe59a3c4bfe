// Stand-in for Minecraft 1.21.1's SyncedDataHolder: the owner told when a synced value changes (Entity).
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}

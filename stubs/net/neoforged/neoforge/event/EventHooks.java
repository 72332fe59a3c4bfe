// Stand-in for NeoForge 21.1's EventHooks: fires game events for vanilla actions on the NeoForge bus.
package net.neoforged.neoforge.event;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class EventHooks {
    private EventHooks() {}

    /** Posts an EntityPlaceEvent for the block being placed at the snapshot's position; true if a listener cancelled it. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, Direction direction) {
        BlockState against = snapshot.getLevel().getBlockState(snapshot.getPos().relative(direction.getOpposite()));
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, against, entity)).isCanceled();
    }
}

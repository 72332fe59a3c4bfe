// Stand-in for Minecraft 1.21.1's CollisionContext: who is asking about collisions (only the empty one here).
package net.minecraft.world.phys.shapes;

/**
 * No query methods here; only the empty context exists.
 */
public interface CollisionContext {
    static CollisionContext empty() { return Empty.INSTANCE; }

    enum Empty implements CollisionContext { INSTANCE }
}

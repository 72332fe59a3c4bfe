// Stand-in for Minecraft 1.21.1's InteractionResult: the outcome of a use or interaction.
package net.minecraft.world;

public enum InteractionResult {
    /**
     * Minecraft also has SUCCESS_NO_ITEM_USED and CONSUME_PARTIAL, which are missing here.
     */
    SUCCESS, CONSUME, PASS, FAIL;

    public boolean consumesAction() { return this == SUCCESS || this == CONSUME; }

    public boolean shouldSwing() { return this == SUCCESS; }

    /** SUCCESS on the client (which swings the arm), CONSUME on the server. */
    public static InteractionResult sidedSuccess(boolean clientSide) { return clientSide ? SUCCESS : CONSUME; }
}

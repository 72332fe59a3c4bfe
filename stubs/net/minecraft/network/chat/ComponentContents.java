// Stand-in for Minecraft 1.21.1's ComponentContents: what a component shows (literal, translatable, keybind).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** Stand-in only: the plain text with no language loaded (a translatable shows its key and arguments). */
    String resolve();
}

// Stand-in for Minecraft 1.21.1's NarratableEntry: a widget the narrator can read (marker here).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {}

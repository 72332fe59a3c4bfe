// Stand-in for Minecraft 1.21.1's KeybindContents: the name of a key binding (shown as its name, no keys exist here).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public class KeybindContents implements ComponentContents {
    private final String name;

    public KeybindContents(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String resolve() { return name; }

    @Override
    public boolean equals(Object o) { return o instanceof KeybindContents k && k.name.equals(name); }

    @Override
    public int hashCode() { return name.hashCode(); }

    @Override
    public String toString() { return "keybind{" + name + "}"; }
}

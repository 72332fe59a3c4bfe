// Stand-in for NeoForge's KeyConflictContext: the usual places a key mapping can be active in.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        @Override
        public boolean isActive() {
            return true;
        }
    },
    // Only while a screen is open.
    GUI {
        @Override
        public boolean isActive() {
            return Minecraft.getInstance().screen != null;
        }
    },
    // Only while playing, with no screen open.
    IN_GAME {
        @Override
        public boolean isActive() {
            return Minecraft.getInstance().screen == null;
        }
    };

    @Override
    public boolean conflicts(IKeyConflictContext other) {
        // Symmetric here; in NeoForge, GUI and IN_GAME conflict only with themselves, while
        // UNIVERSAL conflicts with all.
        return this == other || this == UNIVERSAL || other == UNIVERSAL;
    }
}

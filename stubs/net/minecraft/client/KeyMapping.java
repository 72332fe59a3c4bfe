// Stand-in for Minecraft 1.21.1's KeyMapping (NeoForge constructor): a named key that counts its presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.Map;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private static final Map<InputConstants.Key, KeyMapping> MAP = new HashMap<>();

    private final String name;
    private final String category;
    private final IKeyConflictContext keyConflictContext;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type type, int keyCode,
                      String category) {
        this.name = name;
        this.category = category;
        this.keyConflictContext = keyConflictContext;
        this.key = type.getOrCreate(keyCode);
        // Keeps one mapping per key, so a later one on the same key takes over click and set;
        // NeoForge keeps every mapping and picks by conflict context.
        MAP.put(key, this);
    }

    // A press of the key from the keyboard: counts one click on the mapping bound to it.
    public static void click(InputConstants.Key key) {
        KeyMapping mapping = MAP.get(key);
        if (mapping != null) mapping.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        KeyMapping mapping = MAP.get(key);
        if (mapping != null) mapping.setDown(down);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { isDown = down; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public IKeyConflictContext getKeyConflictContext() { return keyConflictContext; }
}

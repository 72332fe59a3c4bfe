// Stand-in for FML's ModList: which mods are present.
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        loaded.add("minecraft");
        loaded.add("neoforge");
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    // Stand-in only: a loader or test marks a mod present (or gone).
    public void setLoaded(String modId, boolean present) {
        if (present) loaded.add(modId); else loaded.remove(modId);
    }
}

// Stand-in for Minecraft 1.21.1's TextureManager: textures by location, with dynamic ones registered under generated names.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixCounts = new HashMap<>();

    public AbstractTexture getTexture(ResourceLocation location) {
        // This stub never loads the new SimpleTexture, unlike Minecraft, which loads it at once
        // and falls back to the missing texture.
        return byPath.computeIfAbsent(location, SimpleTexture::new);
    }

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = prefixCounts.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + n);
        register(location, texture);
        return location;
    }

    public void release(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) texture.close();
    }
}

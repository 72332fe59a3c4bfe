// Stand-in for Minecraft 1.21.1's ResourceManager: opens a resource by location (the client's reads the classpath).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceManager {
    /**
     * Only open is declared here, whereas Minecraft's manager also offers getResource and listing.
     */
    InputStream open(ResourceLocation location) throws IOException;
}

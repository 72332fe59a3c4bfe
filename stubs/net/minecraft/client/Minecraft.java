// Stand-in for Minecraft 1.21.1's Minecraft: the client singleton holding the level, player, screen and render services.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.FileNotFoundException;
import java.io.InputStream;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final Window window = new Window(854, 480, 2);
    private final RenderTarget mainRenderTarget = new MainTarget(854, 480);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final BlockColors blockColors = new BlockColors();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher =
            new EntityRenderDispatcher(itemRenderer, blockRenderer, font);
    // Resources come from the classpath: ns:path is assets/ns/path.
    private final ResourceManager resourceManager = location -> {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        InputStream in = Minecraft.class.getClassLoader().getResourceAsStream(path);
        if (in == null) throw new FileNotFoundException(location.toString());
        return in;
    };

    private Minecraft() {}

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() { return window; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public TextureManager getTextureManager() { return textureManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public SoundManager getSoundManager() { return soundManager; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public BlockColors getBlockColors() { return blockColors; }
    public ResourceManager getResourceManager() { return resourceManager; }

    /**
     * Only swaps screens: the real client also replaces a null screen with the title or death
     * screen and grabs or releases the mouse.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /**
     * Any pausing screen counts, even in multiplayer; the real client pauses only in an
     * unpublished single-player game.
     */
    public boolean isPaused() { return screen != null && screen.isPauseScreen(); }

    // One client tick of the parts that tick here: the open screen and the playing sounds.
    public void tick() {
        if (screen != null) screen.tick();
        soundManager.tick(isPaused());
    }
}

// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client, its game loop and the host's input driving.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public LocalPlayer player;
    public ClientLevel level;
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final Window window = new Window(427, 240);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Host: the connection the network part opened, or null when it closes. */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Window getWindow() {
        return window;
    }

    /** Queues a task for the next tick; any thread may call it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host: one client tick. */
    public void tick() {
        Gizmos.clear();
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        if (gui.screen() != null) gui.screen().tick();
        for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(this);
    }

    /** Host: draws one frame at the current mouse position and returns what was drawn. */
    public GuiGraphicsExtractor frame() {
        int w = window.getGuiScaledWidth(), h = window.getGuiScaledHeight();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(w, h);
        int mx = (int) Math.floor(mouseHandler.xpos() / window.getGuiScale());
        int my = (int) Math.floor(mouseHandler.ypos() / window.getGuiScale());
        Screen s = gui.screen();
        if (s == null) {
            g.fill(0, 0, w, h, 0xFF78A7FF);
            g.fill(0, h * 2 / 3, w, h, 0xFF5D8C3E);
            return g;
        }
        for (var l : ScreenEvents.beforeExtract(s).listeners()) l.beforeExtract(s, g, mx, my, 0f);
        s.extractBackground(g, mx, my, 0f);
        for (var l : ScreenEvents.afterBackground(s).listeners()) l.afterBackground(s, g, mx, my, 0f);
        s.extractRenderState(g, mx, my, 0f);
        for (var l : ScreenEvents.afterExtract(s).listeners()) l.afterExtract(s, g, mx, my, 0f);
        return g;
    }

    /** Host: moves the mouse to a point in GUI coordinates. */
    public void moveMouse(double x, double y) {
        mouseHandler.set(x * window.getGuiScale(), y * window.getGuiScale());
    }

    /** Host: a press of a mouse button; true when the screen took it. */
    public boolean click(double x, double y, int button) {
        moveMouse(x, y);
        Screen s = gui.screen();
        if (s == null) return false;
        MouseButtonEvent e = new MouseButtonEvent(x, y, button);
        for (var l : ScreenMouseEvents.allowMouseClick(s).listeners()) if (!l.allowMouseClick(s, e)) return false;
        return s.mouseClicked(e, false);
    }

    /** Host: press and release of the left button. */
    public void click(double x, double y) {
        click(x, y, 0);
        release(x, y, 0);
    }

    /** Host: a release of a mouse button; the result after every afterMouseRelease listener. */
    public boolean release(double x, double y, int button) {
        moveMouse(x, y);
        Screen s = gui.screen();
        if (s == null) return false;
        MouseButtonEvent e = new MouseButtonEvent(x, y, button);
        for (var l : ScreenMouseEvents.allowMouseRelease(s).listeners()) if (!l.allowMouseRelease(s, e)) return false;
        boolean consumed = s.mouseReleased(e);
        for (var l : ScreenMouseEvents.afterMouseRelease(s).listeners()) consumed = l.afterMouseRelease(s, e, consumed);
        return consumed;
    }

    /** Host: a drag with a button held, by (dx, dy) since the last position. */
    public boolean drag(double x, double y, int button, double dx, double dy) {
        moveMouse(x, y);
        Screen s = gui.screen();
        return s != null && s.mouseDragged(new MouseButtonEvent(x, y, button), dx, dy);
    }

    /** Host: the wheel; a positive amount scrolls up. */
    public boolean scroll(double x, double y, double amount) {
        moveMouse(x, y);
        Screen s = gui.screen();
        return s != null && s.mouseScrolled(x, y, 0, amount);
    }

    /** Host: a key press (GLFW key code and modifier bits). */
    public boolean key(int key, int modifiers) {
        Screen s = gui.screen();
        if (s == null) {
            KeyMapping.click(key);
            return true;
        }
        KeyEvent e = new KeyEvent(key, 0, modifiers);
        for (var l : ScreenKeyboardEvents.allowKeyPress(s).listeners()) if (!l.allowKeyPress(s, e)) return false;
        return s.keyPressed(e);
    }

    /** Host: types text, one character event per code point. */
    public void type(String text) {
        text.codePoints().forEach(cp -> {
            Screen s = gui.screen();
            if (s == null) return;
            CharacterEvent e = new CharacterEvent(cp, 0);
            for (var l : ScreenKeyboardEvents.allowCharType(s).listeners()) if (!l.allowCharType(s, e)) return;
            s.charTyped(e);
        });
    }

    /** Host: a new GUI size (the window is twice as large); the screen is initialised again. */
    public void resize(int width, int height) {
        window.setGuiSize(width, height);
        if (gui.screen() != null) gui.screen().initAt(this, width, height);
    }
}

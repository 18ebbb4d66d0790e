// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: a full-window GUI page with child widgets.
package net.minecraft.client.gui.screens;

import java.net.URI;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** Host: the last link a click event opened (there is no browser here). */
    public static URI lastOpenedUrl;

    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    protected final Component title;
    private final List<GuiEventListener> childList = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private final Map<Class<?>, Event<?>> screenEvents = new HashMap<>();
    private GuiEventListener focusedChild;
    private final List<AbstractWidget> widgetView = new AbstractList<>() {
        @Override public AbstractWidget get(int i) { return renderables.get(i); }
        @Override public int size() { return renderables.size(); }
        @Override public void add(int i, AbstractWidget w) {
            renderables.add(i, w);
            childList.add(w);
        }
        @Override public AbstractWidget remove(int i) {
            AbstractWidget w = renderables.remove(i);
            childList.remove(w);
            return w;
        }
    };

    protected Screen(Component title) {
        this.title = title;
    }

    /**
     * Host: sets the client, font and size, drops the per-screen events, children and focus of an earlier init,
     * calls init() and fires ScreenEvents.AFTER_INIT.
     */
    public void initAt(Minecraft mc, int width, int height) {
        this.minecraft = mc;
        this.font = mc.font;
        this.width = width;
        this.height = height;
        screenEvents.clear();
        setFocused(null);
        childList.clear();
        renderables.clear();
        init();
        for (var l : ScreenEvents.AFTER_INIT.listeners()) l.afterInit(mc, this, width, height);
    }

    /** Host: this screen's own Fabric event of one callback type (empty after each init). */
    @SuppressWarnings("unchecked")
    public <T> Event<T> events(Class<T> type) {
        return (Event<T>) screenEvents.computeIfAbsent(type, k -> new Event<>());
    }

    /** Host: the live list behind Screens.getWidgets: an added widget is drawn and takes input. */
    public List<AbstractWidget> widgetList() {
        return widgetView;
    }

    protected void init() {
    }

    /** Host: the background drawn before the Fabric afterBackground event: a plain dim fill. */
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xC0101010);
    }

    /** Draws the renderable widgets. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : List.copyOf(renderables)) w.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    public void tick() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /** Called when the screen stops being shown. */
    public void removed() {
    }

    public Component getTitle() {
        return title;
    }

    public List<GuiEventListener> children() {
        return Collections.unmodifiableList(childList);
    }

    public GuiEventListener getFocused() {
        return focusedChild;
    }

    public void setFocused(GuiEventListener child) {
        if (focusedChild != null && focusedChild != child) focusedChild.setFocused(false);
        focusedChild = child;
        if (child != null) child.setFocused(true);
    }

    public void setInitialFocus(GuiEventListener child) {
        setFocused(child);
    }

    /** A child that takes input but is not drawn by the screen. */
    protected <T extends GuiEventListener> T addWidget(T child) {
        childList.add(child);
        return child;
    }

    /** A child that takes input and is drawn by the screen. */
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        childList.add(widget);
        return widget;
    }

    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        for (GuiEventListener c : List.copyOf(childList)) {
            if (c.mouseClicked(e, doubleClick)) {
                setFocused(c);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent e) {
        return focusedChild != null && focusedChild.mouseReleased(e);
    }

    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        return focusedChild != null && focusedChild.mouseDragged(e, dx, dy);
    }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener c : List.copyOf(childList)) {
            if (c.isMouseOver(x, y) && c.mouseScrolled(x, y, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** Escape closes the screen when allowed; other keys go to the focused child. */
    public boolean keyPressed(KeyEvent e) {
        if (e.key() == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focusedChild != null && focusedChild.keyPressed(e);
    }

    public boolean charTyped(CharacterEvent e) {
        return focusedChild != null && focusedChild.charTyped(e);
    }

    /** Runs a chat click event: a command, a suggestion into the chat box, a copy, or a link. */
    public static void defaultHandleClickEvent(ClickEvent event, Minecraft mc, Screen screen) {
        if (event instanceof ClickEvent.RunCommand run) {
            String command = run.command().startsWith("/") ? run.command().substring(1) : run.command();
            if (mc.getConnection() != null) mc.getConnection().sendCommand(command);
        } else if (event instanceof ClickEvent.SuggestCommand suggest) {
            mc.gui.setScreen(new ChatScreen(suggest.command()));
        } else if (event instanceof ClickEvent.CopyToClipboard copy) {
            mc.keyboardHandler.setClipboard(copy.value());
        } else if (event instanceof ClickEvent.OpenUrl url) {
            lastOpenedUrl = url.uri();
        }
    }
}

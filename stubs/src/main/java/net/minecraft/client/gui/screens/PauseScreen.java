// Stand-in for Minecraft's net.minecraft.client.gui.screens.PauseScreen: the in-game menu opened with Escape.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() {
        return showPauseMenu;
    }

    /**
     * The game's menu: Back to Game closes it; the stand-in has no screens behind the other buttons, so they
     * only play the click.
     */
    @Override
    protected void init() {
        if (!showPauseMenu) return;
        int left = width / 2 - 102, right = width / 2 + 4, top = height / 4 + 8;
        add("menu.returnToGame", left, top, 204, b -> onClose());
        add("gui.advancements", left, top + 24, 98, null);
        add("gui.stats", right, top + 24, 98, null);
        add("menu.options", left, top + 48, 98, null);
        add("menu.shareToLan", right, top + 48, 98, null);
        add("menu.disconnect", left, top + 72, 204, null);
    }

    private void add(String key, int x, int y, int w, Button.OnPress action) {
        addRenderableWidget(Button.builder(Component.translatable(key), action == null ? b -> { } : action)
                .bounds(x, y, w, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.centeredText(font, title, width / 2, showPauseMenu ? 40 : 10, 0xFFFFFFFF);
    }
}

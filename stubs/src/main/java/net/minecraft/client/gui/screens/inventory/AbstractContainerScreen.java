// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: a container window with slots.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft, clicking a slot does nothing here: mouseClicked is not overridden, so stacks
 * cannot be picked up or moved.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int leftPos, topPos;
    protected int imageWidth = 176, imageHeight = 166;
    protected int inventoryLabelY = imageHeight - 94;
    protected int titleLabelX = 8;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** The dim fill, then the window image with its slot squares. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF555555);
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + imageHeight - 1, 0xFFC6C6C6);
        for (AbstractContainerMenu.Slot s : menu.slots) {
            int x = leftPos + s.x(), y = topPos + s.y();
            g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF373737);
            g.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
        }
    }

    /** The title and inventory labels, the slot items with their counts, a hovered stack's tooltip, then the widgets. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.text(font, title, leftPos + titleLabelX, topPos + 6, 0xFF404040, false);
        g.text(font, Component.translatable("container.inventory"), leftPos + 8, topPos + inventoryLabelY, 0xFF404040, false);
        for (AbstractContainerMenu.Slot s : menu.slots) {
            ItemStack stack = s.item().get();
            int x = leftPos + s.x(), y = topPos + s.y();
            if (stack.isEmpty()) continue;
            g.item(stack, x, y);
            if (stack.getCount() > 1) {
                String count = String.valueOf(stack.getCount());
                g.text(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFFFF, true);
            }
            if (mouseX >= x && mouseY >= y && mouseX < x + 16 && mouseY < y + 16) g.setTooltipForNextFrame(font, stack, mouseX, mouseY);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** E (the inventory key) closes a container like Escape. */
    @Override
    public boolean keyPressed(KeyEvent e) {
        // Minecraft checks the inventory key binding, but this stub closes on the fixed GLFW key
        // 69 (E), so a rebound inventory key is ignored.
        if (e.key() != 69) return super.keyPressed(e);
        onClose();
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

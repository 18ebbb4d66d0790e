/*
 * Builds a local window for managing the player's command tiles stored in UiConfig and handles its
 * button presses. open() shows the current tiles and a form for a new one. WindowScreen.local
 * calls press() with the pressed button index and the form values. press() either saves a change
 * and reopens the window with a status line, or returns to the parent screen.
 */
package pw.caltevia.mc.ui.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import pw.caltevia.mc.ui.UiConfig;
import pw.caltevia.mc.uiproto.UiProto;

/**
 * Плитки: список, добавление, удаление.
 * Плитка — название + иконка + команда (без слэша).
 */
public final class TilesUi {

    /**
     * The add button is drawn inactive once this many tiles exist.
     */
    public static final int MAX = 12;

    private TilesUi() {}

    public static void open(
            Screen parent, Component message,
            String label, String command, String icon) {
        UiConfig c = UiConfig.get();
        List<UiProto.Part> parts = new ArrayList<>();
        // An optional status line, such as an error or confirmation passed in by press(), goes
        // above the help text.
        if (message != null) parts.add(new UiProto.Part(message, ItemStack.EMPTY));
        parts.add(new UiProto.Part(
                Component.translatable("rozb_ui.tiles.text").withStyle(ChatFormatting.GRAY),
                ItemStack.EMPTY));
        if (c.tiles.isEmpty()) {
            parts.add(new UiProto.Part(
                    Component.translatable("rozb_ui.tiles.none").withStyle(ChatFormatting.DARK_GRAY),
                    ItemStack.EMPTY));
        }
        for (UiConfig.Tile t : c.tiles) {
            parts.add(new UiProto.Part(
                    Component.literal(t.label + "  ")
                            .append(Component.literal("/" + t.command).withStyle(ChatFormatting.GRAY)),
                    item(t.icon)));
        }
        // The field keys must match the ones press() reads; the numbers are the maximum input
        // lengths.
        List<UiProto.Field> fields = List.of(
                field("label", "rozb_ui.tiles.label", label, 24),
                field("command", "rozb_ui.tiles.command", command, 256),
                field("icon", "rozb_ui.tiles.icon", icon, 64));
        // Button order defines the indices press() receives: 0 is add, and each later index i
        // removes the tile at i - 1. Both loops must therefore walk c.tiles in the same order.
        List<UiProto.Btn> buttons = new ArrayList<>();
        buttons.add(btn(Component.translatable("rozb_ui.tiles.add").withStyle(ChatFormatting.GREEN),
                c.tiles.size() < MAX));
        for (UiConfig.Tile t : c.tiles) {
            buttons.add(btn(Component.translatable("rozb_ui.tiles.remove", t.label).withStyle(ChatFormatting.RED), true));
        }
        UiProto.Open open = new UiProto.Open(
                -1, Component.translatable("rozb_ui.tiles.title"), parts, fields, buttons,
                1, Component.translatable("rozb_ui.back"), true,
                Optional.of(Component.translatable("rozb_ui.tiles.info")),
                0, 0, -1, -1, false);
        Minecraft.getInstance().gui.setScreen(WindowScreen.local(open, (idx, form) -> press(parent, idx, form)));
    }

    private static void press(Screen parent, int idx, Map<String, String> form) {
        UiConfig c = UiConfig.get();
        if (idx == 0) {
            String label = form.getOrDefault("label", "").strip();
            String command = form.getOrDefault("command", "").strip();
            String icon = form.getOrDefault("icon", "").strip();
            // A leading slash is dropped, so "/spawn" and "spawn" are stored the same way.
            if (command.startsWith("/")) command = command.substring(1).strip();
            if (icon.isEmpty()) icon = "minecraft:paper";
            Component error = null;
            if (label.isEmpty()) error = Component.translatable("rozb_ui.tiles.need_label");
            else if (command.isEmpty()) error = Component.translatable("rozb_ui.tiles.need_command");
            else if (item(icon).is(Items.BARRIER) && !icon.endsWith("barrier")) {
                error = Component.translatable("rozb_ui.tiles.bad_icon", icon);
            } else {
                // Copied into an effectively final local so the lambda can use it.
                String cmd = command;
                // Duplicates are detected by exact command text only; labels may repeat.
                if (c.tiles.stream().anyMatch(t -> t.command.equals(cmd))) {
                    error = Component.translatable("rozb_ui.tiles.duplicate");
                }
            }
            if (error != null) {
                // Reopens with the entered values, after the slash and icon clean-up, so the
                // player can correct them.
                open(parent, error.copy().withStyle(ChatFormatting.RED), label, command, icon);
                return;
            }
            c.tiles.add(new UiConfig.Tile(label, command, icon));
            c.save();
            open(parent, Component.translatable("rozb_ui.tiles.added", label).withStyle(ChatFormatting.GREEN),
                    "", "", "minecraft:paper");
        } else if (idx >= 1 && idx <= c.tiles.size()) {
            // Also drops the tile's id from tileOrder so the saved order keeps no entry for a
            // removed tile.
            UiConfig.Tile t = c.tiles.remove(idx - 1);
            c.tileOrder.remove(t.id());
            c.save();
            open(parent, Component.translatable("rozb_ui.tiles.removed", t.label).withStyle(ChatFormatting.YELLOW),
                    "", "", "minecraft:paper");
        } else {
            // Any other index returns to the parent screen.
            Minecraft.getInstance().gui.setScreen(parent);
        }
    }

    public static ItemStack item(String id) {
        // Bare ids get the minecraft namespace, e.g. "diamond" becomes minecraft:diamond;
        // unparsable or unregistered ids give a barrier stack.
        Identifier key = Identifier.tryParse(id.contains(":") ? id : "minecraft:" + id);
        if (key == null) return new ItemStack(Items.BARRIER);
        return BuiltInRegistries.ITEM.getOptional(key)
                .map(ItemStack::new).orElseGet(() -> new ItemStack(Items.BARRIER));
    }

    private static UiProto.Field field(String key, String label, String initial, int max) {
        return new UiProto.Field(UiProto.FIELD_TEXT, key, Component.translatable(label), initial, max, 1, List.of(),
                0F, 0F, 0F);
    }

    private static UiProto.Btn btn(Component label, boolean active) {
        // The active flag decides whether the button can be pressed.
        return new UiProto.Btn(label, Optional.empty(), 0, active, ItemStack.EMPTY);
    }
}

package pw.caltevia.mc.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import pw.caltevia.mc.ui.boot.Hover;
import pw.caltevia.mc.uiproto.UiProto;

/** Hover a chat nick -> the server's card for it as a tooltip. Unknown nicks show nothing
 * (no card, or a card that isn't found); the client also checks the name's shape first. */
public final class ChatCards {
    /**
     * A nick is 3 to 16 letters, digits or underscores; insertion text of any other shape never
     * sends a request.
     */
    private static final Pattern NICK = Pattern.compile("[A-Za-z0-9_]{3,16}");
    /**
     * A card counts as stale after 60 s; an unanswered request is resent at most once every 5 s.
     */
    private static final long TTL = 60_000L, RETRY = 5_000L;
    private static final Map<String, Cached> CACHE = new HashMap<>();
    private static final Map<String, Long> ASKED = new HashMap<>();

    private record Cached(long at, UiProto.Card card) {}

    private ChatCards() {}

    static void init() {
        ClientPlayNetworking.registerGlobalReceiver(UiProto.Card.TYPE, (card, ctx) -> {
            // Keys are lower-cased so that case variants of a nick share one cache entry and one
            // pending request.
            String key = card.name().toLowerCase(Locale.ROOT);
            CACHE.put(key, new Cached(System.currentTimeMillis(), card));
            // The card has answered the request, so a later stale check may ask again at once
            // without waiting out RETRY.
            ASKED.remove(key);
        });
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            if (!(screen instanceof ChatScreen)) return; // only chat gets hover-cards
            ScreenEvents.beforeExtract(screen).register((sc, graphics, mx, my, partialTick) ->
                    Hover.chat = style -> {
                        if (!UiConfig.get().chatCards) return;
                        List<Component> lines = lines(nick(style));
                        if (lines != null) {
                            graphics.setComponentTooltipForNextFrame(
                                    Minecraft.getInstance().font, lines, mx, my);
                        }
                    });
            ScreenEvents.afterExtract(screen).register((sc, graphics, mx, my, partialTick) ->
                    Hover.chat = null);
        });
    }

    private static String nick(Style style) {
        String n = style.getInsertion();
        return n != null && NICK.matcher(n).matches() ? n : null;
    }

    /** Cached lines for a nick, requesting from the server when missing/stale. Null = nothing to
     * show (can't ask, still querying, or the server says unknown). */
    private static List<Component> lines(String nick) {
        if (nick == null || !ClientPlayNetworking.canSend(UiProto.CardRequest.TYPE)) return null;
        String key = nick.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        Cached c = CACHE.get(key);
        // A stale card is still shown below while the refresh is in flight.
        if (c == null || now - c.at > TTL) {
            Long asked = ASKED.get(key);
            if (asked == null || now - asked > RETRY) {
                ASKED.put(key, now);
                // The request carries the nick as typed, but the cache is keyed by the lower-cased
                // form.
                ClientPlayNetworking.send(new UiProto.CardRequest(nick));
            }
        }
        return c != null && c.card.found() && !c.card.lines().isEmpty() ? c.card.lines() : null;
    }

    static void reset() { CACHE.clear(); ASKED.clear(); }
}

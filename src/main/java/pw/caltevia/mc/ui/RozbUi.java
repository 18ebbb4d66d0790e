/*
 * Client side of a custom UI protocol between the game and a server. The receivers registered at
 * startup store what the server sends (welcome, hub guide, keyed states, logo) in static fields,
 * open or close window screens, and hand other payloads to helper modules; a disconnect clears all
 * of it. Hello goes out once per connection, either when the server asks for it during
 * configuration or at join. The per-tick handler drives navigation, the hub key and a delayed
 * window close that Close packets arm. Run requests get increasing ids and wait in a map until a
 * Reply with the same id takes them out.
 */
package pw.caltevia.mc.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.caltevia.mc.ui.screen.HubScreen;
import pw.caltevia.mc.ui.screen.Themes;
import pw.caltevia.mc.ui.screen.WindowScreen;
import pw.caltevia.mc.uiproto.UiProto;

/**
 * Клиент мода rozb-ui: принимает от сервера окна, гайды и состояние,
 * отправляет {@code Hello}, {@code Fallback} и {@code Run}.
 */
public final class RozbUi implements ClientModInitializer {

    /**
     * Shared logger; UiConfig also writes its read and write warnings here.
     */
    public static final Logger LOG = LoggerFactory.getLogger("rozb_ui");

    /** Моды ядра Minecraft — это не «установленные модификации», их светить не нужно. */
    private static final Set<String> BUILTIN =
            Set.of("minecraft", "java", "fabricloader", "mixinextras");

    /** Приветствие сервера (из Welcome или Welcome2). */
    private static UiProto.Welcome welcome;
    /** Гайд хаба — Guide с окном −1. */
    private static UiProto.Guide hubGuide;
    /**
     * Set by whichever path sends Hello first, the configuration request or the join handler, so
     * the other path skips it; reset clears it so the next connection sends again.
     */
    private static boolean helloSent;

    /** Последние полученные состояния по ключу. */
    private static final Map<String, UiProto.State> STATE = new HashMap<>();
    /**
     * Run after every State packet once the map is updated; the receiver iterates a copy, so a
     * listener may remove itself while it runs.
     */
    private static final List<Runnable> STATE_LISTENERS = new ArrayList<>();
    /** Ожидающие ответа Run: request id → колбэк. */
    private static final Map<Integer, Consumer<UiProto.Reply>> REPLIES = new HashMap<>();

    /**
     * Starts at 1 and only grows; reset does not touch it, so request ids stay distinct across
     * connections while REPLIES is emptied.
     */
    private static int nextRequest = 1;
    /** Отложенное закрытие окна: счётчик тиков до закрытия. */
    private static int closeIn = -1;
    /**
     * Window id captured when Close arrived; the countdown closes the screen only if that same
     * window is still showing.
     */
    private static int closeId;

    /**
     * Registered without a default key, so the hub opens only after the player binds one.
     */
    private static KeyMapping hubKey;

    /** Адрес сервера проекта — один раз добавляется в список серверов. */
    public static final String SERVER_ADDRESS = "play.server.example";
    public static final String SERVER_NAME = "Example Server";

    /** Текст логотипа сервера (когда нет картинки). */
    private static String logoText = "27";
    /**
     * Server-supplied hash of the registered logo texture, compared to skip decoding the same PNG
     * again; empty when no texture is loaded.
     */
    private static String logoSha1 = "";
    private static final Identifier LOGO = Identifier.fromNamespaceAndPath("rozb_ui", "logo");
    /**
     * True only after a PNG was decoded and registered under LOGO; the pause button then draws the
     * texture instead of logoText.
     */
    private static boolean logoLoaded;

    @Override
    public void onInitializeClient() {
        // Called before any receiver below is attached, so the payload types already exist when
        // handlers are bound to them.
        UiProto.register();
        // Loads the config early, writing defaults to disk, so later get() calls return the cached
        // instance.
        UiConfig.get();

        // Runs once the client has started, because ServerList needs the Minecraft instance.
        ClientLifecycleEvents.CLIENT_STARTED.register(RozbUi::addServerEntry);
        ClientLifecycleEvents.CLIENT_STARTED.register(mc -> Themes.apply());

        // Сервер запрашивает приветствие в фазе конфигурации.
        ClientConfigurationNetworking.registerGlobalReceiver(UiProto.HelloRequest.TYPE,
                (req, ctx) -> {
                    // Marked before sending so the JOIN handler below does not send a second
                    // Hello.
                    helloSent = true;
                    ctx.responseSender().sendPacket(hello());
                });
        // Если запроса не было — шлём приветствие сами при входе.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> {
            // Sent only if the server accepts the Hello channel; otherwise helloSent stays false
            // and nothing is sent on this connection.
            if (!helloSent && ClientPlayNetworking.canSend(UiProto.Hello.TYPE)) {
                helloSent = true;
                sender.sendPacket(hello());
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> reset(mc));

        ClientPlayNetworking.registerGlobalReceiver(UiProto.Welcome.TYPE,
                (welcomePayload, ctx) -> welcome = welcomePayload);
        ClientPlayNetworking.registerGlobalReceiver(UiProto.Welcome2.TYPE,
                (welcome2, ctx) -> welcome = welcome2.welcome());
        ClientPlayNetworking.registerGlobalReceiver(UiProto.Names.TYPE,
                (names, ctx) -> NickSuggest.known(names.names()));
        ChatCards.init();
        ClientPlayNetworking.registerGlobalReceiver(UiProto.Logo.TYPE,
                (logo, ctx) -> logo(ctx.client(), logo));

        ClientPlayNetworking.registerGlobalReceiver(UiProto.Open.TYPE,
                (open, ctx) -> open(ctx.client(), open));
        ClientPlayNetworking.registerGlobalReceiver(UiProto.Open2.TYPE,
                (open2, ctx) -> open(ctx.client(), open2.open()));
        // Гайд: окно −1 — для хаба, иначе — текущему окну.
        ClientPlayNetworking.registerGlobalReceiver(UiProto.Guide.TYPE, (guide, ctx) -> {
            // Any guide for a real window goes to whatever WindowScreen is open, without comparing
            // ids; with no window open it is dropped.
            if (guide.window() == UiProto.GUIDE_HUB) hubGuide = guide;
            else if (ctx.client().gui.screen() instanceof WindowScreen ws) ws.guide(guide);
        });
        ClientPlayNetworking.registerGlobalReceiver(UiProto.Close.TYPE, (close, ctx) -> {
            // An id of 0 targets any open window; otherwise the open window's id must match.
            if (ctx.client().gui.screen() instanceof WindowScreen ws
                    && (close.id() == 0 || ws.windowId() == close.id())) {
                // Trace of the tick check: 3→2, 2→1, 1→0, then 0 passes and drops to -1, so the
                // close happens at the fourth tick end after the packet.
                closeIn = 3;
                closeId = ws.windowId();
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(UiProto.State.TYPE, (state, ctx) -> {
            // A newer State with the same key replaces the older one.
            STATE.put(state.key(), state);
            for (Runnable r : List.copyOf(STATE_LISTENERS)) r.run();
        });
        ClientPlayNetworking.registerGlobalReceiver(UiProto.Outlines.TYPE, (outlines, ctx) -> Outlines.set(outlines));
        ClientPlayNetworking.registerGlobalReceiver(UiProto.Recommend.TYPE, (rec, ctx) -> Recommender.received(rec));
        ClientPlayNetworking.registerGlobalReceiver(UiProto.Reply.TYPE, (reply, ctx) -> {
            // Removing the entry makes each callback fire at most once; replies with unknown or
            // repeated ids are ignored.
            Consumer<UiProto.Reply> c = REPLIES.remove(reply.request());
            if (c != null) c.accept(reply);
        });

        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("rozb_ui", "main"));
        hubKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.rozb_ui.hub", InputConstants.UNKNOWN.getValue(), category));

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            Nav.tick();
            // Экран закрыт и переход не ожидается — сбрасываем навигацию.
            if (mc.gui.screen() == null && !Nav.waiting()) Nav.reset();
            // Drains every queued press; after the first opens the hub the screen is no longer
            // null, so further presses in the same tick do nothing.
            while (hubKey.consumeClick()) {
                if (welcome != null && mc.gui.screen() == null) {
                    mc.gui.setScreen(new HubScreen(welcome));
                }
            }
            // The countdown ends at -1 whether or not a window is closed, so a mismatched window
            // just cancels it.
            if (closeIn >= 0 && --closeIn < 0
                    && mc.gui.screen() instanceof WindowScreen ws
                    && ws.windowId() == closeId) {
                ws.closeQuietly();
            }
            Outlines.tick(mc);
            Recommender.tick(mc);
        });

        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            // Needs welcome, since the button opens the hub with it and shows its server name as
            // tooltip.
            if (screen instanceof PauseScreen pause && welcome != null
                    && pause.showsPauseMenu()) {
                addPauseButton(mc, pause);
            }
            // Called for every screen that finishes init, not only the pause menu.
            BankPanel.attach(mc, screen);
        });
    }

    /** Добавляет сервер в список серверов — один раз на установку. */
    private static void addServerEntry(Minecraft mc) {
        UiConfig c = UiConfig.get();
        // Checked first so that after one run, success or existing entry, the server list is never
        // read again.
        if (c.serverListAdded) return;
        try {
            ServerList list = new ServerList(mc);
            list.load();
            boolean has = false;
            for (int i = 0; i < list.size(); i++) {
                // Addresses are compared trimmed and lower-cased; "Play.Server.Example:25565"
                // matches through the port prefix.
                String ip = list.get(i).ip.trim().toLowerCase(Locale.ROOT);
                if (ip.equals(SERVER_ADDRESS) || ip.startsWith(SERVER_ADDRESS + ":")) has = true;
            }
            if (!has) {
                list.add(new ServerData(SERVER_NAME, SERVER_ADDRESS, ServerData.Type.OTHER), false);
                list.save();
            }
            // Флаг ставим и если запись была — иначе каждый запуск лезли бы в ServerList.
            c.serverListAdded = true;
            c.save();
        } catch (Exception e) {
            // The flag stays false on failure, so the next start tries again.
            LOG.warn("Не добавить {} в список серверов: {}", SERVER_ADDRESS, e.toString());
        }
    }

    /** Отключение — сбрасываем всё, что пришло от сервера. */
    private static void reset(Minecraft mc) {
        Nav.reset();
        ChatCards.reset();
        Outlines.reset();
        Recommender.reset();
        NickSuggest.known(List.of());
        welcome = null;
        hubGuide = null;
        // An empty Logo goes through the normal logo path, which releases the texture, clears the
        // hash and restores the "27" text.
        logo(mc, new UiProto.Logo("", "", new byte[0]));
        helloSent = false;
        STATE.clear();
        REPLIES.clear();
        // Cancels any pending delayed close.
        closeIn = -1;
    }

    /** Приветствие: версии и список установленных модов. */
    private static UiProto.Hello hello() {
        List<UiProto.ModInfo> mods = new ArrayList<>();
        for (var m : FabricLoader.getInstance().getAllMods()) {
            var meta = m.getMetadata();
            // Mods nested inside another mod are skipped, leaving only top-level mods.
            if (m.getContainingMod().isPresent()) continue;       // бандленная зависимость
            if (BUILTIN.contains(meta.getId())) continue;         // ядро, не «мод»
            mods.add(new UiProto.ModInfo(meta.getId(), meta.getName(),
                    meta.getVersion().getFriendlyString()));
        }
        // Sorted by id so the list has the same order on every connection.
        mods.sort(Comparator.comparing(UiProto.ModInfo::id));
        return UiProto.Hello.fit(UiProto.PROTOCOL, version("rozb_ui"), version("minecraft"),
                version("fabricloader"), mods);
    }

    private static String version(String mod) {
        // "?" when no mod with that id is loaded.
        return FabricLoader.getInstance().getModContainer(mod)
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }

    /** Показывает запрошенное сервером окно; не вышло — отправляем Fallback. */
    private static void open(Minecraft mc, UiProto.Open open) {
        // Cancels a pending close, so a Close that came just before this Open cannot shut the new
        // window even if it reuses the same id.
        closeIn = -1;
        try {
            // Nav.arrive runs before the screen is built; if the constructor throws, the server
            // gets Fallback with this window's id.
            mc.gui.setScreen(new WindowScreen(open, Nav.arrive(open.title().getString())));
        } catch (Exception e) {
            LOG.warn("Окно #{} не показать: {}", open.id(), e.toString());
            send(new UiProto.Fallback(open.id()));
        }
    }

    private static void logo(Minecraft mc, UiProto.Logo l) {
        logoText = l.text().isBlank() ? "27" : l.text();
        // No image bytes: drop the texture and fall back to text.
        if (l.png().length == 0) {
            if (logoLoaded) mc.getTextureManager().release(LOGO);
            logoLoaded = false;
            logoSha1 = "";
            return;
        }
        // A matching hash with a texture already loaded skips decoding; the hash comes from the
        // server and is not computed here.
        if (logoLoaded && l.sha1().equals(logoSha1)) return;
        try {
            // If decoding fails, logoLoaded and logoSha1 keep their earlier values, so any
            // previous texture stays in use.
            NativeImage img = NativeImage.read(l.png());
            mc.getTextureManager().register(LOGO,
                    new DynamicTexture(() -> "rozb_ui logo", img));
            logoLoaded = true;
            logoSha1 = l.sha1();
        } catch (Exception e) {
            LOG.warn("Лого сервера не прочитать: {}", e.toString());
        }
    }

    /** Кнопка хаба в меню паузы, слева от «Настроек». */
    private static void addPauseButton(Minecraft mc, PauseScreen pause) {
        // This list is the screen's live button list, so adding to it puts the new button on the
        // pause screen.
        List<AbstractWidget> widgets = Screens.getWidgets(pause);
        AbstractWidget options = null;
        AbstractWidget lowest = null;
        AbstractWidget aboveLowest = null;
        for (AbstractWidget w : widgets) {
            if (!(w instanceof Button)) continue;
            // «Настройки» ищем по ключу перевода.
            if (w.getMessage().getContents() instanceof TranslatableContents t
                    && t.getKey().equals("menu.options")) options = w;
            // Options is matched before this width filter, so a narrow Options button still
            // counts; only buttons at least 150 wide compete for the bottom two rows.
            if (w.getWidth() < 150) continue;
            // Keeps the two largest Y values; for buttons at Y 100, 124 and 148, lowest is 148 and
            // aboveLowest is 124. A button on the same row as lowest can only become aboveLowest.
            if (lowest == null || w.getY() > lowest.getY()) {
                aboveLowest = lowest;
                lowest = w;
            } else if (aboveLowest == null || w.getY() > aboveLowest.getY()) {
                aboveLowest = w;
            }
        }
        // Кнопка встаёт слева от «Настроек»; без них — от предпоследней
        // широкой кнопки, а если её нет — от нижней.
        AbstractWidget anchor = options != null ? options : (aboveLowest != null ? aboveLowest : lowest);
        // No suitable button, so no hub button is added.
        if (anchor == null) return;
        // Captured once, so the button opens the hub with the welcome that was current when the
        // menu was built.
        UiProto.Welcome wl = welcome;
        // 20×20 button placed 24 px left of the anchor, leaving a 4 px gap; the label is empty
        // when the logo texture is drawn over it.
        Button b = Button.builder(Component.literal(logoLoaded ? "" : logoText),
                        btn -> mc.gui.setScreen(new HubScreen(wl)))
                .bounds(anchor.getX() - 24, anchor.getY(), 20, 20)
                .tooltip(Tooltip.create(Component.literal(wl.serverName())))
                .build();
        widgets.add(b);
        if (logoLoaded) {
            // Registered on this pause screen only; after each frame it draws the 16×16 logo inset
            // 2 px inside the button while the button is visible.
            ScreenEvents.afterExtract(pause).register((s, g, mx, my, td) -> {
                if (b.visible) {
                    g.blit(RenderPipelines.GUI_TEXTURED, LOGO,
                            b.getX() + 2, b.getY() + 2, 0, 0, 16, 16, 16, 16);
                }
            });
        }
    }

    // --- Геттеры для экранов/модулей -------------------------------------

    /** Гайд хаба или null, если его не присылали. */
    public static UiProto.Guide hubGuide() { return hubGuide; }
    public static UiProto.Welcome welcome() { return welcome; }
    /**
     * Null until a State with this key arrives, and again after a disconnect.
     */
    public static UiProto.State state(String key) { return STATE.get(key); }

    /** Подписка на приход State. */
    public static void onState(Runnable listener) { STATE_LISTENERS.add(listener); }
    /** Отписка обязательна — иначе listener переживёт экран и потечёт. */
    public static void removeStateListener(Runnable listener) { STATE_LISTENERS.remove(listener); }

    /** Отправить пакет серверу; нет канала — ничего не делаем. */
    public static void send(CustomPacketPayload payload) {
        // Without the channel the payload is silently dropped.
        if (ClientPlayNetworking.canSend(payload.type())) {
            ClientPlayNetworking.send(payload);
        }
    }

    /** Отправить Run; ответ придёт в Reply с тем же id. */
    public static void run(String command, Consumer<UiProto.Reply> then) {
        int id = nextRequest++;
        // The callback stays in REPLIES until a matching Reply arrives or a disconnect clears the
        // map, even if send below dropped the Run.
        REPLIES.put(id, then);
        send(new UiProto.Run(id, command));
    }

    /** Выполнить команду через ванильный ввод — сервер всё равно проверит права. */
    public static void command(String command) {
        // Null when there is no connection; the command is then ignored.
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        if (c != null) {
            // Removes one leading slash: "/spawn" is sent as "spawn".
            c.sendCommand(command.startsWith("/") ? command.substring(1) : command);
        }
    }
}

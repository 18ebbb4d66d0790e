/*
 * Defines the rozb_ui wire protocol: record payloads that implement CustomPacketPayload, each with
 * a TYPE built by id() and a StreamCodec, plus shared helpers for cutting strings, encoding
 * components, items and length-prefixed lists. register() binds every type to its codec for a
 * specific phase (configuration or play) and direction, and does nothing on repeat calls. Most
 * encoders cut strings and lists to the same caps their decoders enforce, and decoders throw
 * IllegalArgumentException on counts outside range. A thread-local flag, switched on by portably()
 * inside the Open2 and Welcome2 codecs, makes item() use a compact hand-written stack format
 * instead of the full stack codec.
 */
package pw.caltevia.mc.uiproto;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Протокол UI-пакетов (namespace rozb_ui).
 *
 * Рукопожатие:
 *   S→C: HelloRequest (в фазе конфигурации).
 *   C→S: Hello (версии и список модов клиента).
 *   S→C: Welcome (версия протокола + имя сервера + главное меню с иконками).
 */
public final class UiProto {
    /**
     * Namespace that id() puts in front of every payload path, so the ids look like rozb_ui:hello,
     * rozb_ui:open and so on.
     */
    public static final String NS = "rozb_ui";
    /**
     * Version number carried as a varint in the protocol fields of HelloRequest, Hello and
     * Welcome.
     */
    public static final int PROTOCOL = 4;
    /** Бюджет списка модов в Hello. */
    public static final int HELLO_BUDGET = 30_000;
    /**
     * Cap on mod entries: the Hello decoder rejects larger lists and Hello.fit stops adding mods
     * once it reaches this count.
     */
    public static final int MAX_MODS = 500;
    /**
     * STR and CMD are character limits handed to writeUtf/readUtf. LOGO_MAX is the largest PNG
     * byte array the Logo decoder accepts.
     */
    public static final int STR = 64, CMD = 256, LOGO_MAX = 65_536;

    /**
     * Static holder only; no instances.
     */
    private UiProto() {}

    /**
     * Generic so each record's TYPE field infers its own payload type from the assignment.
     */
    static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> id(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(NS, path));
    }

    /**
     * Read and written only inside the synchronized register(), so two threads cannot both pass
     * the check.
     */
    private static boolean registered;

    /** Идемпотентно: повторные вызовы ничего не делают. */
    public static synchronized void register() {
        // The flag is set before any registration, so the second and later calls return here
        // without touching the registries.
        if (registered) return;
        registered = true;
        // HelloRequest is registered only clientbound in configuration. Hello is registered
        // serverbound in both configuration and play, so the server can decode it in either phase.
        var configS2C = PayloadTypeRegistry.clientboundConfiguration();
        configS2C.register(HelloRequest.TYPE, HelloRequest.CODEC);
        var configC2S = PayloadTypeRegistry.serverboundConfiguration();
        configC2S.register(Hello.TYPE, Hello.CODEC);
        var playC2S = PayloadTypeRegistry.serverboundPlay();
        playC2S.register(Hello.TYPE, Hello.CODEC);
        playC2S.register(Click.TYPE, Click.CODEC);
        playC2S.register(Closed.TYPE, Closed.CODEC);
        playC2S.register(Run.TYPE, Run.CODEC);
        playC2S.register(Fallback.TYPE, Fallback.CODEC);
        playC2S.register(CardRequest.TYPE, CardRequest.CODEC);
        var playS2C = PayloadTypeRegistry.clientboundPlay();
        playS2C.register(Welcome.TYPE, Welcome.CODEC);
        // registerLarge raises the size limit to 1,048,576 bytes (1 MiB) for payloads that can
        // hold many parts, items or names.
        playS2C.registerLarge(Open.TYPE, Open.CODEC, 1_048_576);
        playS2C.registerLarge(Welcome2.TYPE, Welcome2.CODEC, 1_048_576);
        playS2C.registerLarge(Open2.TYPE, Open2.CODEC, 1_048_576);
        playS2C.register(Close.TYPE, Close.CODEC);
        playS2C.register(State.TYPE, State.CODEC);
        playS2C.register(Reply.TYPE, Reply.CODEC);
        // PNG limit plus 1024 bytes, which leaves room for the length prefixes, the 8-char text
        // and the 40-char sha1 written before the array.
        playS2C.registerLarge(Logo.TYPE, Logo.CODEC, LOGO_MAX + 1024);
        playS2C.register(Card.TYPE, Card.CODEC);
        playS2C.registerLarge(Names.TYPE, Names.CODEC, 1_048_576);
        playS2C.register(Guide.TYPE, Guide.CODEC);
        playS2C.register(Outlines.TYPE, Outlines.CODEC);
        playS2C.register(Recommend.TYPE, Recommend.CODEC);
    }

    // --- строки/компоненты: обрезка по лимиту кодека ---
    static String cut(String s, int max) { return s == null ? "" : s.length() <= max ? s : s.substring(0, max); }

    /**
     * Null is sent as an empty component, so the decoder always finds a component at this
     * position.
     */
    static void comp(RegistryFriendlyByteBuf buf, Component c) {
        ComponentSerialization.STREAM_CODEC.encode(buf, c == null ? Component.empty() : c);
    }

    /**
     * Reads exactly what comp(buf, c) wrote; it never returns null.
     */
    static Component comp(RegistryFriendlyByteBuf buf) {
        return ComponentSerialization.STREAM_CODEC.decode(buf);
    }

    // portably() переключает запись/чтение ItemStack внутри payload'а на портабельную форму
    // (id + количество + имя + lore + профиль + блеск) на время выполнения body в текущем потоке.
    private static final ThreadLocal<Boolean> PORTABLE = ThreadLocal.withInitial(() -> false);

    /**
     * Values for Field.kind; the codec sends kind as a plain varint and does not check it against
     * these.
     */
    public static final int FIELD_TEXT = 0, FIELD_TOGGLE = 1, FIELD_CHOICE = 2, FIELD_SLIDER = 3, FIELD_NICK = 4;
    public static final int CARD_LINES = 32;
    public static final int NAMES_MAX = 20_000;
    public static final int GUIDE_HINTS = 16;
    /**
     * Guide window value meaning the hub. The Guide codec shifts window by one, so this value goes
     * on the wire as 0.
     */
    public static final int GUIDE_HUB = -1;
    /**
     * Per-payload caps: boxes per Outlines, mods per Recommend, and ifHas ids per recommended mod.
     */
    public static final int OUTLINE_BOXES = 256, RECOMMEND_MODS = 64, REC_IF_HAS = 16;

    /**
     * The finally block resets the flag even if the body throws. A codec error therefore cannot
     * leave later item() calls on this thread in portable mode.
     */
    static <T> T portably(Supplier<T> body) {
        PORTABLE.set(true);
        try { return body.get(); } finally { PORTABLE.set(false); }
    }

    /**
     * Chooses the item encoding from the thread flag. In full mode a null stack is sent as
     * ItemStack.EMPTY.
     */
    static void item(RegistryFriendlyByteBuf buf, ItemStack s) {
        if (PORTABLE.get()) portable(buf, s);
        else ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s == null ? ItemStack.EMPTY : s);
    }

    /**
     * Must be called under the same flag state as the writer, since the two encodings differ from
     * their first byte on.
     */
    static ItemStack item(RegistryFriendlyByteBuf buf) {
        return PORTABLE.get() ? portable(buf) : ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
    }

    /** Портабельная запись стака: id предмета, количество, имя, до 32 строк lore, профиль головы и блеск. */
    static void portable(RegistryFriendlyByteBuf buf, ItemStack s) {
        // A leading false marks an empty stack, and nothing else follows it. The reader returns
        // ItemStack.EMPTY for it.
        if (s == null || s.isEmpty()) { buf.writeBoolean(false); return; }
        buf.writeBoolean(true);
        // Item id sent as its registry key string, limited to STR chars.
        buf.writeUtf(BuiltInRegistries.ITEM.getKey(s.getItem()).toString(), STR);
        // Count as a varint; the reader raises zero or negative counts to 1.
        buf.writeVarInt(s.getCount());
        // custom name
        Component name = s.get(DataComponents.CUSTOM_NAME);
        buf.writeBoolean(name != null);
        if (name != null) comp(buf, name);
        // lore (≤32 строки)
        ItemLore lore = s.get(DataComponents.LORE);
        List<Component> lines = lore == null ? List.of() : lore.lines();
        // At most 32 lore lines are sent. Example: a stack with 40 lines sends the count 32 and
        // the first 32 lines.
        buf.writeVarInt(Math.min(32, lines.size()));
        for (int i = 0; i < Math.min(32, lines.size()); i++) comp(buf, lines.get(i));
        // профиль скина (головы)
        ResolvableProfile prof = s.get(DataComponents.PROFILE);
        buf.writeBoolean(prof != null);
        if (prof != null) {
            // Name precedence: the ResolvableProfile name if present, else the partial profile
            // name, else "". It is written with the 16-char limit.
            GameProfile gp = prof.partialProfile();
            buf.writeUtf(prof.name().orElse(gp.name() == null ? "" : gp.name()), 16);
            buf.writeBoolean(gp.id() != null);
            if (gp.id() != null) buf.writeUUID(gp.id());
            // Only the first "textures" property value is sent, without its signature, and "" when
            // there is none.
            Optional<Property> tex = gp.properties().get("textures").stream().findFirst();
            buf.writeUtf(tex.map(Property::value).orElse(""), Short.MAX_VALUE);
        }
        // Sends whether the stack shows a glint, so the reader can force one with
        // ENCHANTMENT_GLINT_OVERRIDE.
        buf.writeBoolean(s.hasFoil());
    }

    /**
     * Reads fields in the exact order portable(buf, s) writes them: flag, id, count, name, lore,
     * profile, glint.
     */
    static ItemStack portable(RegistryFriendlyByteBuf buf) {
        if (!buf.readBoolean()) return ItemStack.EMPTY;
        // tryParse gives null for a malformed id, and getOptional gives empty for an unregistered
        // one. Either case yields a barrier stack of count 1.
        var key = Identifier.tryParse(buf.readUtf(STR));
        int count = buf.readVarInt();
        Item item = key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
        // Example: a count of 0 on the wire gives a stack of 1. The barrier fallback ignores the
        // count entirely.
        ItemStack s = item == null ? new ItemStack(Items.BARRIER) : new ItemStack(item, Math.max(1, count));
        if (buf.readBoolean()) s.set(DataComponents.CUSTOM_NAME, comp(buf));
        // The reader puts no upper limit on n; it reads as many components as the count says.
        int n = buf.readVarInt();
        List<Component> lines = new ArrayList<>();
        for (int i = 0; i < n; i++) lines.add(comp(buf));
        // LORE is set only when at least one line arrived, so a stack without lore stays without
        // the component.
        if (!lines.isEmpty()) s.set(DataComponents.LORE, new ItemLore(lines));
        if (buf.readBoolean()) {
            String name = buf.readUtf(16);
            UUID id = buf.readBoolean() ? buf.readUUID() : null;
            String tex = buf.readUtf(Short.MAX_VALUE);
            // A resolved profile is built only when both a UUID and a textures value arrived.
            // Otherwise a non-empty name gives an unresolved profile, and an empty name leaves
            // PROFILE unset.
            if (id != null && !tex.isEmpty()) {
                PropertyMap props = new PropertyMap(
                        ImmutableMultimap.of("textures", new Property("textures", tex)));
                s.set(DataComponents.PROFILE, ResolvableProfile.createResolved(new GameProfile(id, name, props)));
            } else if (!name.isEmpty()) {
                s.set(DataComponents.PROFILE, ResolvableProfile.createUnresolved(name));
            }
        }
        // The override is set only when the flag is true. A false flag leaves the stack's default
        // glint unchanged.
        if (buf.readBoolean()) s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return s;
    }

    /**
     * Writes the element count as a varint, then each element through w; the writer applies no
     * cap.
     */
    static <T> void list(FriendlyByteBuf buf, List<T> items,
                         BiConsumer<FriendlyByteBuf, T> w) {
        buf.writeVarInt(items.size());
        for (var t : items) w.accept(buf, t);
    }

    /**
     * Throws before allocating when the count is negative or above max, so the ArrayList capacity
     * never exceeds max.
     */
    static <T> List<T> list(FriendlyByteBuf buf, int max,
                            Function<FriendlyByteBuf, T> r) {
        int n = buf.readVarInt();
        if (n < 0 || n > max) throw new IllegalArgumentException("Список длиной " + n);
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(r.apply(buf));
        return out;
    }

    // ===== рукопожатие =====
    public record HelloRequest(int protocol) implements CustomPacketPayload {
        /**
         * Carries only the protocol number as a varint.
         */
        public static final Type<HelloRequest> TYPE = id("hello_request");
        public static final StreamCodec<FriendlyByteBuf, HelloRequest> CODEC =
                StreamCodec.of((b, v) -> b.writeVarInt(v.protocol), b -> new HelloRequest(b.readVarInt()));
        public Type<HelloRequest> type() { return TYPE; }
    }

    /** Мод из Hello: id, имя, версия. */
    public record ModInfo(String id, String name, String version) {
        /**
         * Each field is cut to STR chars, so a long id, name or version is shortened rather than
         * rejected by writeUtf.
         */
        void write(FriendlyByteBuf buf) {
            buf.writeUtf(cut(id, STR), STR);
            buf.writeUtf(cut(name, STR), STR);
            buf.writeUtf(cut(version, STR), STR);
        }

        /**
         * Reads in write order: id, name, version.
         */
        static ModInfo read(FriendlyByteBuf buf) {
            return new ModInfo(buf.readUtf(STR), buf.readUtf(STR), buf.readUtf(STR));
        }

        /** Грубая верхняя оценка размера строки в байтах (utf8 ≤3). */
        int size() { return id.length() * 3 + name.length() * 3 + version.length() * 3 + 3; }
    }

    /**
     * truncated records whether fit dropped any mods because of the count cap or the byte budget.
     */
    public record Hello(int protocol, String modVersion, String mcVersion, String loaderVersion,
                        List<ModInfo> mods, boolean truncated) implements CustomPacketPayload {
        public static final Type<Hello> TYPE = id("hello");
        /**
         * Wire order: protocol, three version strings, mods list, truncated flag. The decoder
         * builds the record arguments in that same left-to-right order.
         */
        public static final StreamCodec<FriendlyByteBuf, Hello> CODEC =
                StreamCodec.of((b, v) -> {
                    b.writeVarInt(v.protocol);
                    b.writeUtf(cut(v.modVersion, STR), STR);
                    b.writeUtf(cut(v.mcVersion, STR), STR);
                    b.writeUtf(cut(v.loaderVersion, STR), STR);
                    // Mods are written as given. Hello.fit keeps the list within MAX_MODS, which
                    // the decoder enforces through list().
                    list(b, v.mods, (bb, m) -> m.write(bb));
                    b.writeBoolean(v.truncated);
                }, b -> new Hello(b.readVarInt(), b.readUtf(STR), b.readUtf(STR), b.readUtf(STR),
                        list(b, MAX_MODS, ModInfo::read), b.readBoolean()));

        /** Режет список по бюджету байтов и лимиту количества. */
        public static Hello fit(int protocol, String modVersion, String mc, String loader, List<ModInfo> mods) {
            // Builds the mod list in input order and stops at the first mod that does not fit.
            List<ModInfo> out = new ArrayList<>();
            // Working budget of 29,000 estimated bytes, which is HELLO_BUDGET minus 1000.
            int budget = HELLO_BUDGET - 1000;
            boolean truncated = false;
            for (var m : mods) {
                // Fields are cut before measuring, so size() estimates the lengths that will
                // actually be sent.
                var c = new ModInfo(cut(m.id(), STR), cut(m.name(), STR), cut(m.version(), STR));
                // The count is checked before the subtraction. Example: id "abc", name "Abc",
                // version "1.0" has size 3*3+3*3+3*3+3=30, taking the budget from 29,000 to
                // 28,970. The first mod that drives it below 0 is not added, truncated becomes
                // true, and the loop ends.
                if (out.size() >= MAX_MODS || (budget -= c.size()) < 0) { truncated = true; break; }
                out.add(c);
            }
            return new Hello(protocol, modVersion, mc, loader, out, truncated);
        }

        public Type<Hello> type() { return TYPE; }
    }

    /**
     * A main-menu entry, written in this order: id, label, tooltip, icon, command.
     */
    public record MenuEntry(String id, Component label, Component tooltip, ItemStack icon, String command) {
        void write(RegistryFriendlyByteBuf buf) {
            buf.writeUtf(cut(id, STR), STR);
            comp(buf, label);
            comp(buf, tooltip);
            // The icon goes through item(), so inside Welcome2 it uses the portable form.
            item(buf, icon);
            // Command cut to CMD (256) chars.
            buf.writeUtf(cut(command, CMD), CMD);
        }

        static MenuEntry read(RegistryFriendlyByteBuf buf) {
            return new MenuEntry(buf.readUtf(STR), comp(buf), comp(buf), item(buf), buf.readUtf(CMD));
        }
    }

    /**
     * Decodes into a fresh list; the decoder accepts at most 64 menu entries.
     */
    public record Welcome(int protocol, String serverName, List<MenuEntry> menu) implements CustomPacketPayload {
        public static final Type<Welcome> TYPE = id("welcome");
        public static final StreamCodec<RegistryFriendlyByteBuf, Welcome> CODEC =
                StreamCodec.of((b, v) -> {
                    b.writeVarInt(v.protocol);
                    b.writeUtf(cut(v.serverName, STR), STR);
                    // The entry count is written as is. The decoder throws for more than 64
                    // entries.
                    b.writeVarInt(v.menu.size());
                    for (var e : v.menu) e.write(b);
                }, b -> {
                    int p = b.readVarInt();
                    String name = b.readUtf(STR);
                    int n = b.readVarInt();
                    // Rejects negative or oversized counts before reading any entries.
                    if (n < 0 || n > 64) throw new IllegalArgumentException("Меню длиной " + n);
                    List<MenuEntry> menu = new ArrayList<>();
                    for (int i = 0; i < n; i++) menu.add(MenuEntry.read(b));
                    return new Welcome(p, name, menu);
                });

        public Type<Welcome> type() { return TYPE; }
    }

    // ===== UI-модель: кнопки, предметы, поля =====
    public record Part(Component text, ItemStack item) {}

    public record Option(String id, Component label) {}

    // kind — см. FIELD_*; key — ключ значения в ответе Click.
    public record Field(int kind, String key, Component label, String initial,
                        int maxLength, int lines, List<Option> options,
                        float from, float to, float step) {}

    /**
     * tooltip is Optional and goes on the wire as a presence flag followed by the component when
     * present.
     */
    public record Btn(Component label, Optional<Component> tooltip, int width, boolean active, ItemStack icon) {}

    /** S→C: окно. */
    public record Open(int id, Component title, List<Part> parts, List<Field> fields, List<Btn> buttons,
            int columns, Component exitLabel, boolean back, Optional<Component> info,
            int page, int pages, int prevButton, int nextButton, boolean confirmation) implements CustomPacketPayload {
        /**
         * A window: title, content parts, input fields, buttons and paging data, with a 1 MiB
         * registered size limit.
         */
        public static final Type<Open> TYPE = UiProto.id("open");
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = StreamCodec.of(
                Open::write, Open::read);

        /**
         * Field order here must match read() exactly, since nothing on the wire marks where one
         * part ends and the next begins.
         */
        private static void write(RegistryFriendlyByteBuf b, Open v) {
            b.writeVarInt(v.id);
            comp(b, v.title);
            b.writeVarInt(v.parts.size());
            // Each part is its text followed by its item, with no count limit on write.
            for (var p : v.parts) { comp(b, p.text()); item(b, p.item()); }
            b.writeVarInt(v.fields.size());
            for (var f : v.fields) {
                b.writeVarInt(f.kind());
                // The key is written with the STR limit but is not passed through cut first.
                b.writeUtf(f.key(), STR);
                comp(b, f.label());
                // The initial value is cut to 4096 chars, matching the decoder's limit.
                b.writeUtf(cut(f.initial(), 4096), 4096);
                b.writeVarInt(f.maxLength());
                b.writeVarInt(f.lines());
                b.writeVarInt(f.options().size());
                // Option ids are cut to STR; each label follows its id.
                for (var o : f.options()) { b.writeUtf(cut(o.id(), STR), STR); comp(b, o.label()); }
                // The slider range floats are written for every field, whatever its kind, so the
                // layout stays fixed.
                b.writeFloat(f.from());
                b.writeFloat(f.to());
                b.writeFloat(f.step());
            }
            b.writeVarInt(v.buttons.size());
            for (var btn : v.buttons) {
                comp(b, btn.label());
                b.writeBoolean(btn.tooltip().isPresent());
                btn.tooltip().ifPresent(t -> comp(b, t));
                b.writeVarInt(btn.width());
                b.writeBoolean(btn.active());
                item(b, btn.icon());
            }
            b.writeVarInt(v.columns);
            comp(b, v.exitLabel);
            b.writeBoolean(v.back);
            b.writeBoolean(v.info.isPresent());
            v.info.ifPresent(t -> comp(b, t));
            b.writeVarInt(v.page);
            b.writeVarInt(v.pages);
            // Shifting by one sends -1 as 0, a single byte, where a negative varint takes five.
            // read() subtracts the 1 again.
            b.writeVarInt(v.prevButton + 1);
            b.writeVarInt(v.nextButton + 1);
            b.writeBoolean(v.confirmation);
        }

        /**
         * Caps: 512 parts, 64 fields, 256 options per field and 512 buttons; limit() throws above
         * these.
         */
        private static Open read(RegistryFriendlyByteBuf b) {
            int id = b.readVarInt();
            Component title = comp(b);
            List<Part> parts = new ArrayList<>();
            int np = limit(b.readVarInt(), 512);
            for (int i = 0; i < np; i++) parts.add(new Part(comp(b), item(b)));
            List<Field> fields = new ArrayList<>();
            int nf = limit(b.readVarInt(), 64);
            for (int i = 0; i < nf; i++) {
                int kind = b.readVarInt();
                String key = b.readUtf(STR);
                Component label = comp(b);
                String initial = b.readUtf(4096);
                int max = b.readVarInt(), lines = b.readVarInt();
                int no = limit(b.readVarInt(), 256);
                List<Option> opts = new ArrayList<>();
                for (int k = 0; k < no; k++) opts.add(new Option(b.readUtf(STR), comp(b)));
                // Java evaluates arguments left to right, so the three readFloat calls fill from,
                // to and step in write order.
                fields.add(new Field(kind, key, label, initial, max, lines, opts,
                        b.readFloat(), b.readFloat(), b.readFloat()));
            }
            List<Btn> buttons = new ArrayList<>();
            int nb = limit(b.readVarInt(), 512);
            for (int i = 0; i < nb; i++) {
                Component label = comp(b);
                Optional<Component> tip = b.readBoolean() ? Optional.of(comp(b)) : Optional.empty();
                // The argument order width, active, icon also relies on left-to-right evaluation
                // to match the write order.
                buttons.add(new Btn(label, tip, b.readVarInt(), b.readBoolean(), item(b)));
            }
            int columns = b.readVarInt();
            Component exit = comp(b);
            boolean back = b.readBoolean();
            Optional<Component> info = b.readBoolean() ? Optional.of(comp(b)) : Optional.empty();
            int page = b.readVarInt(), pages = b.readVarInt();
            // Undoes the +1 shift, so a 0 on the wire becomes -1 again.
            int prev = b.readVarInt() - 1, next = b.readVarInt() - 1;
            return new Open(id, title, parts, fields, buttons, columns, exit, back,
                    info, page, pages, prev, next, b.readBoolean());
        }

        /**
         * Throws for negative counts or counts above max, before any element is read.
         */
        private static int limit(int n, int max) {
            if (n < 0 || n > max) throw new IllegalArgumentException("Слишком много элементов: " + n);
            return n;
        }

        public Type<Open> type() { return TYPE; }
    }

    /** = Open с портабельной записью предметов (см. portably). */
    public record Open2(Open open) implements CustomPacketPayload {
        /**
         * Same wire layout as Open, but every item inside it — part items and button icons — uses
         * the portable stack format.
         */
        public static final Type<Open2> TYPE = id("open2");
        /**
         * The encoder's Supplier returns null only because portably() requires a result.
         * Open.CODEC does the real encoding while the flag is set.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Open2> CODEC = StreamCodec.of(
                (b, v) -> portably(() -> { Open.CODEC.encode(b, v.open); return null; }),
                b -> new Open2(portably(() -> Open.CODEC.decode(b))));
        public Type<Open2> type() { return TYPE; }
    }

    /** = Welcome с портабельной записью предметов (см. Open2). */
    public record Welcome2(Welcome welcome) implements CustomPacketPayload {
        /**
         * Same wire layout as Welcome; the menu icons are written and read in the portable form.
         */
        public static final Type<Welcome2> TYPE = id("welcome2");
        public static final StreamCodec<RegistryFriendlyByteBuf, Welcome2> CODEC = StreamCodec.of(
                (b, v) -> portably(() -> { Welcome.CODEC.encode(b, v.welcome); return null; }),
                b -> new Welcome2(portably(() -> Welcome.CODEC.decode(b))));
        public Type<Welcome2> type() { return TYPE; }
    }

    /** S→C: закрыть окно. */
    public record Close(int id) implements CustomPacketPayload {
        /**
         * Carries only the window id as a varint.
         */
        public static final Type<Close> TYPE = UiProto.id("close");
        public static final StreamCodec<FriendlyByteBuf, Close> CODEC =
                StreamCodec.of((b, v) -> b.writeVarInt(v.id), b -> new Close(b.readVarInt()));

        public Type<Close> type() { return TYPE; }
    }

    /** S→C: значение по ключу (число и текст). */
    public record State(String key, long number, Component text) implements CustomPacketPayload {
        /**
         * Key cut to STR, number as a varint long, and text as a component (empty when null).
         */
        public static final Type<State> TYPE = id("state");
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeUtf(cut(v.key, STR), STR);
                    b.writeVarLong(v.number);
                    comp(b, v.text);
                },
                b -> new State(b.readUtf(STR), b.readVarLong(), comp(b)));

        public Type<State> type() { return TYPE; }
    }

    /** S→C: результат запроса request. */
    public record Reply(int request, boolean ok, Component text) implements CustomPacketPayload {
        /**
         * request is the number the client sent in Run; ok and text carry the outcome.
         */
        public static final Type<Reply> TYPE = id("reply");
        public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC = StreamCodec.of(
                (b, v) -> { b.writeVarInt(v.request); b.writeBoolean(v.ok); comp(b, v.text); },
                b -> new Reply(b.readVarInt(), b.readBoolean(), comp(b)));

        public Type<Reply> type() { return TYPE; }
    }

    // ===== логотип/карточка/список/гайд =====

    /** S→C: логотип — короткий текст, sha1 и PNG (до LOGO_MAX байт). */
    public record Logo(String text, String sha1, byte[] png) implements CustomPacketPayload {
        /**
         * Text is cut to 8 chars and sha1 to 40, the length of a hex SHA-1 digest. The writer
         * sends the PNG array as is, and the reader rejects arrays longer than LOGO_MAX.
         */
        public static final Type<Logo> TYPE = id("logo");
        public static final StreamCodec<FriendlyByteBuf, Logo> CODEC = StreamCodec.of(
                (b, v) -> { b.writeUtf(cut(v.text, 8), 8); b.writeUtf(cut(v.sha1, 40), 40); b.writeByteArray(v.png); },
                b -> new Logo(b.readUtf(8), b.readUtf(40), b.readByteArray(LOGO_MAX)));
        public Type<Logo> type() { return TYPE; }
    }

    /** C→S: нажатие кнопки окна вместе со значениями полей. */
    public record Click(int window, int button, CompoundTag values) implements CustomPacketPayload {
        /**
         * Field values travel as one NBT compound through the standard COMPOUND_TAG codec.
         */
        public static final Type<Click> TYPE = id("click");
        public static final StreamCodec<FriendlyByteBuf, Click> CODEC = StreamCodec.of(
                (b, v) -> { b.writeVarInt(v.window); b.writeVarInt(v.button); ByteBufCodecs.COMPOUND_TAG.encode(b, v.values); },
                b -> new Click(b.readVarInt(), b.readVarInt(), ByteBufCodecs.COMPOUND_TAG.decode(b)));
        public Type<Click> type() { return TYPE; }
    }

    /** C→S: окно закрыто. */
    public record Closed(int window) implements CustomPacketPayload {
        /**
         * Carries only the window id as a varint.
         */
        public static final Type<Closed> TYPE = id("closed");
        public static final StreamCodec<FriendlyByteBuf, Closed> CODEC =
                StreamCodec.of((b, v) -> b.writeVarInt(v.window), b -> new Closed(b.readVarInt()));
        public Type<Closed> type() { return TYPE; }
    }

    /** C→S: выполнить команду; ответ приходит в Reply с тем же request. */
    public record Run(int request, String command) implements CustomPacketPayload {
        /**
         * The command is cut to CMD chars before writing, so an over-long command is shortened
         * rather than rejected.
         */
        public static final Type<Run> TYPE = id("run");
        public static final StreamCodec<FriendlyByteBuf, Run> CODEC = StreamCodec.of(
                (b, v) -> { b.writeVarInt(v.request); b.writeUtf(cut(v.command, CMD), CMD); },
                b -> new Run(b.readVarInt(), b.readUtf(CMD)));
        public Type<Run> type() { return TYPE; }
    }

    /** C→S: запасной вариант для окна window. */
    public record Fallback(int window) implements CustomPacketPayload {
        /**
         * Carries only the window id as a varint.
         */
        public static final Type<Fallback> TYPE = id("fallback");
        public static final StreamCodec<FriendlyByteBuf, Fallback> CODEC =
                StreamCodec.of((b, v) -> b.writeVarInt(v.window), b -> new Fallback(b.readVarInt()));
        public Type<Fallback> type() { return TYPE; }
    }

    /** C→S: запрос карточки по имени. */
    public record CardRequest(String name) implements CustomPacketPayload {
        /**
         * The name is cut to 16 chars, matching the decoder's limit.
         */
        public static final Type<CardRequest> TYPE = id("card_request");
        public static final StreamCodec<FriendlyByteBuf, CardRequest> CODEC = StreamCodec.of(
                (b, v) -> b.writeUtf(cut(v.name, 16), 16), b -> new CardRequest(b.readUtf(16)));
        public Type<CardRequest> type() { return TYPE; }
    }

    /** S→C: карточка — до 32 строк; {@code found=false} — карточка не найдена. */
    public record Card(String name, boolean found, List<Component> lines) implements CustomPacketPayload {
        /**
         * Name, found flag, then at most CARD_LINES component lines.
         */
        public static final Type<Card> TYPE = id("card");
        public static final StreamCodec<RegistryFriendlyByteBuf, Card> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeUtf(cut(v.name, 16), 16);
                    b.writeBoolean(v.found);
                    // subList is a view of the first 32 lines, so longer cards are cut without
                    // copying.
                    var lines = v.lines.size() > CARD_LINES ? v.lines.subList(0, CARD_LINES) : v.lines;
                    b.writeVarInt(lines.size());
                    for (var c : lines) comp(b, c);
                },
                b -> {
                    String name = b.readUtf(16);
                    boolean found = b.readBoolean();
                    int n = b.readVarInt();
                    // Rejects counts outside 0..32 before allocating the list.
                    if (n < 0 || n > CARD_LINES) throw new IllegalArgumentException("Карточка в " + n + " строк");
                    var lines = new ArrayList<Component>(n);
                    for (int i = 0; i < n; i++) lines.add(comp(b));
                    return new Card(name, found, lines);
                });
        public Type<Card> type() { return TYPE; }
    }

    /** S→C: список ников (до 20000). */
    public record Names(List<String> names) implements CustomPacketPayload {
        /**
         * Each name is cut to 16 chars. The writer sends at most 20,000 names, the same cap the
         * reader enforces.
         */
        public static final Type<Names> TYPE = id("names");
        public static final StreamCodec<FriendlyByteBuf, Names> CODEC = StreamCodec.of(
                (b, v) -> list(b, v.names.size() > NAMES_MAX ? v.names.subList(0, NAMES_MAX) : v.names,
                        (bb, n) -> bb.writeUtf(cut(n, 16), 16)),
                b -> new Names(list(b, NAMES_MAX, bb -> bb.readUtf(16))));
        public Type<Names> type() { return TYPE; }
    }

    /** Подсказка гайда: цель и текст. */
    public record Hint(String target, Component text) {}

    /** S→C: шаг гайда (window — номер окна или GUIDE_HUB = -1). */
    public record Guide(int window, String key, List<Hint> hints) implements CustomPacketPayload {
        /**
         * Hints are capped on both sides at GUIDE_HINTS (16).
         */
        public static final Type<Guide> TYPE = id("guide");
        public static final StreamCodec<RegistryFriendlyByteBuf, Guide> CODEC = StreamCodec.of(
                (b, v) -> {
                    // Example: GUIDE_HUB (-1) goes on the wire as 0 and window 3 as 4, so no
                    // negative varint is sent.
                    b.writeVarInt(v.window + 1);
                    b.writeUtf(cut(v.key, STR), STR);
                    // At most GUIDE_HINTS hints are sent, the same as the reader's cap.
                    var hints = v.hints.size() > GUIDE_HINTS ? v.hints.subList(0, GUIDE_HINTS) : v.hints;
                    b.writeVarInt(hints.size());
                    for (var h : hints) { b.writeUtf(cut(h.target(), STR), STR); comp(b, h.text()); }
                },
                b -> {
                    // Reverses the shift: 0 becomes GUIDE_HUB.
                    int window = b.readVarInt() - 1;
                    String key = b.readUtf(STR);
                    int n = b.readVarInt();
                    // Rejects counts outside 0..16 before allocating.
                    if (n < 0 || n > GUIDE_HINTS) throw new IllegalArgumentException("Гайд в " + n + " шагов");
                    var hints = new ArrayList<Hint>(n);
                    for (int i = 0; i < n; i++) hints.add(new Hint(b.readUtf(STR), comp(b)));
                    return new Guide(window, key, hints);
                });
        public Type<Guide> type() { return TYPE; }
    }

    /** Коробка подсветки: блочные координаты двух углов, цвет и подпись. */
    public record Box(int x1, int y1, int z1, int x2, int y2, int z2, int argb, String label) {}

    /** S→C: подсветка — коробки под ключом; пустой список убирает ключ. */
    public record Outlines(String key, List<Box> boxes) implements CustomPacketPayload {
        /**
         * Coordinates and colour travel as plain varints. An argb with its top bit set is a
         * negative int and takes five bytes.
         */
        public static final Type<Outlines> TYPE = id("outlines");
        public static final StreamCodec<FriendlyByteBuf, Outlines> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeUtf(cut(v.key, STR), STR);
                    // Only the first 256 boxes are sent, which matches the reader's cap.
                    list(b, v.boxes.size() > OUTLINE_BOXES ? v.boxes.subList(0, OUTLINE_BOXES) : v.boxes, (bb, x) -> {
                        bb.writeVarInt(x.x1()); bb.writeVarInt(x.y1()); bb.writeVarInt(x.z1());
                        bb.writeVarInt(x.x2()); bb.writeVarInt(x.y2()); bb.writeVarInt(x.z2());
                        bb.writeVarInt(x.argb());
                        bb.writeUtf(cut(x.label(), STR), STR);
                    });
                },
                b -> new Outlines(b.readUtf(STR), list(b, OUTLINE_BOXES, bb -> new Box(
                        bb.readVarInt(), bb.readVarInt(), bb.readVarInt(),
                        bb.readVarInt(), bb.readVarInt(), bb.readVarInt(),
                        bb.readVarInt(), bb.readUtf(STR)))));
        public Type<Outlines> type() { return TYPE; }
    }

    /** Рекомендуемый мод: id, slug на Modrinth, название, описание и моды, без которых он не нужен. */
    public record Rec(String modId, String slug, String title, String about, List<String> ifHas) {}

    /** S→C: моды, которые сервер советует поставить. */
    public record Recommend(List<Rec> mods) implements CustomPacketPayload {
        /**
         * Up to 64 mods. Each about text is cut to CMD chars, and each ifHas list holds up to 16
         * ids; the reader enforces both counts.
         */
        public static final Type<Recommend> TYPE = id("recommend");
        public static final StreamCodec<FriendlyByteBuf, Recommend> CODEC = StreamCodec.of(
                (b, v) -> list(b, v.mods.size() > RECOMMEND_MODS ? v.mods.subList(0, RECOMMEND_MODS) : v.mods, (bb, r) -> {
                    bb.writeUtf(cut(r.modId(), STR), STR);
                    bb.writeUtf(cut(r.slug(), STR), STR);
                    bb.writeUtf(cut(r.title(), STR), STR);
                    bb.writeUtf(cut(r.about(), CMD), CMD);
                    // The nested list() writes its own count, so the reader reads the ifHas list
                    // in place with its own cap.
                    list(bb, r.ifHas().size() > REC_IF_HAS ? r.ifHas().subList(0, REC_IF_HAS) : r.ifHas(),
                            (b3, id) -> b3.writeUtf(cut(id, STR), STR));
                }),
                b -> new Recommend(list(b, RECOMMEND_MODS, bb -> new Rec(bb.readUtf(STR), bb.readUtf(STR),
                        bb.readUtf(STR), bb.readUtf(CMD), list(bb, REC_IF_HAS, b3 -> b3.readUtf(STR))))));
        /**
         * Each record's type() returns its own static TYPE, which is the key register() bound to
         * the codec.
         */
        public Type<Recommend> type() { return TYPE; }
    }
}

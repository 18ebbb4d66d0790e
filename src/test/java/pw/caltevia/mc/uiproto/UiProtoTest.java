/*
 * Round-trips each protocol record through its codec on a fresh RegistryFriendlyByteBuf and
 * compares the result with equals. It also makes decoders refuse counts and lengths past their
 * caps. trip encodes and decodes in one buffer, and refused lets a test write the wire bytes by
 * hand. open builds a full Open packet with one field of each kind and the caller's prev and next
 * buttons, for the tests to reuse.
 */
package pw.caltevia.mc.uiproto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

import org.junit.jupiter.api.Test;

/** The protocol's codecs on the stand-in buffers: what is written reads back, and the caps hold. */
class UiProtoTest {
    private static <T> T trip(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, value);
        T back = codec.decode(buf);
        // A decoder that reads less than was written leaves bytes behind and fails here, even when
        // the value matches.
        assertFalse(buf.isReadable(), "bytes left over");
        return back;
    }

    private static <T> void refused(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                    Consumer<RegistryFriendlyByteBuf> forged) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        // forged writes the leading fields as the encoder would, then the one count or string that
        // is over its cap.
        forged.accept(buf);
        assertThrows(RuntimeException.class, () -> codec.decode(buf));
    }

    static UiProto.Open open(List<UiProto.Part> parts, int prev, int next) {
        // One field of each kind, with every value carried as a string, even the toggle's true and
        // the slider's 2.5.
        List<UiProto.Field> fields = List.of(
                new UiProto.Field(UiProto.FIELD_TEXT, "name", Component.literal("Name"), "Steve", 16, 1, List.of(), 0, 0, 0),
                new UiProto.Field(UiProto.FIELD_TOGGLE, "on", Component.literal("On"), "true", 0, 1, List.of(), 0, 0, 0),
                new UiProto.Field(UiProto.FIELD_CHOICE, "c", Component.literal("Pick"), "b", 0, 1,
                        List.of(new UiProto.Option("a", Component.literal("A")), new UiProto.Option("b", Component.literal("B"))), 0, 0, 0),
                new UiProto.Field(UiProto.FIELD_SLIDER, "s", Component.literal("Slide"), "2.5", 0, 1, List.of(), 0, 10, 0.5f));
        // The buttons cover a present and an empty tooltip, and an empty and a real item stack.
        List<UiProto.Btn> buttons = List.of(
                new UiProto.Btn(Component.literal("Buy").withStyle(ChatFormatting.GREEN), Optional.of(Component.literal("tip")), 80, true, ItemStack.EMPTY),
                new UiProto.Btn(Component.literal("Gem"), Optional.empty(), 0, false, new ItemStack(Items.DIAMOND, 3)));
        return new UiProto.Open(7, Component.translatable("rozb_ui.bank.title"), parts, fields, buttons, 2,
                Component.literal("Exit"), true, Optional.of(Component.literal("info")), 2, 3, prev, next, true);
    }

    @Test
    void openAndGuideReadBackWhatWasWritten() {
        var parts = List.of(new UiProto.Part(Component.literal("Hello").withStyle(ChatFormatting.RED), ItemStack.EMPTY),
                new UiProto.Part(Component.literal("Ore"), new ItemStack(Items.DEEPSLATE_DIAMOND_ORE, 5)));
        // -1 (no such button) and 0 both survive the +1 shift on the wire.
        for (int[] pn : new int[][] {{-1, 0}, {0, -1}, {4, 5}}) {
            var o = open(parts, pn[0], pn[1]);
            assertEquals(o, trip(UiProto.Open.CODEC, o));
        }
        var guide = new UiProto.Guide(UiProto.GUIDE_HUB, "hub", List.of(new UiProto.Hint("spawn", Component.literal("Go"))));
        assertEquals(guide, trip(UiProto.Guide.CODEC, guide));
        var close = new UiProto.Close(3);
        assertEquals(close, trip(UiProto.Close.CODEC, close));
    }

    @Test
    void portableFormCarriesNameLoreProfileAndGlint() {
        ItemStack head = new ItemStack(Items.PLAYER_HEAD, 2);
        head.set(DataComponents.CUSTOM_NAME, Component.literal("Steve's head"));
        List<Component> lore = new ArrayList<>();
        for (int i = 0; i < 40; i++) lore.add(Component.literal("line " + i));
        head.set(DataComponents.LORE, new ItemLore(lore));
        UUID id = UUID.randomUUID();
        // A resolved profile with an id and a textures property, both checked after the read.
        head.set(DataComponents.PROFILE, ResolvableProfile.createResolved(new GameProfile(id, "Steve",
                new PropertyMap(ImmutableMultimap.of("textures", new Property("textures", "abc"))))));
        head.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        ItemStack named = new ItemStack(Items.PAPER);
        // An unresolved profile with only a name, on an item other than a head.
        named.set(DataComponents.PROFILE, ResolvableProfile.createUnresolved("Alex"));

        var o2 = new UiProto.Open2(open(List.of(new UiProto.Part(Component.literal("x"), head)), -1, -1));
        // The head travels inside Open2 as the item of its one part.
        ItemStack back = trip(UiProto.Open2.CODEC, o2).open().parts().get(0).item();
        assertTrue(back.is(Items.PLAYER_HEAD));
        assertEquals(2, back.getCount());
        assertEquals("Steve's head", back.get(DataComponents.CUSTOM_NAME).getString());
        // Of the 40 lore lines written, only the first 32 come back.
        assertEquals(lore.subList(0, 32), back.get(DataComponents.LORE).lines());
        GameProfile gp = back.get(DataComponents.PROFILE).partialProfile();
        assertEquals(id, gp.id());
        assertEquals("abc", gp.properties().get("textures").iterator().next().value());
        assertTrue(back.hasFoil());

        var w2 = new UiProto.Welcome2(new UiProto.Welcome(4, "Srv", List.of(
                new UiProto.MenuEntry("t", Component.literal("T"), Component.literal("tip"), named, "cmd"))));
        ItemStack icon = trip(UiProto.Welcome2.CODEC, w2).welcome().menu().get(0).icon();
        assertEquals(Optional.of("Alex"), icon.get(DataComponents.PROFILE).name());
        // No glint override was set on the paper, so none appears after the read.
        assertFalse(icon.hasFoil());
    }

    @Test
    void helloIsCutToItsBudgetAndModCount() {
        List<UiProto.ModInfo> small = new ArrayList<>();
        // With 501 small mods, a list of 500 fits untruncated while all 501 still give 500 with
        // truncated set, so 500 is the count cap and truncated marks any mod left out.
        for (int i = 0; i < 501; i++) small.add(new UiProto.ModInfo("m" + i, "M", "1"));
        var exact = UiProto.Hello.fit(4, "1", "26.2", "0.17", small.subList(0, 500));
        assertEquals(500, exact.mods().size());
        assertFalse(exact.truncated());
        var over = UiProto.Hello.fit(4, "1", "26.2", "0.17", small);
        assertEquals(500, over.mods().size());
        assertTrue(over.truncated());

        String s64 = "x".repeat(64);
        var big = UiProto.Hello.fit(4, "1", "26.2", "0.17",
                Collections.nCopies(60, new UiProto.ModInfo(s64 + "more", s64, s64)));
        // Each mod costs 64*9+3 = 579 of the 29 000 bytes: 50 fit.
        assertEquals(50, big.mods().size());
        // The id comes back as 64 x's, cut to 64 characters before the budget is counted.
        assertEquals(s64, big.mods().get(0).id());
        assertTrue(big.truncated());
        // The fitted Hello reads back equal, so the cut values are what goes on the wire.
        assertEquals(big, trip(UiProto.Hello.CODEC, big));
    }

    @Test
    void overLongListsAndStringsAreRefusedWhenRead() {
        // This and the next five forged packets each end in a count one past its cap: 513 for
        // Open, 65 for Welcome, 33 for Card, 17 for Guide, 20 001 for Names and 501 for Hello.
        refused(UiProto.Open.CODEC, b -> { b.writeVarInt(1); UiProto.comp(b, Component.empty()); b.writeVarInt(513); });
        refused(UiProto.Welcome.CODEC, b -> { b.writeVarInt(4); b.writeUtf("S"); b.writeVarInt(65); });
        refused(UiProto.Card.CODEC, b -> { b.writeUtf("Steve"); b.writeBoolean(true); b.writeVarInt(33); });
        refused(UiProto.Guide.CODEC, b -> { b.writeVarInt(0); b.writeUtf("k"); b.writeVarInt(17); });
        refused(UiProto.Names.CODEC, b -> b.writeVarInt(20_001));
        refused(UiProto.Hello.CODEC, b -> { b.writeVarInt(4); b.writeUtf("1"); b.writeUtf("2"); b.writeUtf("3"); b.writeVarInt(501); });
        // The last four go one past the named constants CMD, LOGO_MAX, OUTLINE_BOXES and
        // RECOMMEND_MODS, so they follow a change to any of them.
        refused(UiProto.Run.CODEC, b -> { b.writeVarInt(1); b.writeUtf("x".repeat(UiProto.CMD + 1)); });
        refused(UiProto.Logo.CODEC, b -> { b.writeUtf("27"); b.writeUtf(""); b.writeByteArray(new byte[UiProto.LOGO_MAX + 1]); });
        refused(UiProto.Outlines.CODEC, b -> { b.writeUtf("k"); b.writeVarInt(UiProto.OUTLINE_BOXES + 1); });
        refused(UiProto.Recommend.CODEC, b -> b.writeVarInt(UiProto.RECOMMEND_MODS + 1));
    }

    @Test
    void outlinesAndRecommendReadBackWhatWasWritten() {
        // Negative coordinates, an alpha of 0x80, an all-zero box and an empty label all read
        // back.
        var o = new UiProto.Outlines("plot", List.of(new UiProto.Box(-5, 60, 3, 10, 64, -2, 0xFFFF0000, "Plot"),
                new UiProto.Box(0, 0, 0, 0, 0, 0, 0x8000FF00, "")));
        assertEquals(o, trip(UiProto.Outlines.CODEC, o));
        // One recommendation has an empty description and an empty last list, the other a one-item
        // list.
        var r = new UiProto.Recommend(List.of(new UiProto.Rec("sodium", "sodium", "Sodium", "Faster", List.of()),
                new UiProto.Rec("iris", "iris", "Iris", "", List.of("sodium"))));
        assertEquals(r, trip(UiProto.Recommend.CODEC, r));
    }
}

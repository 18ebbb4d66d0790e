// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the item components the mod uses.
package net.minecraft.core.component;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caps (IllegalArgumentException on write, IllegalStateException on read): 256 lore lines,
 * 16 profile properties, profile names 16 chars.
 */
public final class DataComponents {
    private static final Map<Identifier, DataComponentType<?>> BY_ID = new ConcurrentHashMap<>();

    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            ComponentSerialization.STREAM_CODEC);
    public static final DataComponentType<ItemLore> LORE = register("lore", StreamCodec.of(
            (buf, lore) -> {
                writeCount(buf, lore.lines().size(), 256);
                for (Component line : lore.lines()) ComponentSerialization.STREAM_CODEC.encode(buf, line);
            },
            buf -> {
                List<Component> lines = new ArrayList<>();
                for (int i = count(buf, 256); i > 0; i--) lines.add(ComponentSerialization.STREAM_CODEC.decode(buf));
                return new ItemLore(lines);
            }));
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", StreamCodec.of(
            DataComponents::writeProfile, DataComponents::readProfile));
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override",
            StreamCodec.of((buf, v) -> buf.writeBoolean(v), buf -> buf.readBoolean()));

    private DataComponents() {}

    /** Host: the component type with that id, or null. */
    public static DataComponentType<?> byId(Identifier id) {
        // Looks in this class's own map; Minecraft keeps component types in a built-in registry
        // and has no such lookup here.
        return BY_ID.get(id);
    }

    private static <T> DataComponentType<T> register(String path, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        DataComponentType<T> type = new DataComponentType<>(Identifier.withDefaultNamespace(path), codec);
        BY_ID.put(type.id(), type);
        return type;
    }

    private static void writeCount(RegistryFriendlyByteBuf buf, int n, int max) {
        if (n > max) throw new IllegalArgumentException("List of " + n + " (max " + max + ")");
        buf.writeVarInt(n);
    }

    private static int count(RegistryFriendlyByteBuf buf, int max) {
        int n = buf.readVarInt();
        if (n < 0 || n > max) throw new IllegalStateException("List of " + n + " (max " + max + ")");
        return n;
    }

    private static void writeProfile(RegistryFriendlyByteBuf buf, ResolvableProfile p) {
        GameProfile gp = p.partialProfile();
        buf.writeBoolean(p.isResolved());
        buf.writeBoolean(gp.id() != null);
        if (gp.id() != null) buf.writeUUID(gp.id());
        buf.writeBoolean(gp.name() != null);
        if (gp.name() != null) buf.writeUtf(gp.name(), 16);
        writeCount(buf, gp.properties().asMultimap().size(), 16);
        // Each property goes as name and value only, so readProfile rebuilds properties without
        // signatures; Minecraft's profile codec also carries a property's optional signature.
        for (Property prop : gp.properties().asMultimap().values()) {
            buf.writeUtf(prop.name(), 64);
            buf.writeUtf(prop.value(), 32767);
        }
    }

    private static ResolvableProfile readProfile(RegistryFriendlyByteBuf buf) {
        boolean resolved = buf.readBoolean();
        UUID id = buf.readBoolean() ? buf.readUUID() : null;
        String name = buf.readBoolean() ? buf.readUtf(16) : null;
        Multimap<String, Property> props = ArrayListMultimap.create();
        for (int i = count(buf, 16); i > 0; i--) {
            Property prop = new Property(buf.readUtf(64), buf.readUtf(32767));
            props.put(prop.name(), prop);
        }
        return resolved ? ResolvableProfile.createResolved(new GameProfile(id, name, new PropertyMap(props)))
                : ResolvableProfile.createUnresolved(name);
    }
}

// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item, a count and its data components.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    /**
     * VarInt count (0 = empty), then the item id and a VarInt count of components, each as its id
     * and its own codec. Reads fail with IllegalStateException on an unknown item or component id
     * or more than 64 components.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            ItemStack::write, ItemStack::read);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item == null ? Items.AIR : item;
        this.count = count;
    }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }

    /** AIR when empty. */
    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public boolean is(Item other) { return getItem() == other; }

    /** The value, or null when unset. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    /** Sets (or, with null, removes) the value; returns the old one. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /**
     * get and has see only components set on this stack, unlike Minecraft, where the item's
     * default components show through too, so an unset type gives null or false here.
     */
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    /** True when ENCHANTMENT_GLINT_OVERRIDE is true. */
    public boolean hasFoil() { return Boolean.TRUE.equals(get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE)); }

    /** CUSTOM_NAME, else the item's name. */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName();
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.components.putAll(components);
        return c;
    }

    /** Host convenience: same item, count and components (all empty stacks are equal). */
    @Override public boolean equals(Object o) {
        // Minecraft's ItemStack does not override equals or hashCode, so stacks there compare by
        // identity. This value equality exists only in the stub.
        if (!(o instanceof ItemStack s)) return false;
        if (isEmpty() || s.isEmpty()) return isEmpty() && s.isEmpty();
        return item == s.item && count == s.count && components.equals(s.components);
    }

    @Override public int hashCode() { return isEmpty() ? 0 : Objects.hash(item, count, components); }

    @Override public String toString() { return getCount() + " " + getItem() + (components.isEmpty() ? "" : " " + components); }

    private static void write(RegistryFriendlyByteBuf buf, ItemStack s) {
        if (s.isEmpty()) {
            buf.writeVarInt(0);
            return;
        }
        buf.writeVarInt(s.count);
        Identifier id = BuiltInRegistries.ITEM.getKey(s.item);
        if (id == null) throw new IllegalArgumentException("Unregistered item " + s.item);
        // The item goes out as its id text and components as their id text, unlike Minecraft,
        // whose codec sends numeric registry ids and a component patch against the item's
        // defaults.
        buf.writeUtf(id.toString());
        buf.writeVarInt(s.components.size());
        s.components.forEach((type, value) -> writeComponent(buf, type, value));
    }

    @SuppressWarnings("unchecked")
    private static <T> void writeComponent(RegistryFriendlyByteBuf buf, DataComponentType<T> type, Object value) {
        buf.writeUtf(type.id().toString());
        type.streamCodec().encode(buf, (T) value);
    }

    private static ItemStack read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        String key = buf.readUtf();
        Identifier id = Identifier.tryParse(key);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        if (item == null) throw new IllegalStateException("Unknown item " + key);
        ItemStack s = new ItemStack(item, count);
        int n = buf.readVarInt();
        if (n < 0 || n > 64) throw new IllegalStateException("Stack with " + n + " components");
        for (int i = 0; i < n; i++) {
            String typeKey = buf.readUtf();
            Identifier typeId = Identifier.tryParse(typeKey);
            DataComponentType<?> type = typeId == null ? null : DataComponents.byId(typeId);
            if (type == null) throw new IllegalStateException("Unknown component " + typeKey);
            s.components.put(type, type.streamCodec().decode(buf));
        }
        return s;
    }
}

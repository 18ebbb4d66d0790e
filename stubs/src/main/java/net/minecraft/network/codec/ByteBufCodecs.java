// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: the CompoundTag codec.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    /**
     * Own binary form: VarInt entry count, then per entry a type byte (0 boolean, 1 int, 2 long,
     * 3 float, 4 string), the key and the value. Strings are capped at 32767 chars; reads fail with
     * IllegalStateException on over 4096 entries or an unknown type byte.
     */
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(ByteBufCodecs::writeTag,
            ByteBufCodecs::readTag);

    private ByteBufCodecs() {}

    private static void writeTag(ByteBuf out, CompoundTag tag) {
        FriendlyByteBuf buf = out instanceof FriendlyByteBuf f ? f : new FriendlyByteBuf();
        buf.writeVarInt(tag.size());
        for (String key : tag.keySet()) {
            Object v = tag.get(key);
            // Any value other than a boolean, int, long or float gets type 4 and is cast to
            // String, so nested compounds and lists, which Minecraft's NBT codec carries, have no
            // encoding in this stub.
            buf.writeByte(v instanceof Boolean ? 0 : v instanceof Integer ? 1 : v instanceof Long ? 2
                    : v instanceof Float ? 3 : 4);
            buf.writeUtf(key);
            switch (v) {
                case Boolean b -> buf.writeBoolean(b);
                case Integer i -> buf.writeVarInt(i);
                case Long l -> buf.writeLong(l);
                case Float f -> buf.writeFloat(f);
                default -> buf.writeUtf((String) v);
            }
        }
        if (buf != out) out.writeBytes(buf);
    }

    private static CompoundTag readTag(ByteBuf in) {
        FriendlyByteBuf buf = in instanceof FriendlyByteBuf f ? f : new FriendlyByteBuf(ByteBufUtil.getBytes(in));
        int n = buf.readVarInt();
        if (n < 0 || n > 4096) throw new IllegalStateException("CompoundTag with " + n + " entries");
        CompoundTag tag = new CompoundTag();
        for (int i = 0; i < n; i++) {
            int type = buf.readByte();
            String key = buf.readUtf();
            switch (type) {
                case 0 -> tag.putBoolean(key, buf.readBoolean());
                case 1 -> tag.putInt(key, buf.readVarInt());
                case 2 -> tag.putLong(key, buf.readLong());
                case 3 -> tag.putFloat(key, buf.readFloat());
                case 4 -> tag.putString(key, buf.readUtf());
                default -> throw new IllegalStateException("Unknown tag type " + type);
            }
        }
        if (buf != in) in.skipBytes(buf.readerIndex());
        return tag;
    }
}

// Stand-in for Minecraft's net.minecraft.network.codec.StreamCodec: a paired buffer encoder and decoder.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamEncoder<B, V>, StreamDecoder<B, V> {
    @Override void encode(B buf, V value);

    @Override V decode(B buf);

    /** The one two-argument factory: encoder first, then decoder. */
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public void encode(B buf, V value) { encoder.encode(buf, value); }

            @Override public V decode(B buf) { return decoder.decode(buf); }
        };
    }
}

// Stands in for DataFixerUpper's Codec: names the kind of a value an entity saves.
package com.mojang.serialization;

import java.util.stream.LongStream;

/**
 * Unlike DataFixerUpper's Codec, this one only carries a name and cannot encode or decode.
 */
public interface Codec<A> {
    Codec<Integer> INT = named("int");
    Codec<Boolean> BOOL = named("bool");
    Codec<Float> FLOAT = named("float");
    Codec<LongStream> LONG_STREAM = named("long_stream");

    String name();

    static <A> Codec<A> named(String name) { return () -> name; }
}

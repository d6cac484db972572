// Stand-in for Mojang's DataFixerUpper (not served): turns a value into a format's data and back.
package com.mojang.serialization;

public interface Codec<A> {

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}

/* Stand-in of DataFixerUpper's Codec for Confee's build and tests: only decoding, as Confee calls it. */
package com.mojang.serialization;

public interface Codec<A> {

    /** Decodes {@code input}, read through {@code ops}; an error result when it does not fit. */
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}

/* Stand-in of DataFixerUpper's DynamicOps for Confee's build and tests: reads the values a codec decodes. */
package com.mojang.serialization;

import java.util.Map;

public interface DynamicOps<T> {

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    /** The entries of a map value, by key. */
    DataResult<Map<String, T>> getMap(T input);
}

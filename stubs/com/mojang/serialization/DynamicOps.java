// Stand-in for Mojang's DataFixerUpper (not served): a data format, here reduced to a map of plain values
// (strings, numbers, lists and maps) going in and out of the format's own type.
package com.mojang.serialization;

import java.util.Map;

public interface DynamicOps<T> {

    T createMap(Map<String, Object> map);

    /** The map a value of the format holds; an error when it holds none. */
    Map<String, Object> getMap(T input);
}

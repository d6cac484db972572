// Stand-in for Minecraft (the host): values under their ids ("minecraft:diamond").
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class Registry<T> {

    private final Map<String, T> byId = new LinkedHashMap<>();
    private final Map<T, String> ids = new IdentityHashMap<>();

    /**
     * A repeated id overwrites here; Minecraft rejects duplicates.
     */
    public <V extends T> V register(String id, V value) {
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    public String getKey(T value) {
        return ids.get(value);
    }

    public Optional<T> get(String id) {
        return Optional.ofNullable(byId.get(id));
    }
}

// Stand-in for Minecraft (the host): named NBT values - here plain strings, numbers, lists and maps.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag implements Tag {

    final LinkedHashMap<String, Object> values;

    public CompoundTag(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public Map<String, Object> values() {
        return values;
    }
}

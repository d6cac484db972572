// Stand-in for Minecraft (the host): NBT as a data format for codecs.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {

    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createMap(Map<String, Object> map) {
        return new CompoundTag(map);
    }

    /**
     * Throws here; the real ops return an error result instead.
     */
    @Override
    public Map<String, Object> getMap(Tag input) {
        if (input instanceof CompoundTag compound) {
            return compound.values;
        }
        throw new IllegalArgumentException("Not a compound tag: " + input);
    }
}

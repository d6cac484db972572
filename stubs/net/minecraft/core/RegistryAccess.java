// Stand-in for Minecraft (the host): the server's registries, as a serialization context.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public final class RegistryAccess {

    public <T> DynamicOps<T> createSerializationContext(DynamicOps<T> ops) {
        return ops;
    }
}

// Stand-in for Minecraft (the host): a dimension of the world.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;

public class Level {

    /**
     * Plain strings here; Minecraft keys dimensions as ResourceKey values.
     */
    public static final String OVERWORLD = "minecraft:overworld";
    public static final String NETHER = "minecraft:the_nether";

    private final String dimension;
    private final RegistryAccess registries;

    public Level(String dimension, RegistryAccess registries) {
        this.dimension = dimension;
        this.registries = registries;
    }

    public String dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }
}

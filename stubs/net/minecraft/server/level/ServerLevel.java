// Stand-in for Minecraft (the host): a dimension of the running server.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {

    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, String dimension) {
        super(dimension, server.registryAccess());
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}

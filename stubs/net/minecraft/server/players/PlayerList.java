// Stand-in for Minecraft (the host): the players online, and where their data is kept.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.PlayerDataStorage;

public class PlayerList {

    /**
     * Stays empty here; Minecraft's fills as players log in.
     */
    private final List<ServerPlayer> players = new ArrayList<>();
    private final PlayerDataStorage playerIo;

    public PlayerList(PlayerDataStorage playerIo) {
        this.playerIo = playerIo;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getGameProfile().name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public PlayerDataStorage getPlayerIo() {
        return playerIo;
    }
}

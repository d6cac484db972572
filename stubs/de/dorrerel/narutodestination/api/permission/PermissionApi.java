// Stand-in for Naruto Destination's API (outside code, not served): permission nodes, each held by the players whose
// permission level reaches the level it was registered with.
package de.dorrerel.narutodestination.api.permission;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

public final class PermissionApi {

    private final Map<String, Integer> levels = new HashMap<>();

    public void register(String node, String description, int defaultLevel) {
        levels.put(node, defaultLevel);
    }

    public boolean has(ServerPlayer player, String node) {
        Integer level = levels.get(node);
        return level != null && player.hasPermissions(level);
    }
}

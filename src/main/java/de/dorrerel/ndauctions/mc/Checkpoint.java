package de.dorrerel.ndauctions.mc;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Moves changes from memory to disk without waiting for a clean shutdown.
 */
public final class Checkpoint {

    private Checkpoint() {
    }

    private static final Set<UUID> players = new LinkedHashSet<>();
    private static boolean book;

    public static void player(final ServerPlayer player) {
        players.add(player.getUUID());
        book = true;
    }

    public static void book() {
        book = true;
    }

    public static void flush(final MinecraftServer server) {
        if (players.isEmpty() && !book) {
            return;
        }
        for (final UUID id : players) {
            final ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                // Both the vanilla player data and ours are written.
                server.getPlayerList().getPlayerIo().save(player);
                Nd.player(player).save();
            }
        }
        if (book) {
            AuctionHouse.saveBook();
        }
        book = false;
        players.clear();
    }

    /** Drop everything pending, without writing it. */
    static void clear() {
        book = false;
        players.clear();
    }
}

package de.dorrerel.ndauctions;

import de.dorrerel.narutodestination.api.NarutoDestinationApi;
import de.dorrerel.ndauctions.core.Listing;
import de.dorrerel.ndauctions.mc.AuctionHouse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The mod on the stand-in server, in a folder of its own: typed lines in, what everyone sees out. */
final class Game implements AutoCloseable {

    private final List<String> out = new ArrayList<>();
    final MinecraftServer server;

    /**
     * With a null config no config file is written here, so the mod starts from whatever is
     * already in the folder.
     */
    Game(Path folder, String config) throws Exception {
        if (config != null) {
            Files.createDirectories(folder.resolve("config/ndauctions"));
            Files.writeString(folder.resolve("config/ndauctions/auctions.json"), config);
        }
        // Every line the server shows lands in out until seen() drains it.
        server = new MinecraftServer(folder, out::add);
        server.start(DestinationAuctions.class);
    }

    /** Each line, then one tick, as the server takes them. */
    Game run(String... lines) {
        for (String line : lines) {
            server.line(line);
            server.tick();
        }
        return this;
    }

    /** Past the next settlement, which runs every 20 ticks. */
    Game settle() {
        for (int i = 0; i < 20; i++) {
            server.tick();
        }
        return this;
    }

    /** Everything shown since the last call. */
    String seen() {
        // Clearing here means each call returns only what was shown since the previous call.
        String seen = String.join("\n", out);
        out.clear();
        return seen;
    }

    ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    long ryo(String name) {
        return NarutoDestinationApi.get().player(player(name)).ryo();
    }

    /**
     * The book is read through the static AuctionHouse, so this sees the book of the server that
     * started last. A missing id throws instead of returning null.
     */
    static Listing listing(String id) {
        return AuctionHouse.book().byId(id).orElseThrow();
    }

    @Override
    public void close() {
        server.stop();
    }
}

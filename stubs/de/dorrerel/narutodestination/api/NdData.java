// Stand-in for Naruto Destination's saved world data (outside code, not served): every wallet, who belongs to which
// affiliation, and each treasury, in <world>/narutodestination/data.json - read at the first use on a server.
package de.dorrerel.narutodestination.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class NdData {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static MinecraftServer loadedFor;
    private static NdData current;

    /** Ryo in each player's wallet, by uuid. */
    public Map<String, Long> wallets = new LinkedHashMap<>();
    /** The affiliation each player belongs to, by uuid. */
    public Map<String, String> affiliations = new LinkedHashMap<>();
    public Map<String, Long> treasuries = new LinkedHashMap<>();

    private static Path file(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("narutodestination").resolve("data.json");
    }

    public static NdData of(MinecraftServer server) {
        if (server != loadedFor) {
            current = new NdData();
            if (Files.exists(file(server))) {
                try (Reader reader = Files.newBufferedReader(file(server))) {
                    current = GSON.fromJson(reader, NdData.class);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            loadedFor = server;
        }
        return current;
    }

    public void save(MinecraftServer server) {
        try {
            Files.createDirectories(file(server).getParent());
            Files.writeString(file(server), GSON.toJson(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

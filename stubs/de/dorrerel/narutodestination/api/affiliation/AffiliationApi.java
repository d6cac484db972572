// Stand-in for Naruto Destination's API (outside code, not served): the villages and organisations, who belongs to
// which, and their treasuries.
package de.dorrerel.narutodestination.api.affiliation;

import de.dorrerel.narutodestination.api.NdData;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class AffiliationApi {

    public record Definition(String id, String kind) {
    }

    private static final Map<String, Definition> DEFINITIONS = Map.of(
            "konoha", new Definition("konoha", "village"), "suna", new Definition("suna", "village"),
            "kiri", new Definition("kiri", "village"), "kumo", new Definition("kumo", "village"),
            "iwa", new Definition("iwa", "village"), "akatsuki", new Definition("akatsuki", "organisation"));

    public Optional<String> affiliationOf(MinecraftServer server, UUID player) {
        return Optional.ofNullable(NdData.of(server).affiliations.get(player.toString()));
    }

    public Optional<Definition> definition(String id) {
        return Optional.ofNullable(DEFINITIONS.get(id));
    }

    /** @return what the treasury took. */
    public long fundTreasury(MinecraftServer server, String id, long amount) {
        if (!DEFINITIONS.containsKey(id) || amount <= 0) {
            return 0;
        }
        NdData data = NdData.of(server);
        data.treasuries.merge(id, amount, (a, b) -> Long.MAX_VALUE - a < b ? Long.MAX_VALUE : a + b);
        data.save(server);
        return amount;
    }

    /** Puts a player into an affiliation ("none": out of any); false for an unknown one. */
    public boolean join(MinecraftServer server, UUID player, String id) {
        NdData data = NdData.of(server);
        if ("none".equals(id)) {
            data.affiliations.remove(player.toString());
        } else if (DEFINITIONS.containsKey(id)) {
            data.affiliations.put(player.toString(), id);
        } else {
            return false;
        }
        data.save(server);
        return true;
    }
}

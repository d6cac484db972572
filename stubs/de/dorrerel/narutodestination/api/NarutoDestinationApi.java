// Stand-in for Naruto Destination's API (outside code, not served): the entry to its permissions, wallets,
// money items and affiliations.
package de.dorrerel.narutodestination.api;

import de.dorrerel.narutodestination.api.affiliation.AffiliationApi;
import de.dorrerel.narutodestination.api.item.ItemApi;
import de.dorrerel.narutodestination.api.permission.PermissionApi;
import de.dorrerel.narutodestination.api.player.NinjaPlayer;
import de.dorrerel.narutodestination.api.ryo.RyoApi;

import net.minecraft.server.level.ServerPlayer;

public final class NarutoDestinationApi {

    private static final NarutoDestinationApi INSTANCE = new NarutoDestinationApi();

    private final PermissionApi permissions = new PermissionApi();
    private final ItemApi items = new ItemApi();
    private final RyoApi ryo = new RyoApi();
    private final AffiliationApi affiliations = new AffiliationApi();

    private NarutoDestinationApi() {
    }

    public static NarutoDestinationApi get() {
        return INSTANCE;
    }

    public PermissionApi permissions() {
        return permissions;
    }

    public NinjaPlayer player(ServerPlayer player) {
        return new NinjaPlayer(player);
    }

    public ItemApi items() {
        return items;
    }

    public RyoApi ryo() {
        return ryo;
    }

    public AffiliationApi affiliations() {
        return affiliations;
    }
}

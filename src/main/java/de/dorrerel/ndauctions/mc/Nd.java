package de.dorrerel.ndauctions.mc;

import de.dorrerel.narutodestination.api.NarutoDestinationApi;
import de.dorrerel.narutodestination.api.affiliation.AffiliationApi;
import de.dorrerel.narutodestination.api.item.ItemApi;
import de.dorrerel.narutodestination.api.permission.PermissionApi;
import de.dorrerel.narutodestination.api.player.NinjaPlayer;
import de.dorrerel.narutodestination.api.ryo.RyoApi;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

/**
 * Everything the features need from the layer underneath, gathered in one place so the features never reach for the static
 * directly.
 */
public final class Nd {

    private Nd() {
    }

    public static final String USE = "auctions.use";
    public static final String TRADE = "auctions.trade";
    public static final String ADMIN = "auctions.admin";

    static NarutoDestinationApi api() {
        return NarutoDestinationApi.get();
    }

    /** Registers the mod's permission nodes. */
    public static void registerPermissions() {
        final PermissionApi perms = Nd.api().permissions();
        perms.register(USE, "Use the auction house: list, bid, buy, collect from your box", 0);
        perms.register(TRADE, "Open a face-to-face trade window with another player", 0);
        perms.register(ADMIN, "Cancel any listing, reload the auction config, list in admin-only mode", 2);
    }

    public static boolean has(final ServerPlayer player, final String node) {
        return Nd.api().permissions().has(player, node);
    }

    public static NinjaPlayer player(final ServerPlayer player) {
        return Nd.api().player(player);
    }

    public static ItemApi items() {
        return Nd.api().items();
    }

    public static RyoApi ryo() {
        return Nd.api().ryo();
    }

    /** What a player could put on the table: their wallet plus everything in their inventory that IS money. */
    public static long affordable(final ServerPlayer player) {
        long total = Nd.player(player).ryo();
        final Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            final long value = ryo().ryoValue(inventory.getItem(slot));
            total = Long.MAX_VALUE - total < value ? Long.MAX_VALUE : total + value;
        }
        return total;
    }

    /**
     * Pays the tax into the treasury of the seller's village, if the seller belongs to one.
     *
     * @return the village that received it, for the notice. Empty if no village received anything.
     */
    public static Optional<String> payTax(final MinecraftServer server, final UUID seller, final long amount) {
        final AffiliationApi affiliations = Nd.api().affiliations();
        final Optional<String> village = affiliations.affiliationOf(server, seller)
                .filter(id -> affiliations.definition(id)
                        .map(d -> "village".equals(d.kind())).orElse(false));
        if (village.isEmpty() || amount <= 0L) {
            return Optional.empty();
        }
        return affiliations.fundTreasury(server, village.get(), amount) > 0L ? village : Optional.empty();
    }
}

// Stand-in for Naruto Destination's API (outside code, not served): the items the mod itself refuses to have sold or
// traded - money.
package de.dorrerel.narutodestination.api.item;

import de.dorrerel.narutodestination.api.NarutoDestinationApi;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ItemApi {

    public Optional<String> tradeRefusal(ServerPlayer player, ItemStack stack) {
        return NarutoDestinationApi.get().ryo().ryoValue(stack) > 0
                ? Optional.of("Money cannot be sold or traded: it is paid as ryo.")
                : Optional.empty();
    }
}

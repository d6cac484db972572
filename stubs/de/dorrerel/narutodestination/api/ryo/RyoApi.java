// Stand-in for Naruto Destination's API (outside code, not served): the money items and what they are worth, and
// moving ryo from one wallet to another.
package de.dorrerel.narutodestination.api.ryo;

import de.dorrerel.narutodestination.api.NarutoDestinationApi;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class RyoApi {

    public static final Item RYO_COIN = Items.register("narutodestination:ryo_coin", 64);
    public static final Item RYO_NOTE = Items.register("narutodestination:ryo_note", 64);
    private static final Map<Item, Long> VALUES = Map.of(RYO_COIN, 10L, RYO_NOTE, 1_000L);

    public long ryoValue(ItemStack stack) {
        return stack.isEmpty() ? 0 : VALUES.getOrDefault(stack.getItem(), 0L) * stack.getCount();
    }

    /** @return false, with nothing moved, when the payer cannot cover it. */
    public boolean transfer(ServerPlayer from, ServerPlayer to, long amount) {
        NarutoDestinationApi api = NarutoDestinationApi.get();
        if (amount <= 0 || !api.player(from).chargeRyo(amount)) {
            return false;
        }
        api.player(to).giveRyo(amount);
        return true;
    }
}

// Stand-in for Naruto Destination's API (outside code, not served): a player's ryo wallet. A charge takes from the
// wallet, then from the money items carried (change goes back into the wallet), all or nothing.
package de.dorrerel.narutodestination.api.player;

import de.dorrerel.narutodestination.api.NarutoDestinationApi;
import de.dorrerel.narutodestination.api.NdData;
import de.dorrerel.narutodestination.api.ryo.RyoApi;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class NinjaPlayer {

    private final ServerPlayer player;
    private final NdData data;

    public NinjaPlayer(ServerPlayer player) {
        this.player = player;
        this.data = NdData.of(player.level().getServer());
    }

    public long ryo() {
        return data.wallets.getOrDefault(player.getUUID().toString(), 0L);
    }

    public void setRyo(long amount) {
        data.wallets.put(player.getUUID().toString(), Math.max(0, amount));
    }

    /** @return what the wallet took: all of it, unless the wallet is full. */
    public long giveRyo(long amount) {
        long credited = Math.max(0, Math.min(amount, Long.MAX_VALUE - ryo()));
        setRyo(ryo() + credited);
        return credited;
    }

    public boolean chargeRyo(long amount) {
        RyoApi ryo = NarutoDestinationApi.get().ryo();
        Inventory inventory = player.getInventory();
        long coins = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            coins = Math.min(Long.MAX_VALUE / 2, coins + ryo.ryoValue(inventory.getItem(slot)));
        }
        long fromWallet = Math.min(ryo(), amount);
        long left = amount - fromWallet;
        if (amount < 0 || left > coins) {
            return false;
        }
        setRyo(ryo() - fromWallet);
        for (int slot = 0; slot < inventory.getContainerSize() && left > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            long each = ryo.ryoValue(stack.copyWithCount(1));
            while (each > 0 && left > 0 && !stack.isEmpty()) {
                stack.shrink(1);
                left -= each;
            }
            if (stack.isEmpty()) {
                inventory.setItem(slot, ItemStack.EMPTY);
            }
        }
        giveRyo(-left);
        return true;
    }

    public void save() {
        data.save(player.level().getServer());
    }
}

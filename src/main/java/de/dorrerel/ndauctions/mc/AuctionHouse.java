package de.dorrerel.ndauctions.mc;

import de.dorrerel.ndauctions.DestinationAuctions;
import de.dorrerel.ndauctions.core.AuctionBook;
import de.dorrerel.ndauctions.core.AuctionConfig;
import de.dorrerel.ndauctions.core.AuctionData;
import de.dorrerel.ndauctions.core.Box;
import de.dorrerel.ndauctions.core.Durations;
import de.dorrerel.ndauctions.core.JsonFiles;
import de.dorrerel.ndauctions.core.Listing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The auction house's place in the server: it loads the book when the world
 * starts, saves it with the world, pays out and notifies players when
 * they log in, and exposes the small set of actions the command layer calls.
 */
@EventBusSubscriber(modid = DestinationAuctions.MOD_ID)
public final class AuctionHouse {

    private AuctionHouse() {}

    /** Live settings, re-read from auctions.json on startup and on reload. */
    private static AuctionConfig config = new AuctionConfig();

    /** The live book. Null while it has not been read or failed to read. */
    private static AuctionBook book;
    private static Path bookFile;
    private static MinecraftServer server;

    public static AuctionConfig config() { return config; }
    public static AuctionBook book() { return book; }
    static MinecraftServer server() { return server; }

    private static Path configFile() {
        return FMLPaths.CONFIGDIR.get()
                .resolve("ndauctions").resolve("auctions.json");
    }

    // ---- lifecycle ----

    public static List<String> reloadConfig() {
        List<String> problems = new ArrayList<>();
        // The problems are both logged and returned to the caller.
        config = JsonFiles.loadConfig(configFile(), AuctionConfig.class,
                AuctionConfig::new, config, problems);
        problems.forEach(p -> DestinationAuctions.LOGGER.warn("[ndauctions] {}", p));
        return problems;
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        server = event.getServer();
        // The config is loaded before the book, so the first settlement already uses the current
        // settings.
        reloadConfig();
        bookFile = server.getWorldPath(LevelResource.ROOT)
                .resolve("ndauctions").resolve("auctions.json");

        AuctionData data = null;
        if (Files.exists(bookFile)) {
            try {
                data = JsonFiles.read(bookFile, AuctionData.class);
            } catch (IOException | RuntimeException e) {
                // A broken book is never overwritten: the house stays closed
                // until someone fixes the file.
                DestinationAuctions.LOGGER.error("[ndauctions] {} does not parse ({}); the auction house stays CLOSED until it is fixed, and the file is left alone",
                        bookFile, e.toString());
                // This is set explicitly so that a failed read never leaves a book from an earlier
                // run in place.
                book = null;
                return; // the command layer checks for null and refuses
            }
        }
        // data is still null here when no book file exists yet.
        book = new AuctionBook(data);

        // Anything still on a trade table survived a crash: it goes back to
        // its owner's box at once.
        int returned = book.returnTables();
        if (returned > 0) {
            DestinationAuctions.LOGGER.warn("[ndauctions] the server stopped with {} stack(s) on trade tables; they are back in their owners' boxes",
                    returned);
            saveBook();
        }
        DestinationAuctions.LOGGER.info("[ndauctions] {} listings running, {} boxes",
                book.active().size(), book.data().boxes.size());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Trades end first so their items reach the boxes before the
        // checkpoint is flushed and the book is saved.
        TradeWindow.cancelAll(event.getServer());
        Checkpoint.flush(event.getServer());
        saveBook();
        // These are statics and outlive a single server run in the same process. Clearing them
        // makes the next start read the book and config again.
        book = null;
        server = null;
        Checkpoint.clear();
    }

    /** Saves the book together with the overworld's save. */
    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The save event fires once for each dimension; only the overworld's call writes the book.
        if (!level.dimension().equals(Level.OVERWORLD)) return; // once per save
        saveBook();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer s = event.getServer();

        // Settlement runs every 20 ticks, about once a second at normal speed. It uses the wall
        // clock, not the tick count, so listings end on time even when the server lags or was
        // stopped. Purging runs only on ticks that are multiples of 1200, which are also multiples
        // of 20, so it stays inside this null check.
        if (book != null && s.getTickCount() % 20 == 0) {
            long now = System.currentTimeMillis();
            AuctionBook.Outcome settled = book.settleDue(now, config);
            if (!settled.isEmpty()) apply(s, settled);
            // The history of old auctions is not kept forever.
            if (s.getTickCount() % 1200 == 0 && book.purge(now, config) > 0) {
                // This is written by the flush at the end of this same tick.
                Checkpoint.book();
            }
        }

        // Trade windows tick even while the book is closed.
        TradeWindow.tick(s);

        // Whatever this mod changed is written out every tick, not only on
        // autosave.
        Checkpoint.flush(s);
    }

    // ---- login ----

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || book == null) return;
        String id = player.getUUID().toString();
        // Stored notes are shown before the payout, so the player reads what happened before being
        // told what was paid.
        for (String note : book.takeNotes(id)) Text.ok(player, note);
        payOut(player);
        // Remind the player of items waiting in their box.
        book.existingBox(id).filter(b -> !b.items.isEmpty()).ifPresent(b ->
                Text.ok(player, b.items.size() + " item"
                        + (b.items.size() == 1 ? " is" : "s are")
                        + " waiting in your /auctions box."));
        // Runs after the reminder, so a box that still holds items is kept.
        book.dropIfEmpty(id); // no empty box is kept
        Checkpoint.book();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A player who leaves is taken out of any open trade window.
        if (event.getEntity() instanceof ServerPlayer player) TradeWindow.leave(player);
    }

    // ---- persistence and applying ----

    static void saveBook() {
        if (book == null || bookFile == null) return;
        // Snapshot what is standing on the trade tables so a crash right now
        // cannot lose goods: the next start returns them to their boxes.
        book.data().tables = server == null ? book.data().tables : TradeWindow.tables(server);
        try {
            JsonFiles.write(bookFile, book.data());
        } catch (IOException e) {
            DestinationAuctions.LOGGER.error("[ndauctions] could not save {}: {}",
                    bookFile, e.toString());
        }
    }

    /**
     * Delivers a settlement: notices go to online players or into their box's
     * notes, taxes go to the seller's village treasury (or are destroyed), and
     * touched players who are online are paid out.
     */
    static void apply(MinecraftServer server, AuctionBook.Outcome outcome) {
        for (AuctionBook.Notice n : outcome.notices) {
            ServerPlayer p = online(server, n.player());
            if (p != null) Text.ok(p, n.text());
            else book.box(n.player()).notes.add(n.text()); // carried past a restart
        }
        for (AuctionBook.Tax t : outcome.taxes) {
            // When taxToVillage is off, the tax is destroyed rather than paid anywhere.
            Optional<String> v = config.auction.taxToVillage
                    ? Nd.payTax(server, UUID.fromString(t.seller()), t.amount())
                    : Optional.empty();
            DestinationAuctions.LOGGER.info("[ndauctions] {}: {} ryo tax {}",
                    t.listingId(), t.amount(),
                    v.map(name -> "to the " + name + " treasury").orElse("destroyed"));
        }
        // Online players touched by the settlement are paid at once; the others are paid when they
        // next log in.
        for (String id : outcome.touched) {
            ServerPlayer p = online(server, id);
            if (p != null) payOut(p);
        }
        Checkpoint.book();
    }

    /**
     * Pays the player everything the book owes them into their wallet, and
     * tells them. Anything the wallet does not take goes into their box's ryo
     * pouch instead, so it waits exactly like items do.
     */
    static void payOut(ServerPlayer player) {
        String id = player.getUUID().toString();
        long owed = book.takeRyo(id);
        if (owed <= 0) return;
        long credited = Nd.player(player).giveRyo(owed);
        // takeRyo has already cleared the debt from the book, so whatever the wallet refuses must
        // go back into the box. For example, if 500 is owed and the wallet takes 300, the other
        // 200 waits in the pouch.
        if (credited < owed) book.box(id).addRyo(owed - credited);
        // The player file is checkpointed only when the wallet actually changed.
        if (credited > 0) {
            Text.ok(player, credited + " ryo from the auction house went into your wallet.");
            Checkpoint.player(player);
        }
    }

    static ServerPlayer online(MinecraftServer server, String uuid) {
        try {
            return server.getPlayerList().getPlayer(UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return null; // a corrupt uuid in a box must not break the loop
        }
    }

    // ---- actions (called by the command layer) ----

    /** Why the player may not use the auction house now, or empty when they may. */
    static Optional<String> closedFor(ServerPlayer player) {
        if (book == null)
            return Optional.of("The auction house is closed: its book could not be read (the server log says why).");
        if (!Nd.has(player, Nd.USE))
            return Optional.of("You may not use the auction house.");
        return Optional.empty();
    }

    /**
     * Lists the held item. Checks everything that can be refused before the
     * hand is emptied and the book changes: a listing that is rejected must
     * leave the item exactly where it was.
     */
    public static boolean sell(ServerPlayer player, long startingBid, long buyNow, String duration) {
        Optional<String> closed = closedFor(player);
        if (closed.isPresent()) { Text.no(player, closed.get()); return false; }
        // In admin-only mode, only listing is blocked; bidding and cancelling are still open.
        if (config.auction.adminOnlyMode && !Nd.has(player, Nd.ADMIN)) {
            Text.no(player, "Only operators may list items on this server right now.");
            return false;
        }
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            Text.no(player, "Hold the item you want to sell in your main hand.");
            return false;
        }
        Optional<String> refused = refusal(player, held);
        if (refused.isPresent()) { Text.no(player, refused.get()); return false; }

        // A missing or blank duration falls back to the configured default. A result of zero or
        // less means the text did not parse.
        long length = Durations.parseMillis(duration != null && !duration.isBlank()
                ? duration : config.auction.defaultDuration);
        if (length <= 0) {
            Text.no(player, "'" + duration + "' is not a length: try 30m, 6h, 1d or 1w.");
            return false;
        }
        String seller = player.getUUID().toString();
        Optional<String> terms = book.refusalToList(seller, startingBid, buyNow, length, config);
        if (terms.isPresent()) { Text.no(player, terms.get()); return false; }

        String stored = ItemCodec.encode(player.level().registryAccess(), held);
        if (stored == null) {
            Text.no(player, "This item cannot be stored by the auction house.");
            return false;
        }
        // Name, count and id are read before the hand is cleared below.
        String name = ItemCodec.nameOf(held);
        int count = held.getCount();
        String itemId = ItemCodec.idOf(held);
        // The hand is emptied only after every refusal and the encoding have passed, so a rejected
        // listing never loses the item.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        Listing listed = book.list(seller, player.getGameProfile().name(), stored, itemId,
                name, count, startingBid, buyNow, length, System.currentTimeMillis());
        Checkpoint.player(player); // the item just left the player
        Text.ok(player, "Listed " + listed.label() + " as " + listed.id
                + ": starting bid " + startingBid + " ryo"
                + (buyNow > 0 ? ", buy now " + buyNow + " ryo" : "")
                + ", ends in " + Durations.words(length) + ".");
        DestinationAuctions.LOGGER.info("[ndauctions] {} listed {} as {} ({} ryo, buy now {})",
                seller, listed.label(), listed.id, startingBid, buyNow);
        return true;
    }

    /** Why this stack may not be sold or traded: the mods' own refusal first, then the config's. */
    static Optional<String> refusal(ServerPlayer player, ItemStack stack) {
        // The mods' refusal is checked first, so its message wins over the config's generic one.
        Optional<String> mods = Nd.items().tradeRefusal(player, stack);
        if (mods.isPresent()) return mods;
        if (config.refuses(ItemCodec.idOf(stack)))
            return Optional.of("This item may not be sold or traded on this server.");
        return Optional.empty();
    }

    /**
     * Bids on a listing. The player is charged what the listing costs for
     * this amount before the book records the bid.
     */
    public static boolean bid(ServerPlayer player, String id, long amount) {
        Optional<String> closed = closedFor(player);
        if (closed.isPresent()) { Text.no(player, closed.get()); return false; }
        String bidder = player.getUUID().toString();
        long now = System.currentTimeMillis();

        Optional<String> refused = book.refusalToBid(bidder, id, amount, now, config);
        if (refused.isPresent()) { Text.no(player, refused.get()); return false; }
        // refusalToBid has already confirmed the listing exists, so this cannot throw unless the
        // book changed in between.
        Listing listing = book.byId(id).orElseThrow();

        // The money leaves before the book changes.
        long cost = AuctionBook.cost(listing, amount);
        // A failed charge returns before anything is recorded, so a refused bid leaves both the
        // wallet and the book as they were.
        if (!Nd.player(player).chargeRyo(cost)) {
            Text.no(player, "You cannot afford " + cost + " ryo (your wallet and the coins you carry).");
            return false;
        }
        Checkpoint.player(player);
        // This is worked out before book.bid and is based on the charged cost, not on the amount
        // typed. The bid may settle the listing on the spot, so the listing cannot be relied on
        // afterwards to tell a buy-now from a plain bid.
        boolean buying = listing.buyNow > 0 && cost >= listing.buyNow;
        AuctionBook.Outcome outcome =
                book.bid(bidder, player.getGameProfile().name(), listing.id, amount, now, config);
        apply(player.level().getServer(), outcome);
        // A buy-now already got its message from the settlement; only a plain
        // bid is confirmed here.
        if (!buying) Text.ok(player, "You bid " + cost + " ryo on " + listing.label()
                + " (" + listing.id + "), ending in " + Durations.words(listing.endsAt - now) + ".");
        return true;
    }

    public static boolean buyNow(ServerPlayer player, String id) {
        Optional<Listing> listing = book == null ? Optional.empty() : book.byId(id);
        // When the book is closed or the id is unknown, 0 is passed on, and bid's own checks send
        // the message that fits.
        if (listing.isPresent() && listing.get().buyNow <= 0) {
            Text.no(player, "That listing has no buy-now price.");
            return false;
        }
        return bid(player, id, listing.map(l -> l.buyNow).orElse(0L));
    }

    /**
     * Cancels a listing: the seller's own, or anyone's when an admin asks.
     */
    public static boolean cancel(ServerPlayer player, String id, boolean asAdmin) {
        if (book == null) { Text.no(player, "The auction house is closed."); return false; }
        // The asAdmin flag counts only when the player actually holds the admin permission.
        boolean admin = asAdmin && Nd.has(player, Nd.ADMIN);
        Optional<String> refused = book.refusalToCancel(player.getUUID().toString(), id, admin);
        if (refused.isPresent()) { Text.no(player, refused.get()); return false; }
        apply(player.level().getServer(), book.cancel(id, admin, System.currentTimeMillis()));
        return true;
    }

    /** Cancels a listing from the console, with admin rights. */
    public static Optional<String> cancelFromConsole(MinecraftServer server, String id) {
        if (book == null) return Optional.of("The auction house is closed.");
        Optional<String> refused = book.refusalToCancel("", id, true); // "" is no seller
        if (refused.isPresent()) return refused;
        apply(server, book.cancel(id, true, System.currentTimeMillis()));
        return Optional.empty();
    }

    /**
     * Puts one stack of a box into the player's inventory. An item that no
     * longer decodes says so and stays put; one that fits nowhere stays put
     * too. Taking never destroys anything.
     */
    public static boolean take(ServerPlayer player, int index) {
        if (book == null) return false; // closed: the boxes stay shut
        String id = player.getUUID().toString();
        Optional<Box> box = book.existingBox(id);
        // An index outside the box is refused without a message.
        if (box.isEmpty() || index < 0 || index >= box.get().items.size()) return false;
        Box.Item item = box.get().items.get(index);
        ItemStack stack = ItemCodec.decode(player.level().registryAccess(), item.item);
        if (stack == null || stack.isEmpty()) {
            Text.no(player, item.itemName + " cannot be read (was its mod removed?). It stays in your box.");
            return false;
        }
        if (!fits(player, stack)) {
            Text.no(player, "Your inventory has no room for " + stack.getCount() + " x " + item.itemName + ".");
            return false;
        }
        // The entry is removed before the add. If part of the stack does not fit, it goes back in
        // at the same index, so the box order is unchanged.
        box.get().items.remove(index);
        player.getInventory().add(stack);
        if (!stack.isEmpty()) {
            // Did not fit after all (slot bookkeeping disagreed): back it goes.
            String leftover = ItemCodec.encode(player.level().registryAccess(), stack);
            if (leftover != null) {
                box.get().items.add(index, new Box.Item(leftover, item.itemName, stack.getCount(), item.why));
            } else {
                player.drop(stack, false); // cannot go back into the box; never destroy
            }
        }
        // This runs after the removal, so taking the last stack also removes the box.
        book.dropIfEmpty(id);
        Checkpoint.player(player);
        return true;
    }

    /** Would the player's inventory hold all of it, without trimming? */
    static boolean fits(ServerPlayer player, ItemStack stack) {
        // This counts free room across the main inventory and hotbar only; armour and offhand
        // slots are not counted. An empty slot holds a full stack of this item. A slot of the same
        // item with the same components holds what is left of its limit. For example, with a limit
        // of 64, a slot holding 50 adds 14.
        int room = 0;
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getNonEquipmentItems().size(); i++) {
            ItemStack slot = inventory.getNonEquipmentItems().get(i);
            if (slot.isEmpty()) room += stack.getMaxStackSize();
            else if (ItemStack.isSameItemSameComponents(slot, stack))
                room += Math.max(0, slot.getMaxStackSize() - slot.getCount());
            // Returns as soon as there is enough room, without checking the remaining slots.
            if (room >= stack.getCount()) return true;
        }
        return false;
    }
}

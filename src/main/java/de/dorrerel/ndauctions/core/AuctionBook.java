package de.dorrerel.ndauctions.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The auction house - every rule, working on the whole book. Mutations answer
 * with {@link Outcome}s describing what the caller still has to carry out.
 */
public final class AuctionBook {

    /** A message for one player. */
    public record Notice(String player, String text) {}

    /** The tax a sale took from its seller. */
    public record Tax(String seller, String listingId, long amount) {}

    /** What a mutation did beyond changing the book - for the caller to carry out. */
    public static final class Outcome {
        /**
         * Every player whose box changed, each listed once and in the order they were first
         * touched.
         */
        public final List<Notice> notices = new ArrayList<>();
        public final List<Tax> taxes = new ArrayList<>();
        public final Set<String> touched = new LinkedHashSet<>();

        public boolean isEmpty() {
            return notices.isEmpty() && taxes.isEmpty() && touched.isEmpty();
        }
    }

    /** The book this house reads and writes. */
    private final AuctionData data;
    /** When each player last bid, for the cooldown - not part of the book. */
    private final Map<String, Long> lastBidAt = new HashMap<>();

    /**
     * A null book becomes a fresh empty one. Either way it is normalised before any rule reads it.
     */
    public AuctionBook(AuctionData data) {
        (this.data = data == null ? new AuctionData() : data).normalised();
    }

    public AuctionData data() {
        return data;
    }

    // ==================================================================== reads

    /** The listings still running, soonest to end first. */
    public List<Listing> active() {
        // Every read below builds on this list, so they all share its soonest-ending-first order.
        return data.listings.stream()
                .filter(Listing::active)
                .sorted(Comparator.comparingLong(l -> l.endsAt))
                .toList();
    }

    /** The listing an id names, or naming nothing. */
    public Optional<Listing> byId(String id) {
        if (id == null) return Optional.empty();
        // Case and surrounding spaces do not matter: " a12 " finds A12.
        String wanted = id.trim().toUpperCase(Locale.ROOT);
        return data.listings.stream()
                .filter(l -> l.id.equalsIgnoreCase(wanted))
                .findFirst();
    }

    /** A player's own live listings. */
    public List<Listing> activeBySeller(String seller) {
        return active().stream().filter(l -> l.seller.equals(seller)).toList();
    }

    /** The live listings a player currently tops. */
    public List<Listing> leadingFor(String bidder) {
        return active().stream()
                .filter(l -> l.top() != null && l.top().bidder.equals(bidder))
                .toList();
    }

    /** A player's box, opened if this is their first. */
    public Box box(String player) {
        // This opens a box as a side effect. Use existingBox where only a look is wanted.
        return data.boxes.computeIfAbsent(player, k -> new Box());
    }

    /** A box if one exists, without opening one. */
    public Optional<Box> existingBox(String player) {
        return Optional.ofNullable(data.boxes.get(player));
    }

    /** Drop an emptied box, so the book holds nobody who has nothing. */
    public void dropIfEmpty(String player) {
        Box box = data.boxes.get(player);
        if (box != null && box.empty()) data.boxes.remove(player);
    }

    // ====================================================================== math

    /** The lowest amount a bid on this listing may be. */
    public static long minNextBid(Listing listing, AuctionConfig.Auction rules) {
        Listing.Bid top = listing.top();
        // With no bids, the starting bid itself is enough. Otherwise the top bid plus the
        // increment is needed, e.g. 100 + 5 = 105, held at Long.MAX_VALUE instead of overflowing.
        return top == null ? listing.startingBid : add(top.amount, rules.minBidIncrement);
    }

    /** The ryo a bid of this size actually costs - never more than the buy-now. */
    public static long cost(Listing listing, long amount) {
        // A buy-now of 0 means there is none. Past the buy-now, a bid of 900 against a buy-now of
        // 500 costs 500.
        return listing.buyNow > 0 && amount >= listing.buyNow ? listing.buyNow : amount;
    }

    /** The tax a sale of this price takes, rounded down, never negative. */
    public static long tax(long price, AuctionConfig.Auction rules) {
        if (price <= 0 || rules.taxPercent <= 0) return 0;
        // Rounded down: 999 ryo at 5% is 49.95, so 49. The clamp keeps the tax within the price
        // even when the percent is above 100.
        long cut = (long) Math.floor(price * rules.taxPercent / 100.0);
        return Math.clamp(cut, 0, price);
    }

    // ======================================================================= list

    /** @return why this house will not list, or nothing when it will. */
    public Optional<String> refusalToList(String seller, long startingBid, long buyNow,
                                          long durationMs, AuctionConfig config) {
        AuctionConfig.Auction rules = config.auction;
        // Only running listings count against the cap. Ended ones do not.
        int running = activeBySeller(seller).size();
        if (running >= rules.maxActiveListings)
            return Optional.of("You already have " + running + " listings running "
                    + "(the most is " + rules.maxActiveListings + ").");
        if (startingBid < rules.minStartingBid)
            return Optional.of("The starting bid must be at least "
                    + rules.minStartingBid + " ryo.");
        if (startingBid > rules.maxStartingBid)
            return Optional.of("The starting bid may be at most "
                    + rules.maxStartingBid + " ryo.");
        // A buy-now of 0 means none, so it skips these checks.
        if (buyNow != 0) {
            if (!rules.buyNowAllowed)
                return Optional.of("Buy-now prices are switched off on this server.");
            if (buyNow < startingBid)
                return Optional.of("A buy-now price cannot be below the starting bid.");
        }
        // Durations are set in minutes and compared in ms, e.g. 30 minutes is 1,800,000 ms.
        if (durationMs < rules.minDurationMinutes * 60_000L
                || durationMs > rules.maxDurationMinutes * 60_000L)
            return Optional.of("A listing runs between "
                    + Durations.words(rules.minDurationMinutes * 60_000L) + " and "
                    + Durations.words(rules.maxDurationMinutes * 60_000L) + ".");
        return Optional.empty();
    }

    /**
     * Open a listing. The seller's wallet is untouched until it sells.
     */
    public Listing list(String seller, String sellerName, String item, String itemId,
                        String itemName, int count, long startingBid, long buyNow,
                        long durationMs, long now) {
        // No rule is checked here. Callers run refusalToList first.
        Listing listing = new Listing();
        // Ids run A1, A2, ... and are never reused because nextId only grows.
        listing.id = "A" + data.nextId++;
        listing.seller = seller;
        listing.sellerName = sellerName;
        listing.item = item;
        listing.itemId = itemId;
        listing.itemName = itemName;
        listing.count = count;
        listing.startingBid = startingBid;
        // A negative buy-now is stored as 0, which means none.
        listing.buyNow = Math.max(0, buyNow);
        listing.startedAt = now;
        listing.endsAt = now + durationMs;
        data.listings.add(listing);
        return listing;
    }

    // ====================================================================== bid

    /** @return why this house will not take the bid, or nothing when it will. */
    public Optional<String> refusalToBid(String bidder, String id, long amount,
                                         long now, AuctionConfig config) {
        AuctionConfig.Auction rules = config.auction;
        Optional<Listing> found = byId(id);
        if (found.isEmpty()) return Optional.of("There is no listing " + id + ".");
        Listing listing = found.get();
        // Also refuses listings whose end time has passed but that settleDue has not closed yet.
        if (!listing.active() || now >= listing.endsAt)
            return Optional.of("That listing has ended.");
        if (listing.seller.equals(bidder) && !rules.allowBidOnOwnAuction)
            return Optional.of("You cannot bid on your own listing.");

        Long last = lastBidAt.get(bidder);
        // The wait is rounded up to whole seconds and is at least 1. With a 5 s cooldown and the
        // last bid 3,200 ms ago, (5000 - 3200 + 999) / 1000 = 2 s.
        if (last != null && now - last < rules.bidCooldownSeconds * 1_000L)
            return Optional.of("Wait "
                    + Math.max(1, (rules.bidCooldownSeconds * 1_000L - (now - last) + 999) / 1_000)
                    + " s before bidding again.");

        // Raising your own top bid is not held against the leading-bid cap.
        boolean leadingHere = listing.top() != null && listing.top().bidder.equals(bidder);
        int leading = leadingFor(bidder).size();
        if (!leadingHere && leading >= rules.maxLeadingBids)
            return Optional.of("You are the top bidder on " + leading
                    + " listings already (the most is " + rules.maxLeadingBids + ").");

        long cost = cost(listing, amount);
        long lowest = minNextBid(listing, rules);
        // A bid that reaches the buy-now is let through even below the lowest next bid, and is
        // exempt from the increment cap.
        boolean buyingNow = listing.buyNow > 0 && cost == listing.buyNow;
        if (cost < lowest && !buyingNow)
            return Optional.of("The lowest bid now is " + lowest + " ryo.");
        // The increment cap applies only once there is a top bid. A cap of 0 switches it off.
        if (listing.top() != null && rules.maxBidIncrement > 0 && !buyingNow
                && cost > add(listing.top().amount, rules.maxBidIncrement))
            return Optional.of("A bid may beat the top bid by at most "
                    + rules.maxBidIncrement + " ryo.");
        return Optional.empty();
    }

    /**
     * The bid itself. The old top bidder's ryo goes back to their box at once. A
     * bid that reaches the buy-now price buys the item; a bid in the last window
     * pushes the end out.
     */
    public Outcome bid(String bidder, String bidderName, String id, long amount,
                       long now, AuctionConfig config) {
        Outcome out = new Outcome();
        // Expects refusalToBid to have passed. An unknown id throws NoSuchElementException.
        Listing listing = byId(id).orElseThrow();
        long cost = cost(listing, amount);

        Listing.Bid before = listing.top();
        if (before != null) {
            // The old top bid goes back even when the same bidder raises. They are only told when
            // someone else outbid them.
            box(before.bidder).addRyo(before.amount);
            out.touched.add(before.bidder);
            if (!before.bidder.equals(bidder) && config.notifications.outbid)
                out.notices.add(new Notice(before.bidder,
                        "You were outbid on " + listing.label() + " (" + listing.id + "): "
                                + cost + " ryo. Your " + before.amount + " ryo is back."));
        }
        // The bid stores its cost, not the amount offered, so no top bid is ever above the
        // buy-now.
        listing.bids.add(new Listing.Bid(bidder, bidderName, cost, now));
        // Cooldowns live only in memory and start over with a new AuctionBook.
        lastBidAt.put(bidder, now);

        // A buy-now sale ends the listing at once, with no extension and no new-bid notice to the
        // seller.
        if (listing.buyNow > 0 && cost >= listing.buyNow) {
            sell(listing, now, config, out);
            return out;
        }
        AuctionConfig.Auction rules = config.auction;
        long window = rules.snipeExtensionSeconds * 1_000L;
        // With a 30 s window and 10 s left, the end is pushed out by 20 s. A 60 s cap with 50 s
        // already used allows only 10 s more.
        if (listing.endsAt - now < window) {
            long wanted = now + window - listing.endsAt;
            // max(0) keeps the room from going negative when more was already added than the
            // current cap allows.
            long room = Math.max(0, rules.maxExtensionMinutes * 60_000L - listing.extendedMs);
            long added = Math.min(wanted, room);
            listing.endsAt += added;
            listing.extendedMs += added;
        }
        if (config.notifications.newBid)
            out.notices.add(new Notice(listing.seller, bidderName + " bid " + cost
                    + " ryo on your " + listing.label() + " (" + listing.id + ")."));
        return out;
    }

    // =================================================================== cancel

    /** @return why this house will not cancel, or nothing when it will. */
    public Optional<String> refusalToCancel(String who, String id, boolean admin) {
        Optional<Listing> found = byId(id);
        if (found.isEmpty()) return Optional.of("There is no listing " + id + ".");
        Listing listing = found.get();
        if (!listing.active()) return Optional.of("That listing has ended.");
        if (!admin && !listing.seller.equals(who))
            return Optional.of("That listing is not yours.");
        // Only an operator can cancel a listing that has bids.
        if (!admin && listing.top() != null)
            return Optional.of("A listing with bids cannot be cancelled.");
        return Optional.empty();
    }

    /** Pull a listing down: the top bidder's ryo back, the item back. */
    public Outcome cancel(String id, boolean admin, long now) {
        Outcome out = new Outcome();
        Listing listing = byId(id).orElseThrow();
        // Earlier, outbid bids were refunded when they were beaten, so only the top bid is still
        // held.
        listing.status = Listing.CANCELLED;
        listing.closedAt = now;
        Listing.Bid top = listing.top();
        if (top != null) {
            box(top.bidder).addRyo(top.amount);
            out.touched.add(top.bidder);
            out.notices.add(new Notice(top.bidder, listing.label() + " (" + listing.id
                    + ") was cancelled. Your " + top.amount + " ryo is back."));
        }
        box(listing.seller).items.add(new Box.Item(listing.item, listing.itemName,
                listing.count, "cancelled " + listing.id));
        out.touched.add(listing.seller);
        out.notices.add(new Notice(listing.seller, (admin
                ? "An operator cancelled your " : "You cancelled your ") + listing.label()
                + " (" + listing.id + "). It is in your /auctions box."));
        return out;
    }

    // ====================================================================== ends

    /**
     * Whatever came due: a bid wins and the item parks in the winner's box, a
     * listing without bids goes back to the seller.
     */
    public Outcome settleDue(long now, AuctionConfig config) {
        Outcome out = new Outcome();
        // Loops over a snapshot. Closed listings stay in the book until purge.
        for (Listing listing : new ArrayList<>(data.listings)) {
            // Due at the exact end time, matching the check refusalToBid makes.
            if (!listing.active() || now < listing.endsAt) continue;
            if (listing.top() != null) {
                sell(listing, now, config, out);
            } else {
                listing.status = Listing.EXPIRED;
                listing.closedAt = now;
                box(listing.seller).items.add(new Box.Item(listing.item,
                        listing.itemName, listing.count, "unsold " + listing.id));
                out.touched.add(listing.seller);
                if (config.notifications.expired)
                    out.notices.add(new Notice(listing.seller, "Nobody bid on your "
                            + listing.label() + " (" + listing.id
                            + "). It is back in your /auctions box."));
            }
        }
        return out;
    }

    /** Settle one listing to its top bid: winner, seller, tax and notices. */
    private void sell(Listing listing, long now, AuctionConfig config, Outcome out) {
        Listing.Bid top = listing.top();
        // Already capped at the buy-now by cost().
        long price = top.amount;
        long tax = tax(price, config.auction);

        listing.status = Listing.SOLD;
        listing.closedAt = now;
        listing.buyer = top.bidder;
        listing.price = price;
        box(top.bidder).items.add(new Box.Item(listing.item, listing.itemName,
                listing.count, "won " + listing.id));
        // The seller gets the price less tax: 1000 ryo at 5% pays 950, and a Tax of 50 goes back
        // to the caller.
        box(listing.seller).addRyo(price - tax);
        out.touched.add(top.bidder);
        out.touched.add(listing.seller);

        if (tax > 0)
            out.taxes.add(new Tax(listing.seller, listing.id, tax));
        if (config.notifications.won)
            out.notices.add(new Notice(top.bidder, "You won " + listing.label() + " ("
                    + listing.id + ") for " + price + " ryo. It is in your /auctions box."));
        if (config.notifications.sold)
            out.notices.add(new Notice(listing.seller, "Your " + listing.label() + " ("
                    + listing.id + ") sold for " + price + " ryo"
                    + (tax > 0 ? ", " + tax + " of it tax" : "") + "."));
    }

    /** Drop history older than the retention. */
    public int purge(long now, AuctionConfig config) {
        long keep = config.auction.retentionMinutes * 60_000L;
        int before = data.listings.size();
        // Only closed listings go, counted from closedAt. A retention of 0 drops everything closed
        // before now.
        data.listings.removeIf(l -> !l.active() && now - l.closedAt > keep);
        return before - data.listings.size();
    }

    // ================================================================= the box

    /** Empty a box's ryo and hand over what was there - nothing owed is invented. */
    public long takeRyo(String player) {
        Box box = data.boxes.get(player);
        // A negative balance hands out nothing and stays as it is.
        if (box == null || box.ryo <= 0) return 0;
        long ryo = box.ryo;
        box.ryo = 0;
        return ryo;
    }

    /** Empty a box's notes and hand over what was there. */
    public List<String> takeNotes(String player) {
        Box box = data.boxes.get(player);
        if (box == null || box.notes.isEmpty()) return List.of();
        // Copied before clearing, so the returned list keeps the notes.
        List<String> notes = List.copyOf(box.notes);
        box.notes.clear();
        return notes;
    }

    /**
     * Empty every trade table into its owner's box.
     * @return how many items came out of the tables.
     */
    public int returnTables() {
        int returned = 0;
        for (Map.Entry<String, List<Box.Item>> table : data.tables.entrySet()) {
            for (Box.Item item : table.getValue()) {
                box(table.getKey()).items.add(new Box.Item(item.item, item.itemName,
                        item.count, "your trade table when the server stopped"));
                returned++;
            }
        }
        // Cleared only after the loop, because removing entries while iterating the map would
        // throw.
        data.tables.clear();
        return returned;
    }

    private static long add(long a, long b) {
        // Saturates instead of wrapping negative when a + b would pass Long.MAX_VALUE.
        return Long.MAX_VALUE - a < b ? Long.MAX_VALUE : a + b;
    }
}

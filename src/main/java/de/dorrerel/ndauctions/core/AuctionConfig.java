/*
 * Holds the auction, notification and trade-window settings as public mutable fields that start at
 * their defaults. normalise repairs an instance in place and reports each substitution as a text
 * line in the given problems list. It restores the readme, replaces each section through
 * Normalised.section with a factory for defaults, then clamps each numeric setting into a range.
 * Read values only after normalise, since relations such as maxDurationMinutes >=
 * minDurationMinutes hold only from then. refuses then matches item ids against the normalised
 * refused list.
 */
package de.dorrerel.ndauctions.core;

import java.util.ArrayList;
import java.util.List;

/** The settings of the auction house and the trade window. */
public final class AuctionConfig implements Normalised {

    /**
     * An immutable List.of, so _readme always takes a mutable copy of it.
     */
    private static final List<String> README = List.of(
            "Destination Auctions - an auction house and a trade window, paid in the ryo wallet.",
            "Values shown are the defaults; /auctions admin reload re-reads this file.",
            "auction.adminOnlyMode       : only players holding narutodestination.auctions.admin may list.",
            "auction.maxActiveListings   : listings one player may have running at once.",
            "auction.maxLeadingBids      : listings one player may be the top bidder on at once.",
            "auction.minDurationMinutes / maxDurationMinutes / defaultDuration : how long a listing runs (30m, 6h, 1d, 1w).",
            "auction.minStartingBid / maxStartingBid : the starting bid's range, in ryo.",
            "auction.buyNowAllowed       : a seller may add a buy-now price; a bid that reaches it buys the item.",
            "auction.minBidIncrement     : how much a new bid must beat the top bid by.",
            "auction.maxBidIncrement     : how much a new bid may beat it by at most (a guard against a typo); 0 = none.",
            "auction.bidCooldownSeconds  : the wait between two bids of one player.",
            "auction.snipeExtensionSeconds / maxExtensionMinutes : a bid in the last seconds pushes the end out, up to a cap.",
            "auction.taxPercent          : taken from the price of every sale.",
            "auction.taxToVillage        : true = the tax goes to the seller's village treasury (a rogue's or an",
            "                              organisation member's is destroyed); false = always destroyed.",
            "auction.retentionMinutes    : how long a finished listing stays in the history.",
            "auction.refusedItems        : item ids that may not be listed or traded (e.g. \"minecraft:bedrock\").",
            "                              Bound blades and money are refused by the mod itself.",
            "trade.*                     : the face-to-face trade window: distance, same dimension, how long a request",
            "                              stands, the wait between requests, and a log of finished trades.");

    /**
     * A public field, so its content may be changed from outside; normalise puts back the fixed
     * text.
     */
    public List<String> _readme = new ArrayList<>(README);
    public Auction auction = new Auction();
    public Notifications notifications = new Notifications();
    public Trade trade = new Trade();

    public static final class Auction {
        public boolean adminOnlyMode = false;
        public int maxActiveListings = 5;
        public int maxLeadingBids = 10;
        public int minDurationMinutes = 30;
        /**
         * 60 * 24 * 7 = 10080 minutes, one week; normalise caps it at 30 days, 43200 minutes.
         */
        public int maxDurationMinutes = 60 * 24 * 7;
        public String defaultDuration = "1d";
        public long minStartingBid = 1;
        public long maxStartingBid = 1_000_000;
        public boolean buyNowAllowed = true;
        public long minBidIncrement = 1;
        /**
         * normalise keeps 0 here, which the readme gives as "no cap".
         */
        public long maxBidIncrement = 100_000;
        public int bidCooldownSeconds = 5;
        public boolean allowBidOnOwnAuction = false;
        public int snipeExtensionSeconds = 30;
        public int maxExtensionMinutes = 60;
        public double taxPercent = 5.0;
        public boolean taxToVillage = true;
        public int retentionMinutes = 24 * 60;
        public List<String> refusedItems = new ArrayList<>();
    }

    public static final class Notifications {
        public boolean outbid = true;
        public boolean won = true;
        public boolean sold = true;
        public boolean expired = true;
        public boolean newBid = true;
    }

    public static final class Trade {
        public boolean enabled = true;
        public int maxDistance = 10;
        public boolean sameDimension = true;
        public int requestSeconds = 30;
        public int cooldownSeconds = 5;
        public boolean log = true;
    }

    @Override
    public void normalise(List<String> problems) {
        // Replaced outright so an edited readme never survives a normalise.
        _readme = new ArrayList<>(README);
        auction = Normalised.section(auction, Auction::new, "auction", problems);
        notifications = Normalised.section(notifications, Notifications::new,
                "notifications", problems);
        trade = Normalised.section(trade, Trade::new, "trade", problems);

        Auction a = auction;
        // Math.clamp throws if its lower bound exceeds its upper one; every pair here is fixed,
        // apart from the next one.
        a.maxActiveListings = Math.clamp(a.maxActiveListings, 1, 100);
        a.maxLeadingBids = Math.clamp(a.maxLeadingBids, 1, 1000);
        a.minDurationMinutes = Math.clamp(a.minDurationMinutes, 1, 60 * 24 * 30);
        // Runs after minDurationMinutes is clamped and uses it as the floor, so max never drops
        // below min: min 90 with max 60 gives max 90.
        a.maxDurationMinutes = Math.clamp(a.maxDurationMinutes, a.minDurationMinutes,
                60 * 24 * 30);
        a.defaultDuration = Normalised.text(a.defaultDuration, "1d",
                "auction.defaultDuration", problems);
        // Checked after text has replaced a missing value; any result of zero or less counts as
        // not a length and falls back to "1d".
        if (Durations.parseMillis(a.defaultDuration) <= 0) {
            problems.add("auction.defaultDuration '" + a.defaultDuration
                    + "' is not a length - using 1d");
            a.defaultDuration = "1d";
        }
        // Same order rule as the durations: the floor must be set before maxStartingBid is raised
        // to it, e.g. min 0 and max 0 both become 1.
        a.minStartingBid = Math.max(1, a.minStartingBid);
        a.maxStartingBid = Math.max(a.minStartingBid, a.maxStartingBid);
        a.minBidIncrement = Math.max(1, a.minBidIncrement);
        a.maxBidIncrement = Math.max(0, a.maxBidIncrement);
        a.bidCooldownSeconds = Math.clamp(a.bidCooldownSeconds, 0, 60 * 60);
        a.snipeExtensionSeconds = Math.clamp(a.snipeExtensionSeconds, 0, 60 * 60);
        a.maxExtensionMinutes = Math.clamp(a.maxExtensionMinutes, 0, 60 * 24);
        // Math.clamp returns NaN for a NaN input, so non-finite values are caught first and reset
        // to 5.0; otherwise the rate lies between 0 and 50.
        a.taxPercent = Double.isFinite(a.taxPercent) ? Math.clamp(a.taxPercent, 0, 50) : 5.0;
        a.retentionMinutes = Math.clamp(a.retentionMinutes, 0, 60 * 24 * 30);
        a.refusedItems = Normalised.list(a.refusedItems, ArrayList::new,
                "auction.refusedItems", problems);

        Trade t = trade;
        // The range deliberately reaches down to -1.
        t.maxDistance = Math.clamp(t.maxDistance, -1, 1000);
        // A trade request stands for 5 to 600 seconds.
        t.requestSeconds = Math.clamp(t.requestSeconds, 5, 600);
        t.cooldownSeconds = Math.clamp(t.cooldownSeconds, 0, 600);
    }

    public boolean refuses(String itemId) {
        // A null id is never refused. The match ignores case, so "Minecraft:Bedrock" matches
        // "minecraft:bedrock".
        return itemId != null && auction.refusedItems.stream().anyMatch(itemId::equalsIgnoreCase);
    }
}

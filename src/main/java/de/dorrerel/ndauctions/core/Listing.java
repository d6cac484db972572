package de.dorrerel.ndauctions.core;

import java.util.ArrayList;
import java.util.List;

/** One auction. */
public final class Listing {

    public static final String ACTIVE = "active", SOLD = "sold", EXPIRED = "expired", CANCELLED = "cancelled";

    public String id;
    public String seller;
    public String sellerName;
    /** The stack for sale. */
    public String item;
    public String itemId;
    public String itemName;
    public int count;

    /** The opening price. */
    public long startingBid;
    /** 0 disables buy-now. */
    public long buyNow;

    public long startedAt;
    public long endsAt;
    /** Total time added to the listing by extensions. */
    public long extendedMs;

    public static final class Bid {
        public String bidder;
        public String bidderName;
        public long amount;
        public long at;

        public Bid() {}

        public Bid(String bidder, String bidderName, long amount, long at) {
            this.bidder = bidder;
            this.bidderName = bidderName;
            this.amount = amount;
            this.at = at;
        }
    }

    /** Every bid, oldest first: the top is the last entry. */
    public List<Bid> bids = new ArrayList<>();

    public String status = ACTIVE;
    public long closedAt;
    /** Who bought the item. */
    public String buyer = "";
    /** The amount the sale was struck for. */
    public long price;

    public boolean active() {
        return ACTIVE.equals(status);
    }

    public Bid top() {
        return bids == null || bids.isEmpty() ? null : bids.getLast();
    }

    /** The current price readers see: the top bid, or the floor before anyone has bid. */
    public long current() {
        Bid top = top();
        return top == null ? startingBid : top.amount;
    }

    /** "64 x Wild Hide" when more than one item is listed, the item name otherwise. */
    public String label() {
        return count > 1 ? count + " x " + itemName : itemName;
    }
}

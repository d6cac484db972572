/*
 * Checks AuctionBook's rules directly, without a server: listing and bidding refusals, buy-now,
 * end extension, cancel, settlement, purge and returning trade tables. Each test edits the default
 * AuctionConfig it owns before acting, and times are plain milliseconds counted from NOW. The
 * refusal helpers turn an empty Optional into "", so asserting "" means the action would be
 * accepted.
 */
package de.dorrerel.ndauctions.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules of the auction house, on the book itself. */
class AuctionBookTest {

    /**
     * Every listing from list starts here and runs one DAY, so it ends at NOW + DAY.
     */
    private static final long NOW = 1_000_000_000L;
    private static final long DAY = 86_400_000L;

    private final AuctionConfig config = new AuctionConfig();
    private final AuctionBook book = new AuctionBook(null);

    private Listing list(String seller, long startingBid, long buyNow) {
        // The seller string fills both seller arguments, and the item data and name are fixed.
        return book.list(seller, seller, "stored", "minecraft:stone", "Stone", 1, startingBid, buyNow, DAY, NOW);
    }

    private String toList(long startingBid, long buyNow, long length) {
        return book.refusalToList("s", startingBid, buyNow, length, config).orElse("");
    }

    private String toBid(String bidder, String id, long amount, long now) {
        return book.refusalToBid(bidder, id, amount, now, config).orElse("");
    }

    @Test
    void listingIsRefusedOutsideTheConfiguredLimits() {
        config.auction.maxActiveListings = 1;
        assertEquals("", toList(10, 0, DAY));
        list("s", 10, 0);
        // With the cap at 1, the first listing is allowed and the second is refused.
        assertEquals("You already have 1 listings running (the most is 1).", toList(10, 0, DAY));
        config.auction.maxActiveListings = 5;
        assertEquals("The starting bid must be at least 1 ryo.", toList(0, 0, DAY));
        assertEquals("The starting bid may be at most 1000000 ryo.", toList(1_000_001, 0, DAY));
        assertEquals("A buy-now price cannot be below the starting bid.", toList(10, 5, DAY));
        // 29 min is under the 30 min floor and, on the next line, 8 d is over the 7 d ceiling.
        assertEquals("A listing runs between 30 min and 7 d.", toList(10, 0, 29 * 60_000L));
        assertEquals("A listing runs between 30 min and 7 d.", toList(10, 0, 8 * DAY));
        config.auction.buyNowAllowed = false;
        assertEquals("Buy-now prices are switched off on this server.", toList(10, 20, DAY));
    }

    @Test
    void bidsMustBeatTheTopBidWithinTheIncrementsAndTheCooldown() {
        Listing listing = list("s", 100, 0);
        assertEquals("There is no listing A9.", toBid("b", "A9", 100, NOW));
        assertEquals("You cannot bid on your own listing.", toBid("s", listing.id, 100, NOW));
        // Before any bid, the lowest allowed bid is the starting bid, 100.
        assertEquals("The lowest bid now is 100 ryo.", toBid("b", listing.id, 99, NOW));
        book.bid("b", "b", listing.id, 100, NOW, config);
        // The default cooldown is 5 s: 1 ms later is refused and exactly 5000 ms later is allowed.
        assertEquals("Wait 5 s before bidding again.", toBid("b", listing.id, 200, NOW + 1));
        assertEquals("", toBid("b", listing.id, 200, NOW + 5_000));
        // With 100 on top, a new bid needs at least 101.
        assertEquals("The lowest bid now is 101 ryo.", toBid("c", listing.id, 100, NOW));
        // A bid may go at most 100000 above the top: 100 + 100000 = 100100 passes, 100101 does
        // not.
        assertEquals("A bid may beat the top bid by at most 100000 ryo.", toBid("c", listing.id, 100_101, NOW));
        assertEquals("", toBid("c", listing.id, 100_100, NOW));
        // A bid at exactly endsAt counts as ended.
        assertEquals("That listing has ended.", toBid("c", listing.id, 200, listing.endsAt));
    }

    @Test
    void onePlayerLeadsOnlySoManyListings() {
        config.auction.maxLeadingBids = 1;
        config.auction.bidCooldownSeconds = 0;
        Listing first = list("s", 100, 0);
        Listing second = list("s", 100, 0);
        book.bid("b", "b", first.id, 100, NOW, config);
        assertEquals("You are the top bidder on 1 listings already (the most is 1).", toBid("b", second.id, 100, NOW));
        // Raising a bid on a listing b already leads does not count against the cap.
        assertEquals("", toBid("b", first.id, 150, NOW));
    }

    @Test
    void aBidThatReachesTheBuyNowPriceBuysAtThatPriceAndRefundsTheTopBidder() {
        Listing listing = list("s", 100, 500);
        book.bid("b", "b", listing.id, 100, NOW, config);
        config.auction.maxBidIncrement = 10;
        // The increment cap is lowered after the first bid, yet 9999 is accepted because it
        // reaches the 500 buy-now price and sells at 500.
        assertEquals("", toBid("c", listing.id, 9_999, NOW));
        AuctionBook.Outcome out = book.bid("c", "c", listing.id, 9_999, NOW, config);
        assertEquals(Listing.SOLD, listing.status);
        assertEquals(500, listing.price);
        assertEquals("c", listing.buyer);
        assertEquals(100, book.box("b").ryo);
        // b's 100 goes back to b's box, and the seller's box gets 500 less a 5 % tax of 25, which
        // is 475.
        assertEquals(475, book.box("s").ryo);
        assertEquals("won " + listing.id, book.box("c").items.getFirst().why);
        assertEquals(List.of(new AuctionBook.Tax("s", listing.id, 25)), out.taxes);
        // 5 % of 19 is 0.95, and the tax comes out as 0.
        assertEquals(0, AuctionBook.tax(19, config.auction));
    }

    @Test
    void aLateBidPushesTheEndOutUpToTheCap() {
        config.auction.bidCooldownSeconds = 0;
        config.auction.maxExtensionMinutes = 1;
        Listing listing = list("s", 100, 0);
        long end = listing.endsAt;
        // A bid 10 s before the end moves the end 20 s later.
        book.bid("b", "b", listing.id, 100, end - 10_000, config);
        assertEquals(end + 20_000, listing.endsAt);
        book.bid("c", "c", listing.id, 200, listing.endsAt - 1_000, config);
        book.bid("b", "b", listing.id, 300, listing.endsAt - 1_000, config);
        // The next two late bids would push further, but the total extension stops at the 1 minute
        // cap of 60000 ms.
        assertEquals(60_000, listing.extendedMs);
        assertEquals(end + 60_000, listing.endsAt);
        // A bid half a day before the end leaves the end where it is.
        book.bid("c", "c", listing.id, 400, end - DAY / 2, config);
        assertEquals(end + 60_000, listing.endsAt);
    }

    @Test
    void onlyTheSellerCancelsAListingWithoutBidsAndAnAdminAnyListing() {
        Listing listing = list("s", 100, 0);
        assertEquals("That listing is not yours.", book.refusalToCancel("b", listing.id, false).orElse(""));
        book.bid("b", "b", listing.id, 150, NOW, config);
        assertEquals("A listing with bids cannot be cancelled.", book.refusalToCancel("s", listing.id, false).orElse(""));
        // An admin may cancel even with bids, and the player string is "" here.
        assertTrue(book.refusalToCancel("", listing.id, true).isEmpty());
        AuctionBook.Outcome out = book.cancel(listing.id, true, NOW);
        assertEquals(Listing.CANCELLED, listing.status);
        // The admin cancel refunds b's 150 to b's box and boxes the item for the seller, whose
        // notice comes last.
        assertEquals(150, book.box("b").ryo);
        assertEquals("cancelled " + listing.id, book.box("s").items.getFirst().why);
        assertTrue(out.notices.getLast().text().startsWith("An operator cancelled your Stone"));
        assertEquals("That listing has ended.", book.refusalToCancel("s", listing.id, true).orElse(""));
    }

    @Test
    void dueListingsSellToTheTopBidderOrGoBackToTheSeller() {
        config.auction.taxPercent = 10;
        config.notifications.sold = false;
        Listing sold = list("s", 100, 0);
        Listing unsold = list("s", 100, 0);
        book.bid("b", "b", sold.id, 1_000, NOW, config);
        // One ms before the end nothing settles and the outcome is empty.
        assertTrue(book.settleDue(sold.endsAt - 1, config).isEmpty());
        AuctionBook.Outcome out = book.settleDue(sold.endsAt, config);
        assertEquals(Listing.SOLD, sold.status);
        assertEquals(Listing.EXPIRED, unsold.status);
        // 10 % of 1000 is 100, leaving 900 for the seller.
        assertEquals(900, book.box("s").ryo);
        assertEquals("unsold " + unsold.id, book.box("s").items.getFirst().why);
        assertEquals("won " + sold.id, book.box("b").items.getFirst().why);
        assertEquals(List.of(new AuctionBook.Tax("s", sold.id, 100)), out.taxes);
        // With sold notices switched off, only two notices remain, b's and then s's.
        assertEquals(List.of("b", "s"), out.notices.stream().map(AuctionBook.Notice::player).toList());
    }

    @Test
    void finishedListingsArePurgedAfterTheRetention() {
        config.auction.retentionMinutes = 1;
        Listing cancelled = list("s", 100, 0);
        list("s", 100, 0);
        book.cancel(cancelled.id, false, NOW);
        // Retention is 1 minute past the cancel at NOW: at exactly 60000 ms the listing stays, 1
        // ms later it goes, and the running listing stays.
        assertEquals(0, book.purge(NOW + 60_000, config));
        assertEquals(1, book.purge(NOW + 60_001, config));
        assertEquals(1, book.data().listings.size());
    }

    @Test
    void tradeTablesGoBackToTheirOwnersBoxes() {
        book.data().tables.put("a", List.of(new Box.Item("x", "X", 2, "trade table"), new Box.Item("y", "Y", 1, "trade table")));
        // returnTables counts the items moved and keeps their order. It empties tables, so a
        // second call finds nothing.
        assertEquals(2, book.returnTables());
        assertEquals(List.of("x", "y"), book.box("a").items.stream().map(i -> i.item).toList());
        assertTrue(book.data().tables.isEmpty());
        assertEquals(0, book.returnTables());
    }
}

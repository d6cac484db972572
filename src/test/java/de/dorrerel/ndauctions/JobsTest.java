/*
 * Drives the whole mod through Game. Each test types player and console lines on the server, then
 * checks the text shown, wallets, inventories and the auction book. Most tests start from listed,
 * which has alice sell 5 diamonds as A1 and gives bob 5000 ryo but gives alice none. So the ryo
 * figures below start from 5000 for bob and 0 for alice. The game field holds the running server
 * so stop can close it after each test, and crash swaps it for a server started on a copy of the
 * files. seen drains the shown text, so tests call it before an action whose output they want on
 * its own.
 */
package de.dorrerel.ndauctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrerel.narutodestination.api.NdData;
import de.dorrerel.ndauctions.core.AuctionData;
import de.dorrerel.ndauctions.core.Box;
import de.dorrerel.ndauctions.core.JsonFiles;
import de.dorrerel.ndauctions.mc.AuctionHouse;
import de.dorrerel.ndauctions.mc.ItemCodec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of the mod, typed on the stand-in server. */
class JobsTest {

    /**
     * Raises the per-seller cap from the default 5, which the default-config test checks. One
     * seller can then put up the 46 and 11 listings that the paging tests need.
     */
    private static final String MANY = "{\"auction\": {\"maxActiveListings\": 100}}";
    /**
     * Turns off the default 5 s bid cooldown so bob can bid again one tick after carol does.
     */
    private static final String NO_COOLDOWN = "{\"auction\": {\"bidCooldownSeconds\": 0}}";

    /**
     * Folder of the running server; tests that plant world or config files before start write them
     * here.
     */
    @TempDir
    Path dir;
    /**
     * Empty target folder that crash copies dir into; the second crash test takes a third folder
     * as a parameter so each restart lands in a fresh, empty folder.
     */
    @TempDir
    Path crashed;
    private Game game;

    @AfterEach
    void stop() {
        // game stays null when a test fails before start, and this check keeps a
        // NullPointerException from replacing that failure.
        if (game != null) {
            game.close();
        }
    }

    private Game start(String config) throws Exception {
        // Storing the server in the field is what lets stop close it and lets helpers such as box
        // and crash reach it.
        return game = new Game(dir, config);
    }

    /** alice lists 5 diamonds as A1 and bob gets a wallet. */
    private Game listed(String config, String terms) throws Exception {
        // A null config means no file is written and the defaults apply. terms are the sell
        // arguments: starting bid, then optionally buy-now price and length, as in "100 500 1d".
        return start(config).run("alice joins", "bob joins", "alice give minecraft:diamond 5",
                "alice /auctions sell " + terms, "bob ryo 5000");
    }

    private String box(String player) {
        // Drains earlier output first, so the returned text holds only what the box command shows.
        game.seen();
        game.run(player + " /auctions box");
        return game.seen();
    }

    @Test
    void loadingRegistersUseAndTradeForEveryoneAndAdminForOperators() throws Exception {
        // alice is never made operator here, so the admin subcommand must be unknown to her while
        // /auctions and /trade work.
        String seen = start(null).run("alice joins", "bob joins", "alice /auctions", "alice /trade bob",
                "alice /auctions admin reload").seen();
        assertTrue(seen.contains("[alice] window \"Auction House (1/1)\""));
        assertTrue(seen.contains("[bob] [Auctions] alice wants to trade with you."));
        assertTrue(seen.contains("[alice] Unknown or incomplete command: /auctions admin reload"));
    }

    @Test
    void startingWritesTheDefaultConfigAndReturnsWhatLayOnTradeTables() throws Exception {
        // Plants a saved book that still has items on a trade table before the server starts; the
        // assertion further down expects them in alice's box.
        AuctionData book = new AuctionData();
        String emerald = ItemCodec.encode(new RegistryAccess(), new ItemStack(Items.EMERALD, 3));
        book.tables.put("40f5db53-a47a-33ee-b1f6-db0e20deded4", List.of(new Box.Item(emerald, "Emerald", 3, "trade table")));
        JsonFiles.write(dir.resolve("world/ndauctions/auctions.json"), book);

        start(null).run("alice joins");
        // Starting without a config file writes the default one, whose listing cap is 5.
        assertTrue(Files.readString(dir.resolve("config/ndauctions/auctions.json")).contains("\"maxActiveListings\": 5"));
        // Start empties the tables into the owners' boxes, and the stored reason "trade table" is
        // shown as "your trade table when the server stopped".
        assertTrue(AuctionHouse.book().data().tables.isEmpty());
        String seen = box("alice");
        assertTrue(seen.contains("0: Emerald x3 | From: your trade table when the server stopped"), seen);
    }

    @Test
    void aBookThatDoesNotParseKeepsTheHouseClosedAndIsLeftAlone() throws Exception {
        // A saved book that cannot be parsed; the house must refuse selling and report CLOSED to
        // the console.
        Files.createDirectories(dir.resolve("world/ndauctions"));
        Files.writeString(dir.resolve("world/ndauctions/auctions.json"), "{ broken");
        String seen = start(null).run("alice joins", "alice give minecraft:diamond 1", "alice /auctions sell 10",
                "/auctions admin status").seen();
        assertTrue(seen.contains("[alice] [Auctions] The auction house is closed"));
        assertTrue(seen.contains("[console] [Auctions] The auction house is CLOSED"));
        // Closing first means any save on stop has run, yet the file must still hold the broken
        // text rather than a fresh book.
        game.close();
        assertEquals("{ broken", Files.readString(dir.resolve("world/ndauctions/auctions.json")));
    }

    @Test
    void sellListsTheHeldStackAndARefusalLeavesItInTheHand() throws Exception {
        // The second sell has buy-now 0 and the bad length 5x, so it is refused and the stone
        // given just before stays in alice's hand.
        String seen = listed(null, "100 500 1d").run("alice give minecraft:stone 2", "alice /auctions sell 100 0 5x").seen();
        assertTrue(seen.contains("[alice] [Auctions] Listed 5 x Diamond as A1: starting bid 100 ryo, buy now 500 ryo"));
        assertTrue(seen.contains("'5x' is not a length"));
        assertEquals("Stone x2", name(game.player("alice").getMainHandItem()));
        // Only A1 is running, because the refused sell added nothing.
        assertEquals(1, AuctionHouse.book().active().size());
    }

    private static String name(ItemStack stack) {
        return ItemCodec.nameOf(stack) + " x" + stack.getCount();
    }

    @Test
    void bidChargesTheWalletAndGivesTheOutbidBidderTheirRyoBack() throws Exception {
        // bob bids 100 (5000 to 4900). carol bids 150 (1000 to 850), and bob's 100 comes back.
        // bob's repeat of 150 is refused because a bid must beat the top bid by at least 1, so his
        // wallet ends at 5000.
        String seen = listed(NO_COOLDOWN, "100").run("carol joins", "carol ryo 1000", "bob /auctions bid A1 100",
                "carol /auctions bid A1 150", "bob /auctions bid A1 150").seen();
        assertEquals(5000, game.ryo("bob"));
        assertEquals(850, game.ryo("carol"));
        assertTrue(seen.contains("[bob] [Auctions] You were outbid on 5 x Diamond (A1): 150 ryo. Your 100 ryo is back."));
        assertTrue(seen.contains("[alice] [Auctions] carol bid 150 ryo on your 5 x Diamond (A1)."));
        // endsWith checks that the refusal is the last line shown, so bob's refused bid charged
        // and announced nothing.
        assertTrue(seen.endsWith("[bob] [Auctions] The lowest bid now is 151 ryo."));
    }

    @Test
    void buyPutsTheItemInTheBuyersBoxAndPaysTheSellerLessTax() throws Exception {
        // Starting bid 1000, buy now 2000. bob pays 2000 (5000 to 3000), and alice gets 2000 less
        // the default 5 % tax of 100, which is 1900.
        listed(null, "1000 2000").run("bob /auctions buy A1");
        assertEquals(3000, game.ryo("bob"));
        assertEquals(1900, game.ryo("alice"));
        assertTrue(box("bob").contains("0: Diamond x5 | From: won A1"));
    }

    @Test
    void cancelEndsTheSellersOwnListingAndReturnsTheItem() throws Exception {
        // bob's cancel is refused and only the seller's goes through; the diamonds go to alice's
        // box, not her inventory.
        String seen = listed(null, "100").run("bob /auctions cancel A1", "alice /auctions cancel A1").seen();
        assertTrue(seen.contains("[bob] [Auctions] That listing is not yours."));
        assertTrue(seen.contains("[alice] [Auctions] You cancelled your 5 x Diamond (A1)."));
        assertTrue(box("alice").contains("0: Diamond x5 | From: cancelled A1"));
    }

    @Test
    void theBrowserShows45ListingsAPageAndOpensAListingWhenClicked() throws Exception {
        start(MANY).run("alice joins", "bob joins");
        // 46 listings are one more than the 45 a browser page shows, so a second page is needed.
        for (int i = 0; i < 46; i++) {
            game.run("alice give minecraft:stone 1", "alice /auctions sell 10");
        }
        game.seen();
        String first = game.run("bob /auctions").seen();
        // Page one puts listings in slots 0 to 44, so A45 sits in slot 44, and slot 53 leads to
        // the next page.
        assertTrue(first.contains("\"Auction House (1/2)\"") && first.contains("44: Stone | A45") && first.contains("53: Next page"));
        String second = game.run("bob click 53").seen();
        // On page two the 46th listing sits in slot 0 and slot 45 leads back.
        assertTrue(second.contains("\"Auction House (2/2)\"") && second.contains("0: Stone | A46") && second.contains("45: Previous page"));
        // Clicking a listing slot opens that listing's own window.
        assertTrue(game.run("bob click 0").seen().contains("[bob] window \"Listing A46\""));
    }

    @Test
    void viewOffersTheLowestBidBuyNowAndTheSellersCancel() throws Exception {
        listed(null, "100 500");
        game.seen();
        // Only the seller's view offers cancel, at slot 33.
        assertTrue(game.run("alice /auctions view A1").seen().contains("33: Cancel this listing"));
        String seen = game.run("bob /auctions view A1").seen();
        // A bidder's view offers the lowest bid, the starting 100, at slot 29 and buy now at slot
        // 31.
        assertTrue(seen.contains("29: Bid 100 ryo") && seen.contains("31: Buy now for 500 ryo"));
        seen = game.run("bob click 29").seen();
        // Clicking 29 places that bid, takes 100 from bob (5000 to 4900) and redraws the button at
        // 101.
        assertTrue(seen.contains("[bob] [Auctions] You bid 100 ryo on 5 x Diamond (A1)") && seen.contains("29: Bid 101 ryo"));
        assertEquals(4900, game.ryo("bob"));
    }

    @Test
    void mineShowsRunningListingsFirstThenNewestFirst() throws Exception {
        listed(null, "100").run("alice give minecraft:stone 1", "alice /auctions sell 10",
                "alice give minecraft:apple 1", "alice /auctions sell 10", "alice /auctions cancel A3");
        // Forces A2 to start after A1 so their newest-first order is fixed however close together
        // the sells ran.
        Game.listing("A2").startedAt = Game.listing("A1").startedAt + 1;
        game.seen();
        String seen = game.run("alice /auctions mine").seen();
        // Running A2 comes before running A1, and the cancelled A3 comes last even though it was
        // listed last.
        assertTrue(seen.indexOf("A2 - sold by") < seen.indexOf("A1 - sold by") && seen.indexOf("A1 - sold by") < seen.indexOf("A3 - sold by"), seen);
        assertTrue(seen.contains("2: Apple | A3 - sold by alice | Cancelled"));
    }

    @Test
    void theBoxHandsOutWhatFitsAndKeepsWhatCannotBeRead() throws Exception {
        listed(null, "100").run("alice give minecraft:stone 3", "alice /auctions sell 10",
                "alice /auctions cancel A1", "alice /auctions cancel A2");
        // Puts an entry whose stored item text cannot be decoded straight into alice's box, next
        // to the diamonds and stone from the two cancels.
        AuctionHouse.book().box(game.player("alice").getUUID().toString()).items
                .add(new Box.Item("not an item", "Lost Blade", 1, "won A9"));
        box("alice");
        // Slot 49 of the box window takes everything that can be read. The two readable stacks
        // land in the window's inventory slots 81 and 82, and the blade stays in slot 0 with a
        // warning.
        String seen = game.run("alice click 49").seen();
        assertTrue(seen.contains("[alice] [Auctions] Lost Blade cannot be read"));
        assertTrue(seen.contains("[alice] [Auctions] Took 2 stacks from your box."));
        assertTrue(seen.contains("0: Lost Blade (cannot be read)") && seen.contains("81: Diamond x5") && seen.contains("82: Stone x3"));
    }

    @Test
    void listShowsTenListingsAPageEachOpeningItsListing() throws Exception {
        start(MANY).run("alice joins");
        // 11 listings are one more than the 10 a page of the list command shows.
        for (int i = 0; i < 11; i++) {
            game.run("alice give minecraft:stone 1", "alice /auctions sell 10");
        }
        game.seen();
        String first = game.run("alice /auctions list").seen();
        // A10 ends page one and A11 must not appear on it.
        assertTrue(first.contains("11 listings, page 1/2:") && first.contains(" A10 Stone") && !first.contains("A11"));
        String second = game.run("alice /auctions list 2").seen();
        // The default length is 1d, and a few ticks have passed, so the time left is just under a
        // day. It is shown as 23 h 59 min, with the part minute dropped.
        assertTrue(second.contains(" A11 Stone - starts at 10 ryo, ends in 23 h 59 min, by alice <click: /auctions view A11>"), second);
    }

    @Test
    void adminCancelRefundsTheBidAndTellsTheSeller() throws Exception {
        // bob's 300 is held (5000 to 4700), and the console cancel gives it back, so his wallet is
        // 5000 again.
        String seen = listed(null, "100").run("bob /auctions bid A1 300", "/auctions admin cancel A1").seen();
        assertTrue(seen.contains("[console] [Auctions] Cancelled A1."));
        assertTrue(seen.contains("[alice] [Auctions] An operator cancelled your 5 x Diamond (A1)."));
        assertEquals(5000, game.ryo("bob"));
        assertTrue(box("alice").contains("0: Diamond x5 | From: cancelled A1"));
    }

    @Test
    void reloadReportsAConfigThatDoesNotParseAndKeepsTheRunningOne() throws Exception {
        // The running config has a cap of 1; the broken file written next must not replace it.
        listed("{\"auction\": {\"maxActiveListings\": 1}}", "100");
        Files.writeString(dir.resolve("config/ndauctions/auctions.json"), "{ broken");
        String seen = game.run("/auctions admin reload", "alice give minecraft:stone 1", "alice /auctions sell 10").seen();
        assertTrue(seen.contains("[console] [Auctions] Config reloaded, with 1 problem:"));
        assertTrue(seen.contains("[console] [Auctions] auctions.json does not parse - keeping the config that was running"));
        // The kept cap of 1 refuses alice's second listing.
        assertTrue(seen.contains("[alice] [Auctions] You already have 1 listings running (the most is 1)."));
    }

    @Test
    void statusCountsWhatTheHouseHoldsForAdminsOnly() throws Exception {
        // bob is not an operator and gets the unknown-command reply; alice runs status after op,
        // and the 120 ryo held are bob's bid.
        String seen = listed(null, "100").run("bob /auctions bid A1 120", "bob /auctions admin status", "alice op",
                "alice /auctions admin status").seen();
        assertTrue(seen.contains("[bob] Unknown or incomplete command: /auctions admin status"));
        assertTrue(seen.contains("[alice] [Auctions] 1 listings running (120 ryo of bids held), 0 boxes holding 0 stacks and 0 ryo, 0 trades open."));
    }

    @Test
    void dueListingsSettleWithTheTaxToTheSellersVillage() throws Exception {
        // alice joins the konoha village before bob bids 2000 on A1; the stone listing A2 gets no
        // bid.
        listed(null, "1000").run("alice give minecraft:stone 1", "alice /auctions sell 10", "alice village konoha",
                "bob /auctions bid A1 2000");
        // An end time of 0 makes both listings due at the next settlement, which settle waits for.
        Game.listing("A1").endsAt = 0;
        Game.listing("A2").endsAt = 0;
        String seen = game.settle().seen();
        assertTrue(seen.contains("[alice] [Auctions] Your 5 x Diamond (A1) sold for 2000 ryo, 100 of it tax."));
        assertTrue(seen.contains("[alice] [Auctions] Nobody bid on your Stone (A2)."));
        // 5 % of 2000 is 100, so alice gets 1900 and the 100 goes to the konoha treasury.
        assertEquals(1900, game.ryo("alice"));
        assertEquals(100L, NdData.of(game.server).treasuries.get("konoha"));
        assertTrue(box("bob").contains("0: Diamond x5 | From: won A1"));
    }

    @Test
    void loggingInDeliversNotesOwedRyoAndMentionsTheBox() throws Exception {
        // bob bids 100 on A1 (5000 to 4900) and leaves. While he is away, carol outbids him and
        // the console cancels his stone listing A2. He is then owed a refund, two notes and a
        // boxed item.
        listed(null, "100").run("bob give minecraft:stone 1", "bob /auctions sell 10", "bob /auctions bid A1 100",
                "bob leaves", "carol joins", "carol ryo 1000", "carol /auctions bid A1 200", "/auctions admin cancel A2");
        game.seen();
        // The owed notes, the box reminder and the refund all arrive at join, bringing the wallet
        // back to 5000.
        String seen = game.run("bob joins").seen();
        assertTrue(seen.contains("[bob] [Auctions] An operator cancelled your Stone (A2). It is in your /auctions box."));
        assertTrue(seen.contains("[bob] [Auctions] 1 item is waiting in your /auctions box."));
        assertTrue(seen.contains("[bob] [Auctions] You were outbid on 5 x Diamond (A1): 200 ryo. Your 100 ryo is back."));
        assertTrue(seen.contains("[bob] [Auctions] 100 ryo from the auction house went into your wallet."));
        assertEquals(5000, game.ryo("bob"));
    }

    @Test
    void theBookIsTheSameAfterARestart() throws Exception {
        // close stops the first server, and the new one on the same folder must load the book and
        // bob's held bid from disk.
        listed(null, "100").run("bob /auctions bid A1 150").close();
        game = new Game(dir, null);
        String seen = game.run("bob joins", "bob /auctions list").seen();
        assertTrue(seen.contains(" A1 5 x Diamond - top bid 150 ryo"));
        // bob's held 150 survives the restart: 5000 to 4850.
        assertEquals(4850, game.ryo("bob"));
    }

    @Test
    void aTradeOpenAtACrashGivesItsItemsBackAtTheNextStart() throws Exception {
        // alice's clicks on 81 and then 0 move her 7 stone onto the trade table, and crash copies
        // the files while the trade is still open.
        start(null).run("alice joins", "bob joins", "alice give minecraft:stone 7", "alice /trade bob",
                "bob /trade accept", "alice click 81", "alice click 0");
        crash(dir, crashed).run("alice joins");
        // The stone must exist once: her slot 0 is empty and the box holds it.
        assertTrue(game.player("alice").getInventory().getItem(0).isEmpty());
        assertTrue(box("alice").contains("0: Stone x7 | From: your trade table when the server stopped"));
    }

    @Test
    void aCrashRightAfterSellingOrTakingFromTheBoxLosesAndCopiesNothing(@TempDir Path again) throws Exception {
        listed(null, "100");
        crash(dir, crashed).run("alice joins");
        // Right after listing, the copied files show the diamonds in the book and not in alice's
        // hand, so nothing is doubled or lost.
        assertTrue(game.player("alice").getMainHandItem().isEmpty());
        assertTrue(AuctionHouse.book().byId("A1").isPresent());
        // Cancelling boxes the diamonds and click 0 takes them out; the second crash copies the
        // files right after that.
        game.run("alice /auctions cancel A1", "alice /auctions box", "alice click 0");
        crash(crashed, again).run("alice joins");
        // After the second restart the diamonds are in inventory slot 0 and alice has no box left,
        // so they exist exactly once.
        assertEquals("Diamond x5", name(game.player("alice").getInventory().getItem(0)));
        assertTrue(AuctionHouse.book().existingBox(game.player("alice").getUUID().toString()).isEmpty());
    }

    /** The files as they stand now, as if the server died here, started again. */
    private Game crash(Path from, Path to) throws Exception {
        // Files.walk lists each directory before its contents, so every directory is copied, as an
        // empty one, before the files inside it. The copy runs while the old server is still up,
        // which is what makes it an image of a crash.
        try (var files = Files.walk(from)) {
            for (Path file : files.toList()) {
                Files.copy(file, to.resolve(from.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The old server stops only after the copy, so nothing it writes on stop reaches the new
        // folder.
        game.close();
        return game = new Game(to, null);
    }

    @Test
    void aTradeRequestIsAskedOnceAndAcceptingOpensTheWindowForBoth() throws Exception {
        // alice asks twice and the second ask hits the 5 s cooldown. bob's accept then opens, for
        // each player, a window named after the other.
        String seen = start(null).run("alice joins", "bob joins", "alice /trade bob", "alice /trade bob",
                "bob /trade accept").seen();
        assertTrue(seen.contains("[bob] [Auctions] alice wants to trade with you. [Accept] <click: /trade accept alice> [Deny] <click: /trade deny alice>"));
        assertTrue(seen.contains("[alice] [Auctions] Wait 5 s before asking again."));
        assertTrue(seen.contains("[alice] window \"Trade with bob\"") && seen.contains("[bob] window \"Trade with alice\""));
    }

    @Test
    void theTradeWindowSwapsItemsAndRyoWhenBothConfirm() throws Exception {
        // alice's two ryo coins count as money, so placing them with slot 82 and then table slot 1
        // is refused.
        start(null).run("alice joins", "bob joins", "alice give minecraft:stone 7", "alice give narutodestination:ryo_coin 2",
                "bob ryo 500", "alice /trade bob", "bob /trade accept", "alice click 82", "alice click 1");
        assertTrue(game.seen().contains("[alice] [Auctions] Money cannot be sold or traded"));
        // Slot 82 puts the coins back, and 81 then 0 places the stone. bob's clicks on 37, one a
        // right click, leave him offering the 100 ryo that the final balances show. Both then
        // accept with 46, and alice's click on 37 afterwards is a change that puts her back to
        // placing.
        game.run("alice click 82", "alice click 81", "alice click 0", "bob click 37", "bob click 37", "bob click 37 right",
                "alice click 46", "bob click 46", "alice click 37");
        assertTrue(game.seen().endsWith("51: alice has still placing"));
        // /trade ryo 0 clears alice's offer, then two rounds on slot 46 accept and confirm for
        // both, as TradeSession needs.
        game.run("alice /trade ryo 0", "alice click 46", "bob click 46", "alice click 46", "bob click 46");
        // bob's 100 ryo goes to alice (500 to 400) and the stone goes to bob, while the coins stay
        // with alice.
        assertEquals(100, game.ryo("alice"));
        assertEquals(400, game.ryo("bob"));
        assertEquals("Stone x7", name(game.player("bob").getInventory().getItem(0)));
        assertEquals("Ryo Coin x2", name(game.player("alice").getInventory().getItem(1)));
    }

    @Test
    void closingTheTradeWindowGivesEveryItemBack() throws Exception {
        String seen = start(null).run("alice joins", "bob joins", "alice give minecraft:stone 7", "alice /trade bob",
                "bob /trade accept", "alice click 81", "alice click 0", "alice close").seen();
        // Closing the window ends the trade for both players and closes bob's window too.
        assertTrue(seen.contains("[bob] [Auctions] Trade cancelled: alice closed the trade window."));
        assertTrue(seen.endsWith("[bob] window closed"));
        // The placed stone is back in alice's slot 0.
        assertEquals("Stone x7", name(game.player("alice").getInventory().getItem(0)));
    }

    @Test
    void movingApartOrLeavingEndsTheTrade() throws Exception {
        // bob moves 20 blocks off, past the default 10-block trade distance, and settle gives the
        // server the ticks to notice.
        start(null).run("alice joins", "bob joins", "carol joins", "alice /trade bob", "bob /trade accept", "bob tp 20 0 0");
        assertTrue(game.settle().seen().contains("[alice] [Auctions] Trade cancelled: bob is more than 10 blocks away."));
        // A second trade, with carol, ends when carol leaves.
        String seen = game.run("carol /trade alice", "alice /trade accept", "carol leaves").seen();
        assertTrue(seen.contains("[alice] [Auctions] Trade cancelled: carol left the game."));
    }

    @Test
    void tabSuggestsRunningListingsAndLengths() throws Exception {
        // tab lines ask for completions: running listing ids after bid, and lengths after a sell's
        // bid and buy-now.
        String seen = listed(null, "100").run("bob tab /auctions bid ", "alice give minecraft:stone 1",
                "alice tab /auctions sell 10 0 1").seen();
        assertTrue(seen.contains("[bob] suggestions: A1"));
        assertTrue(seen.contains("[alice] suggestions: 1h, 12h, 1d, 1w"));
    }
}

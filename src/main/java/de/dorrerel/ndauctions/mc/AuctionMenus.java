/*
 * Builds the chest screens of the auction house: the paged browser, one listing's detail page, the
 * seller's own listings and the player's box. Each screen fills a fresh 54-slot container with
 * icons and maps grid slot indexes to actions. It then opens the container through a ButtonMenu,
 * which turns left and shift clicks on the grid into those actions. Each action runs later as a
 * server task and mostly ends by reopening a screen, so the player sees the state after the
 * change. Every screen entry point first asks refuse whether the auction house is closed to the
 * player.
 */
package de.dorrerel.ndauctions.mc;

import de.dorrerel.ndauctions.core.AuctionBook;
import de.dorrerel.ndauctions.core.Box;
import de.dorrerel.ndauctions.core.Durations;
import de.dorrerel.ndauctions.core.Listing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * The things you see and click: the listing browser, one listing's detail page, your own listings, and your box.
 */
public final class AuctionMenus {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private AuctionMenus() {
    }

    /** Our own chest, so that a click is decided by the slot it landed on rather than by what is in it. */
    static final class ButtonMenu extends ChestMenu {

        /**
         * Receives the grid slot index, 0 to SLOTS - 1, of a pickup or quick-move click on the
         * grid; what that slot means is up to the caller.
         */
        private final IntConsumer onClick;

        /**
         * The view must hold at least SLOTS items, since GENERIC_9x6 with ROWS rows binds its
         * first 54 menu slots to it.
         */
        ButtonMenu(final int id, final Inventory inventory, final SimpleContainer view, final IntConsumer onClick) {
            super(MenuType.GENERIC_9x6, id, inventory, view, ROWS);
            this.onClick = onClick;
            // The grid must not be pickable.
            for (int i = 0; i < SLOTS; i++) {
                // Each of the first SLOTS menu slots is replaced by one with the same container
                // slot and screen position that refuses both placing and taking, so vanilla slot
                // logic cannot move an icon out.
                final Slot was = this.slots.get(i);
                final Slot locked = new Slot(view, was.getContainerSlot(), was.x, was.y) {
                    @Override
                    public boolean mayPlace(final ItemStack stack) {
                        return false;
                    }

                    @Override
                    public boolean mayPickup(final Player player) {
                        return false;
                    }
                };
                // The replacement must carry the same index as the slot it replaces, because the
                // menu finds slots by their index in its list.
                locked.index = i;
                this.slots.set(i, locked);
            }
        }

        @Override
        public void clicked(final int slotIndex, final int buttonNum, final ContainerInput input, final Player player) {
            // PICKUP_ALL is a double-click, which gathers everything of a kind from across the whole inventory; it and
            // QUICK_CRAFT are ignored everywhere in this menu.
            if (input == ContainerInput.PICKUP_ALL || input == ContainerInput.QUICK_CRAFT) {
                return;
            }
            // A negative index or one past the grid is handed to the vanilla handling, so the
            // player's own inventory and clicks outside the window behave as usual.
            if (slotIndex < 0 || slotIndex >= SLOTS) {
                // Your own inventory, which is yours to move things around in.
                super.clicked(slotIndex, buttonNum, input, player);
                return;
            }
            // Any other input on the grid, such as a hotbar swap or throw, does nothing.
            if (input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE) {
                this.onClick.accept(slotIndex);
            }
        }

        /**
         * Returning empty means a shift click inside the player's inventory never moves a stack
         * into the locked grid.
         */
        @Override
        public ItemStack quickMoveStack(final Player player, final int slotIndex) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * ROWS must match the six rows of GENERIC_9x6; SLOTS is then 54, and the bottom row starts at
     * 45.
     */
    private static final int ROWS = 6;
    private static final int SLOTS = ROWS * 9;

    /** Where the next/previous page buttons sit. */
    private static final int PAGE = SLOTS - 9;

    /**
     * A slot with no entry in buttons does nothing when clicked, which is how info-only icons stay
     * inert.
     */
    private static void open(final ServerPlayer player, final String title, final SimpleContainer view,
                             final Map<Integer, Runnable> buttons) {
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new ButtonMenu(id, inventory, view, slot -> {
            final Runnable action = buttons.get(slot);
            if (action != null) {
                // The action does not run inside the click; it is queued on the server, so it runs
                // after the click handling of the current menu has finished.
                final var server = player.level().getServer();
                // Defer past the inventory-click packet, which still has the menu as its target.
                server.schedule(server.wrapRunnable(action));
            }
        }), Component.literal(title)));
    }

    // --- the browser ---------------------------------------------------------------------------------------------

    /** The front page: what is for sale, plus a way to your listings, your box, and a starter for selling. */
    public static void browse(final ServerPlayer player, final int page) {
        // Nothing is built or opened when the house is closed to this player; refuse has already
        // told them why.
        if (refuse(player)) {
            return;
        }
        final List<Listing> listings = AuctionHouse.book().active();
        final int pageSize = PAGE;
        // Ceiling division with at least one page: 0 listings give 1 page, 45 give 1, and 46 give
        // (46 + 44) / 45 = 2.
        final int pages = Math.max(1, (listings.size() + pageSize - 1) / pageSize);
        // Out-of-range page numbers are pulled back into range: asking for page 7 when there are 2
        // pages shows the second page, and -1 shows the first.
        final int shown = Math.clamp(page, 0, pages - 1);

        final SimpleContainer view = new SimpleContainer(SLOTS);
        final Map<Integer, Runnable> buttons = new HashMap<>();
        final long now = System.currentTimeMillis();
        final var registries = player.level().registryAccess();

        // Grid slot i on page p shows listing p * 45 + i, so the last page may be partly empty.
        for (int i = 0; i < pageSize && shown * pageSize + i < listings.size(); i++) {
            final Listing listing = listings.get(shown * pageSize + i);
            view.setItem(i, icon(registries, listing, now, "Click for details"));
            // The action keeps only the id, and detail looks the listing up again, so a click on
            // an old icon still shows the current state.
            buttons.put(i, () -> detail(player, listing.id));
        }

        // The bottom row holds previous (45), your listings (47), box (49), selling help (51) and
        // next (53).
        if (shown > 0) {
            view.setItem(PAGE, button(Items.ARROW, "Previous page"));
            buttons.put(PAGE, () -> browse(player, shown - 1));
        }
        view.setItem(PAGE + 2, button(Items.CHEST, "Your listings"));
        buttons.put(PAGE + 2, () -> mine(player));
        // existingBox is only read here, so a player without a box sees 0 items waiting.
        final var box = AuctionHouse.book().existingBox(player.getUUID().toString()).orElse(null);
        final int waiting = box == null ? 0 : box.items.size();
        view.setItem(PAGE + 4, button(Items.ENDER_CHEST, "Your box",
                waiting + " item" + (waiting == 1 ? "" : "s") + " waiting"));
        buttons.put(PAGE + 4, () -> box(player));
        // The selling icon gets no entry in buttons, so clicking it does nothing.
        view.setItem(PAGE + 6, button(Items.WRITABLE_BOOK, "Selling",
                "Hold the item and type", "/auctions sell <starting bid> [buy now] [length]",
                "e.g. /auctions sell 500 2000 1d"));
        if (shown < pages - 1) {
            view.setItem(SLOTS - 1, button(Items.ARROW, "Next page"));
            buttons.put(SLOTS - 1, () -> browse(player, shown + 1));
        }
        // The title counts pages from 1: shown index 0 of 3 pages reads 1/3.
        open(player, "Auction House (" + (shown + 1) + "/" + pages + ")", view, buttons);
    }

    // --- one listing ---------------------------------------------------------------------------------------------

    public static void detail(final ServerPlayer player, final String id) {
        if (refuse(player)) {
            return;
        }
        // A missing id, for example one typed by hand, ends in a message and no screen.
        final Listing listing = AuctionHouse.book().byId(id).orElse(null);
        if (listing == null) {
            Text.no(player, "There is no listing " + id + ".");
            return;
        }

        final SimpleContainer view = new SimpleContainer(SLOTS);
        final Map<Integer, Runnable> buttons = new HashMap<>();
        final long now = System.currentTimeMillis();

        // Slot 13 is the middle of the second row.
        view.setItem(13, icon(player.level().registryAccess(), listing, now, null));

        final String viewer = player.getUUID().toString();
        // Ended listings get no action buttons, only the back arrow.
        if (listing.active()) {
            if (!listing.seller.equals(viewer)) {
                // For someone other than the seller, next is the lowest bid AuctionBook.minNextBid
                // accepts under the current auction config.
                final long next = AuctionBook.minNextBid(listing, AuctionHouse.config().auction);
                // Bidding is only offered while the lowest bid it takes stays below the buy-now price.
                if (listing.buyNow <= 0L || next < listing.buyNow) {
                    // With buy now at 2000, a next bid of 1900 is offered, but at 2000 only the
                    // buy-now button remains.
                    view.setItem(29, button(Items.EMERALD, "Bid " + next + " ryo",
                            "The lowest bid it takes now", "Any amount: /auctions bid " + listing.id + " <ryo>"));
                    // The bid uses the amount worked out when the page was built, and the page is
                    // reopened afterwards whether or not the bid went through.
                    buttons.put(29, () -> {
                        AuctionHouse.bid(player, listing.id, next);
                        detail(player, listing.id);
                    });
                }
                if (listing.buyNow > 0L) {
                    view.setItem(31, button(Items.GOLD_INGOT, "Buy now for " + listing.buyNow + " ryo"));
                    buttons.put(31, () -> {
                        // On success the box screen opens; on failure the detail page is reopened.
                        if (AuctionHouse.buyNow(player, listing.id)) {
                            box(player);
                        } else {
                            detail(player, listing.id);
                        }
                    });
                }
            } else if (listing.top() == null) {
                view.setItem(33, button(Items.BARRIER, "Cancel this listing", "The item goes back to your box"));
                buttons.put(33, () -> {
                    AuctionHouse.cancel(player, listing.id, false);
                    mine(player);
                });
            }
        }

        view.setItem(PAGE, button(Items.ARROW, "Back to the listings"));
        buttons.put(PAGE, () -> browse(player, 0));
        open(player, "Listing " + listing.id, view, buttons);
    }

    // --- your own listings ---------------------------------------------------------------------------------------

    public static void mine(final ServerPlayer player) {
        if (refuse(player)) {
            return;
        }
        final String viewer = player.getUUID().toString();
        final List<Listing> mine = new ArrayList<>();
        // All listings are scanned, not only active ones, so sold, cancelled and expired listings
        // of the seller show too.
        for (final Listing listing : AuctionHouse.book().data().listings) {
            if (listing.seller.equals(viewer)) {
                mine.add(listing);
            }
        }
        // What is still running first; then, newest first.
        mine.sort((a, b) -> Boolean.compare(b.active(), a.active()) != 0
                ? Boolean.compare(b.active(), a.active())
                : Long.compare(b.startedAt, a.startedAt));

        final SimpleContainer view = new SimpleContainer(SLOTS);
        final Map<Integer, Runnable> buttons = new HashMap<>();
        final long now = System.currentTimeMillis();
        // Only the first 45 after sorting are shown; there is no paging on this screen.
        for (int i = 0; i < PAGE && i < mine.size(); i++) {
            final Listing listing = mine.get(i);
            view.setItem(i, icon(player.level().registryAccess(), listing, now, "Click for details"));
            buttons.put(i, () -> detail(player, listing.id));
        }
        view.setItem(PAGE, button(Items.ARROW, "Back to the listings"));
        buttons.put(PAGE, () -> browse(player, 0));
        open(player, "Your listings", view, buttons);
    }

    // --- your box ------------------------------------------------------------------------------------------------

    public static void box(final ServerPlayer player) {
        if (refuse(player)) {
            return;
        }
        // A missing box is shown as a new empty Box, so the screen opens with an empty grid.
        final Box box = AuctionHouse.book().existingBox(player.getUUID().toString())
                .orElse(new Box());

        final SimpleContainer view = new SimpleContainer(SLOTS);
        final Map<Integer, Runnable> buttons = new HashMap<>();
        final var registries = player.level().registryAccess();

        for (int i = 0; i < PAGE && i < box.items.size(); i++) {
            final Box.Item item = box.items.get(i);
            final ItemStack stack = ItemCodec.decode(registries, item.item);
            // A stored item that cannot be decoded is shown as paper named after the recorded item
            // name.
            final ItemStack shown = stack == null || stack.isEmpty() ? new ItemStack(Items.PAPER) : stack.copy();
            if (stack == null || stack.isEmpty()) {
                shown.set(DataComponents.CUSTOM_NAME, Component.literal(item.itemName + " (cannot be read)"));
            }
            lore(shown, "From: " + item.why, "Click to take it");
            view.setItem(i, shown);
            // The action takes by the position the item had when the screen was built, then
            // rebuilds the screen.
            final int index = i;
            buttons.put(i, () -> {
                AuctionHouse.take(player, index);
                box(player);
            });
        }
        view.setItem(PAGE, button(Items.ARROW, "Back to the listings"));
        buttons.put(PAGE, () -> browse(player, 0));
        view.setItem(PAGE + 4, button(Items.HOPPER, "Take everything that fits"));
        buttons.put(PAGE + 4, () -> {
            int taken = 0;
            int i = 0;
            // The box size is read again on each pass because a successful take shrinks it. With A
            // fits, B does not, C fits: A is taken at 0, B fails at 0 so i becomes 1, C is taken
            // at 1, and the loop stops with taken 2.
            while (i < AuctionHouse.book().existingBox(player.getUUID().toString())
                    .map(b -> b.items.size()).orElse(0)) {
                // A taken stack leaves the box, so the next one moves into its place; one that does not fit stays.
                if (AuctionHouse.take(player, i)) {
                    taken++;
                } else {
                    i++;
                }
            }
            Text.ok(player, "Took " + taken + " stack" + (taken == 1 ? "" : "s") + " from your box.");
            box(player);
        });
        // This icon is only a notice and has no action.
        view.setItem(SLOTS - 1, button(Items.SUNFLOWER, "Money", "Ryo you are owed goes straight into your wallet"));
        open(player, "Your auction box", view, buttons);
    }

    // --- helpers -------------------------------------------------------------------------------------------------

    private static boolean refuse(final ServerPlayer player) {
        // A present reason means the house is closed to the player; it is sent to them and the
        // caller is told to stop.
        final Optional<String> closed = AuctionHouse.closedFor(player);
        closed.ifPresent(reason -> Text.no(player, reason));
        return closed.isPresent();
    }

    private static ItemStack icon(final RegistryAccess registries, final Listing listing,
                                  final long now, final String hint) {
        final ItemStack stack = ItemCodec.decode(registries, listing.item);
        // The copy keeps the decoded stack as it was when the lore is set below.
        final ItemStack shown = stack == null || stack.isEmpty() ? new ItemStack(Items.PAPER) : stack.copy();
        if (stack == null || stack.isEmpty()) {
            shown.set(DataComponents.CUSTOM_NAME, Component.literal(listing.itemName + " (cannot be read)"));
        }
        final List<String> lines = new ArrayList<>();
        lines.add(listing.id + " - sold by " + listing.sellerName);
        if (listing.active()) {
            final Listing.Bid top = listing.top();
            // Without a bid the starting bid is shown; otherwise the top bid, its bidder and the
            // number of bids.
            lines.add(top == null ? "Starting bid: " + listing.startingBid + " ryo"
                    : "Top bid: " + top.amount + " ryo by " + top.bidderName + " (" + listing.bids.size() + " bids)");
            if (listing.buyNow > 0) {
                lines.add("Buy now: " + listing.buyNow + " ryo");
            }
            lines.add("Ends in " + Durations.words(listing.endsAt - now));
        } else {
            // Any status other than SOLD or CANCELLED on an inactive listing reads as ended with
            // no bid.
            lines.add(switch (listing.status) {
                case Listing.SOLD -> "Sold for " + listing.price + " ryo";
                case Listing.CANCELLED -> "Cancelled";
                default -> "Ended with no bid";
            });
        }
        // A null hint adds no line; the detail page passes null.
        if (hint != null) {
            lines.add(hint);
        }
        lore(shown, lines.toArray(String[]::new));
        return shown;
    }

    private static ItemStack button(final Item item, final String name, final String... lines) {
        final ItemStack stack = new ItemStack(item);
        // Vanilla draws custom names in italics, so italics are switched off explicitly.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name)
                .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GOLD)));
        lore(stack, lines);
        return stack;
    }

    /**
     * Setting LORE replaces any lore the stack already had, so a listed item shows only these
     * lines in the grid.
     */
    private static void lore(final ItemStack stack, final String... lines) {
        final List<Component> lore = new ArrayList<>();
        for (final String line : lines) {
            lore.add(Component.literal(line).withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GRAY)));
        }
        stack.set(DataComponents.LORE, new ItemLore(lore));
    }
}

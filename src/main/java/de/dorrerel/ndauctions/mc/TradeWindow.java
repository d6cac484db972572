/*
 * Runs player-to-player trades, from the /trade request commands through a shared chest window to
 * the final handover or cancellation. Requests live in the shared TradeRequests object, and an
 * accepted request becomes a Trade that is added to the static trades list. Each Trade holds one
 * Table per player, a TradeSession that tracks ryo offers and the accept/confirm stages, and one
 * Menu per viewer. Button clicks in a Menu go to press, which moves the session on and calls
 * complete once it reports COMPLETED. complete and end both set the trade's ended flag, and the
 * menus, tables and tick check that flag before reacting.
 */
package de.dorrerel.ndauctions.mc;

import de.dorrerel.ndauctions.DestinationAuctions;
import de.dorrerel.ndauctions.core.AuctionConfig;
import de.dorrerel.ndauctions.core.Box;
import de.dorrerel.ndauctions.core.TradeRequests;
import de.dorrerel.ndauctions.core.TradeSession;

import it.unimi.dsi.fastutil.objects.ReferenceSortedSets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Player trading: one chest window per player, showing both sides of
 * the trade at once. The tick cancels a trade as soon as a window
 * closes, a player leaves, or the two are no longer within the
 * configured limits.
 */
public final class TradeWindow {

    private TradeWindow() {}

    /**
     * Pending requests keyed by UUID strings, shared by ask, accept, deny, leave and cancelAll.
     */
    private static final TradeRequests requests = new TradeRequests();

    /** Open trades; a player is in at most one. */
    private static final List<Trade> trades = new ArrayList<>();

    /** Slots of the 9x6 window: rows 0..3 hold the tables, rows 4 and 5 the controls. */
    private static final int SIDE = 16; // slots per table, 4 x 4
    /**
     * Slot numbers are row * 9 + column, so 36 is row 4, column 0; the three plus buttons take
     * columns 1 to 3, and 41 is column 5, right of the divider.
     */
    private static final int MY_RYO = 36, PLUS_SMALL = 37, PLUS_MID = 38, PLUS_BIG = 39, THEIR_RYO = 41;
    /**
     * 46 is row 5, column 1; 48 is row 5, column 3; 51 is row 5, column 6.
     */
    private static final int ACTION = 46, CANCEL = 48, THEIR_STATE = 51;

    /**
     * Every limit and logging check reads the trade rules through this accessor.
     */
    private static AuctionConfig.Trade rules() { return AuctionHouse.config().trade; }

    /**
     * One side's items. Any real change of contents calls the offer
     * off; the contents are compared against the last seen ones so a
     * setChanged without a change is ignored.
     */
    private static final class Table extends SimpleContainer {
        private final Trade trade;
        private final UUID owner;
        /**
         * Starts empty, so the first setChanged always counts as a change: the 16-entry contents
         * never match the size-0 list, even when every slot is empty.
         */
        private List<ItemStack> seen = List.of();

        Table(Trade trade, UUID owner) {
            super(SIDE);
            this.trade = trade;
            this.owner = owner;
        }

        @Override
        public void setChanged() {
            super.setChanged();
            // Once the trade is over, the tables are being emptied back to their owners, so no
            // session change or redraw may follow.
            if (trade.ended) return;
            List<ItemStack> now = new ArrayList<>();
            // Copies, so later edits to the live stacks cannot alter the snapshot that the next
            // call compares against.
            for (ItemStack s : getItems()) now.add(s.copy());
            boolean same = now.size() == seen.size();
            // ItemStack.matches compares item, count and components slot by slot; the loop stops
            // at the first difference.
            for (int i = 0; same && i < now.size(); i++) same = ItemStack.matches(now.get(i), seen.get(i));
            if (!same) { seen = now; trade.offerMoved(owner); }
        }
    }

    private static final class Trade {
        final UUID a, b;
        final String aName, bName;
        final TradeSession session;
        final Table tableA, tableB;
        /**
         * Filled by the menu factory in open; tick compares each player's open container against
         * these entries by identity.
         */
        final Map<UUID, Menu> menus = new HashMap<>();
        final MinecraftServer server;
        /**
         * Set only by complete and end; menus, tables and end itself check it so that teardown
         * does not trigger more teardown.
         */
        boolean ended;

        Trade(ServerPlayer first, ServerPlayer second) {
            this.a = first.getUUID();
            this.b = second.getUUID();
            this.aName = first.getGameProfile().name();
            this.bName = second.getGameProfile().name();
            // The session identifies players by UUID string, so every session call elsewhere
            // passes toString() of a UUID.
            this.session = new TradeSession(a.toString(), b.toString());
            this.tableA = new Table(this, a);
            this.tableB = new Table(this, b);
            this.server = first.level().getServer();
        }

        boolean involves(UUID player) { return a.equals(player) || b.equals(player); }

        /**
         * Any UUID other than a yields a, so callers must pass one of the two participants; nameOf
         * and tableOf follow the same rule.
         */
        UUID other(UUID player) { return a.equals(player) ? b : a; }

        String nameOf(UUID player) { return a.equals(player) ? aName : bName; }

        Table tableOf(UUID player) { return a.equals(player) ? tableA : tableB; }

        /**
         * Returns null when the player is not online, and most callers check for that.
         */
        ServerPlayer online(UUID player) { return server.getPlayerList().getPlayer(player); }

        /** An offer changed: call the acceptances off, checkpoint the
         *  owner, and redraw both windows. */
        void offerMoved(UUID owner) {
            // Per the javadoc above, this calls off both acceptances, so any move sends both
            // players back to accepting.
            session.changed();
            ServerPlayer p = online(owner);
            if (p != null) Checkpoint.player(p);
            refresh();
        }

        void refresh() {
            // draw rewrites the view container, and broadcastChanges then pushes the updated slots
            // to that viewer's client.
            for (Menu m : menus.values()) { m.draw(); m.broadcastChanges(); }
        }
    }

    /** A trade's chest: the viewer's own table in rows 0..3 left of
     *  the divider, the other's table on the right (display only, clicks
     *  never reach it), and the controls in the bottom rows. */
    private static final class Menu extends ChestMenu {
        private final Trade trade;
        private final UUID viewer;
        private final SimpleContainer view;

        Menu(int id, Inventory inv, Trade trade, UUID viewer, SimpleContainer view) {
            // ChestMenu builds its default 54 chest slots over view, followed by the player
            // inventory slots; the loop below replaces the 54 chest slots.
            super(MenuType.GENERIC_9x6, id, inv, view, 6);
            this.trade = trade;
            this.viewer = viewer;
            this.view = view;

            Table mine = trade.tableOf(viewer);
            Table theirs = trade.tableOf(trade.other(viewer));
            for (int slot = 0; slot < 9 * 6; slot++) {
                Slot made = this.slots.get(slot);
                // Example: slot 20 is row 2, column 2, an own slot mapped to table index 2 * 4 + 2
                // = 10.
                int row = slot / 9, col = slot % 9;
                Slot real;
                // Own slots are backed by the viewer's real Table, so placing or taking an item
                // edits the offer directly.
                if (own(slot)) {
                    real = new Slot(mine, row * 4 + col, made.x, made.y) {
                        @Override public boolean mayPlace(ItemStack stack) {
                            // Uses the same gate as the shift-click and refusedAloud paths, so an
                            // item the gate refuses cannot enter the table by dragging either.
                            return !trade.ended && Menu.this.refusal(stack).isEmpty();
                        }
                        @Override public boolean mayPickup(Player p) { return !trade.ended; }
                    };
                } else if (row < 4 && col > 4) {
                    // Columns 5 to 8 show the other player's table; slot 23 (row 2, column 5) maps
                    // to index 2 * 4 + 0 = 8. Both menus share the same two Tables.
                    real = locked(theirs, row * 4 + (col - 5), made);
                } else {
                    // The divider column and both control rows are backed by the per-viewer view
                    // container and take no items.
                    real = locked(view, slot, made);
                }
                // Slots are swapped into the list directly rather than added, so the menu index
                // has to be set here to match the position.
                real.index = slot;
                this.slots.set(slot, real);
            }
            // Fills the panes and buttons before the window is sent to the client.
            this.draw();
        }

        /**
         * True for columns 0 to 3 of rows 0 to 3: slot 3 is own, slot 4 (the divider) is not, and
         * slot 36 is already a control.
         */
        private static boolean own(int slot) { return slot >= 0 && slot < MY_RYO && slot % 9 < 4; }

        private static Slot locked(SimpleContainer container, int index, Slot made) {
            return new Slot(container, index, made.x, made.y) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player p) { return false; }
            };
        }

        /**
         * An offline viewer is refused outright; otherwise the auction house's item gate decides.
         */
        private Optional<String> refusal(ItemStack stack) {
            ServerPlayer p = trade.online(viewer);
            return p == null ? Optional.of("offline") : AuctionHouse.refusal(p, stack);
        }

        /** Refuse a carried item aloud, so the player never drops "into
         *  nothing" wondering why. */
        private boolean refusedAloud(Player holder, ItemStack carried) {
            // Nothing to check for an empty hand or a client-side player.
            if (carried.isEmpty() || !(holder instanceof ServerPlayer sp)) return false;
            Optional<String> why = refusal(carried);
            why.ifPresent(m -> Text.no(sp, m));
            return why.isPresent();
        }

        @Override
        public void clicked(int slot, int button, ContainerInput type, Player holder) {
            if (trade.ended) return;
            // Indices 0 to 53 are the chest; higher ones are the player's inventory, and clicks
            // outside the window arrive as a negative index.
            boolean real = slot >= 0 && slot < 9 * 6;
            // Outside the own table a click presses a button; drags and
            // collect-all go on to vanilla (the locked slots refuse
            // them), every other action stops here.
            if (real && !own(slot)
                && (type == ContainerInput.PICKUP || type == ContainerInput.QUICK_MOVE)) {
                // The button value lets press tell a right click (1) from a left one.
                TradeWindow.press(trade, viewer, slot, button);
                return;
            }
            if (real && !own(slot)
                && type != ContainerInput.QUICK_CRAFT && type != ContainerInput.PICKUP_ALL) {
                // Other click types on non-own chest slots, such as number-key swaps, throws or
                // clones, are dropped without doing anything.
                return;
            }
            // The Nd gate plus its one-line reason, before the item can
            // leave the cursor or a hotbar for an own slot that refuses
            // it: placing the carried stack (PICKUP), or SWAP with a
            // number key or the offhand.
            if (real && own(slot)) {
                // Works out which stack would land in the own slot; for number-key swaps that is
                // the hotbar stack, for an offhand swap the offhand stack.
                ItemStack carried = switch (type) {
                    case PICKUP -> this.getCarried();
                    case SWAP -> button >= 0 && button < 9 ? holder.getInventory().getItem(button)
                        : button == Inventory.SLOT_OFFHAND ? holder.getInventory().getItem(Inventory.SLOT_OFFHAND)
                        : ItemStack.EMPTY;
                    default -> ItemStack.EMPTY;
                };
                // A refused item stays where it is, and the player is told why.
                if (refusedAloud(holder, carried)) return;
            }
            // Shift-click out of the player's inventory: refuse aloud
            // before the stack is moved.
            if (slot >= 9 * 6 && type == ContainerInput.QUICK_MOVE && slot < this.slots.size()
                && refusedAloud(holder, this.slots.get(slot).getItem())) {
                return;
            }
            // Vanilla handles the rest, including drags, whose placement still goes through each
            // slot's mayPlace.
            super.clicked(slot, button, type, holder);
        }

        @Override
        public ItemStack quickMoveStack(Player holder, int slot) {
            // Bounds and ended are checked first so that a stale or late click moves nothing.
            if (trade.ended || slot < 0 || slot >= this.slots.size()) return ItemStack.EMPTY;
            Slot from = this.slots.get(slot);
            if (!from.hasItem()) return ItemStack.EMPTY;
            // The other player's table and the controls never give items up through a shift-click.
            if (slot < 9 * 6 && !own(slot)) return ItemStack.EMPTY;
            ItemStack stack = from.getItem();
            // The copy taken before the move is returned; an empty return means nothing moved.
            ItemStack before = stack.copy();
            if (slot < 9 * 6) {
                // From your own table back into your inventory.
                if (!this.moveItemStackTo(stack, 9 * 6, this.slots.size(), true)) {
                    return ItemStack.EMPTY;
                }
            } else {
                // From your inventory into your own rows 0..3 - gated.
                if (this.refusal(stack).isPresent()) return ItemStack.EMPTY;
                boolean moved = false;
                for (int row = 0; row < 4 && !stack.isEmpty(); row++) {
                    // Own slots are not contiguous, so each row is its own range: row 2 covers 18
                    // up to 22 exclusive, that is 18 to 21.
                    moved |= this.moveItemStackTo(stack, row * 9, row * 9 + 4, false);
                }
                if (!moved) return ItemStack.EMPTY;
            }
            // When the source is an own slot, either call reaches Table.setChanged, which calls
            // the offer off.
            if (stack.isEmpty()) from.setByPlayer(ItemStack.EMPTY);
            else from.setChanged();
            return before;
        }

        @Override
        public boolean stillValid(Player holder) {
            // Returning false once the trade has ended lets vanilla close any window still left
            // open.
            return !trade.ended;
        }

        @Override
        public void removed(Player holder) {
            super.removed(holder);
            // complete and end set ended before closing windows, so only a close by the player
            // reaches end from here.
            if (!trade.ended && holder instanceof ServerPlayer sp) {
                TradeWindow.end(trade, sp.getGameProfile().name() + " closed the trade window.");
            }
        }

        /**
         * Redraws everything except the real table slots from the current session state; it runs
         * for both viewers after every change.
         */
        void draw() {
            UUID me = viewer, them = trade.other(viewer);
            String mine = me.toString(), theirs = them.toString();
            String theirName = trade.nameOf(them);
            TradeSession s = trade.session;

            for (int slot = 0; slot < 9 * 6; slot++) {
                if (own(slot)) continue; // real slots
                // Skips the other player's 16 slots in rows 0 to 3 so their real contents show
                // through.
                if (slot < MY_RYO && slot % 9 > 4) continue; // their slots, untouched
                // Column 4 becomes the black divider in all six rows, including the control rows;
                // all other control-row slots get gray panes, and some are then overwritten by the
                // buttons below.
                view.setItem(slot, (slot % 9) == 4
                    ? pane(Items.STAINED_GLASS_PANE.pick(DyeColor.BLACK))
                    : pane(Items.STAINED_GLASS_PANE.pick(DyeColor.GRAY)));
            }

            // The amounts come from the session, so both windows show the same offers.
            view.setItem(MY_RYO, button(Items.SUNFLOWER,
                "Your ryo: " + s.ryoOf(mine), "Click to offer none", "Any amount: /trade ryo <amount>"));
            view.setItem(PLUS_SMALL, button(Items.GOLD_NUGGET, "+100 ryo", "Right click: -100"));
            view.setItem(PLUS_MID, button(Items.GOLD_INGOT, "+1,000 ryo", "Right click: -1,000"));
            view.setItem(PLUS_BIG, button(Items.GOLD_BLOCK, "+10,000 ryo", "Right click: -10,000"));
            view.setItem(THEIR_RYO, button(Items.SUNFLOWER,
                theirName + "'s ryo: " + s.ryoOf(theirs)));

            // Once both have accepted, the action button switches from Accept to Confirm.
            boolean reviewing = s.stage() == TradeSession.Stage.CONFIRMING
                || s.stage() == TradeSession.Stage.ONE_CONFIRMED;
            if (!reviewing) {
                // After this viewer has accepted, the button turns gray and only waits for the
                // other side.
                view.setItem(ACTION, s.acceptedBy(mine)
                    ? button(Items.DYE.pick(DyeColor.GRAY), "Waiting for " + theirName + " to accept")
                    : button(Items.DYE.pick(DyeColor.LIME), "Accept", "Both accept, then both confirm", "Any change sends both back here"));
            } else {
                view.setItem(ACTION, s.confirmedBy(mine)
                    ? button(Items.DYE.pick(DyeColor.GRAY), "Waiting for " + theirName + " to confirm")
                    : button(Items.EMERALD, "Confirm the trade", "Look at both sides once more"));
            }
            view.setItem(CANCEL, button(Items.BARRIER, "Cancel the trade", "Everything goes back to its owner"));

            // Confirmed takes priority over accepted, and accepted over still placing.
            String state = s.confirmedBy(theirs) ? "confirmed"
                : s.acceptedBy(theirs) ? "accepted" : "still placing";
            view.setItem(THEIR_STATE, button(s.confirmedBy(theirs) ? Items.STAINED_GLASS_PANE.pick(DyeColor.LIME)
                : s.acceptedBy(theirs) ? Items.STAINED_GLASS_PANE.pick(DyeColor.YELLOW)
                : Items.STAINED_GLASS_PANE.pick(DyeColor.RED), theirName + " has " + state));
        }
    }

    /**
     * A single-space name and a hidden tooltip keep filler panes from showing anything on hover.
     */
    private static ItemStack pane(Item pane) {
        ItemStack stack = new ItemStack(pane);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        stack.set(DataComponents.TOOLTIP_DISPLAY, new TooltipDisplay(true, ReferenceSortedSets.emptySet()));
        return stack;
    }

    /**
     * Titles are gold and lore lines gray, both without italics; with no lore strings the item
     * gets an empty lore list.
     */
    private static ItemStack button(Item item, String title, String... lore) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(title).withStyle(
            s -> s.withItalic(false).withColor(ChatFormatting.GOLD)));
        List<Component> lines = new ArrayList<>();
        for (String line : lore) {
            lines.add(Component.literal(line).withStyle(
                s -> s.withItalic(false).withColor(ChatFormatting.GRAY)));
        }
        stack.set(DataComponents.LORE, new ItemLore(lines));
        return stack;
    }

    private static void press(Trade trade, UUID viewer, int slot, int button) {
        ServerPlayer player = trade.online(viewer);
        // Clicks from a viewer who is no longer online are ignored.
        if (player == null) return;
        String mine = viewer.toString();

        // Only the three plus buttons have a step; any other slot falls through to the checks
        // below.
        long step = switch (slot) {
            case PLUS_SMALL -> 100;
            case PLUS_MID -> 1000;
            case PLUS_BIG -> 10000;
            default -> 0;
        };
        if (step > 0) {
            long current = trade.session.ryoOf(mine);
            // Right click subtracts, never below zero: at 250 ryo, a right click on the gold block
            // gives max(0, 250 - 10000) = 0, and a left click on the nugget gives 350.
            offerRyo(trade, player, button == 1 ? Math.max(0, current - step) : current + step);
            return;
        }
        if (slot == MY_RYO) {
            // Clicking one's own ryo display resets that player's offer to zero.
            offerRyo(trade, player, 0); // "click to offer none"
        } else if (slot == CANCEL) {
            end(trade, player.getGameProfile().name() + " cancelled the trade.");
        } else if (slot == ACTION) {
            TradeSession.Stage stage = trade.session.stage();
            // While placing or with one player accepted, the button accepts; in the later stages
            // it confirms, and the session decides what each call does.
            if (stage == TradeSession.Stage.PLACING || stage == TradeSession.Stage.ONE_ACCEPTED) {
                trade.session.accept(mine);
            } else {
                trade.session.confirm(mine);
            }
            // Only the second confirmation reaches COMPLETED; other presses just redraw both
            // windows.
            if (trade.session.stage() == TradeSession.Stage.COMPLETED) complete(trade);
            else trade.refresh();
        }
    }

    /** Ryo offers are re-checked against their wallet the moment they
     *  are set; the offered ryo is escrowed by simply not moving until
     *  both confirm - nothing leaves the wallet early. */
    private static void offerRyo(Trade trade, ServerPlayer player, long amount) {
        String mine = player.getUUID().toString();
        // An unchanged amount returns early, without redrawing or resetting the session.
        if (amount == trade.session.ryoOf(mine)) return;
        long can = Nd.affordable(player);
        if (amount > can) {
            Text.no(player, "You only have " + can + " ryo (your wallet and the coins you carry).");
            // Example: asking for 5000 with 3200 affordable offers 3200 and says so.
            amount = can;
            // If the clamped amount equals the current offer, nothing else happens.
            if (amount == trade.session.ryoOf(mine)) return;
        }
        // The session records the new offer, and both windows are redrawn.
        trade.session.offerRyo(mine, amount);
        trade.refresh();
    }

    /** Both confirmed: check both sides once more (gate, room, ryo),
     *  move the ryo, then hand the items over. Any problem sends both
     *  back to accepting; a failed second ryo move refunds the first. */
    private static void complete(Trade trade) {
        ServerPlayer a = trade.online(trade.a);
        ServerPlayer b = trade.online(trade.b);
        // A missing player cancels the whole trade instead of resetting it.
        if (a == null || b == null) { end(trade, "Somebody left the game."); return; }

        // Copies, so the checks below work on a fixed snapshot of each table.
        List<ItemStack> fromA = stacks(trade.tableA);
        List<ItemStack> fromB = stacks(trade.tableB);

        Optional<String> problem = Optional.empty();
        // Optional.or keeps the first problem found and does not call the gate again after that,
        // so only one reason is ever reported.
        for (ItemStack s : fromA) problem = problem.or(() -> AuctionHouse.refusal(a, s).map(m -> trade.aName + ": " + m));
        for (ItemStack s : fromB) problem = problem.or(() -> AuctionHouse.refusal(b, s).map(m -> trade.bName + ": " + m));
        // Room is checked for what each player receives: b must fit a's items, and a must fit b's.
        if (problem.isEmpty() && !TradeWindow.roomFor(b, fromA)) {
            problem = Optional.of(trade.bName + " has no room for everything " + trade.aName + " offers.");
        }
        if (problem.isEmpty() && !TradeWindow.roomFor(a, fromB)) {
            problem = Optional.of(trade.aName + " has no room for everything " + trade.bName + " offers.");
        }
        long ryoA = trade.session.ryoOf(trade.a.toString());
        long ryoB = trade.session.ryoOf(trade.b.toString());
        // The ryo offers are checked again because wallets may have changed since the offers were
        // set.
        if (problem.isEmpty() && ryoA > Nd.affordable(a)) {
            problem = Optional.of(trade.aName + " no longer has " + ryoA + " ryo.");
        }
        if (problem.isEmpty() && ryoB > Nd.affordable(b)) {
            problem = Optional.of(trade.bName + " no longer has " + ryoB + " ryo.");
        }

        // Ryo moves a to b first; the items move only after both transfers succeed.
        if (problem.isEmpty() && ryoA > 0 && !Nd.ryo().transfer(a, b, ryoA)) {
            problem = Optional.of(trade.aName + "'s ryo could not be moved.");
        }
        if (problem.isEmpty() && ryoB > 0 && !Nd.ryo().transfer(b, a, ryoB)) {
            // Sends a's amount back from b, undoing the first transfer before the problem is
            // reported.
            if (ryoA > 0) Nd.ryo().transfer(b, a, ryoA); // refund the first direction
            problem = Optional.of(trade.bName + "'s ryo could not be moved.");
        }

        if (problem.isPresent()) {
            // ended stays false, so the windows stay open and the session restarts from accepting.
            trade.session.changed();
            Text.no(a, "The trade did not go through: " + problem.get() + " Both of you accept again.");
            Text.no(b, "The trade did not go through: " + problem.get() + " Both of you accept again.");
            Checkpoint.player(a);
            Checkpoint.player(b);
            trade.refresh();
            return;
        }

        // Commit: items to their new owners; whatever does not fit
        // goes to their /auctions box.
        trade.ended = true;
        // ended is set just before, so the setChanged and removed calls that emptying and closing
        // cause do nothing.
        trades.remove(trade);
        // Each table goes to the other player; overflow goes to the receiver's box.
        hand(trade.tableA, b, "trade with " + trade.aName);
        hand(trade.tableB, a, "trade with " + trade.bName);
        Checkpoint.player(a);
        Checkpoint.player(b);
        // Windows close only after the tables are emptied, so the removed hooks find nothing to
        // undo.
        close(trade);

        // The log line describes a's side first, then b's side.
        String what = describe(fromA, ryoA) + " for " + describe(fromB, ryoB);
        Text.ok(a, "Traded with " + trade.bName + ": you gave " + describe(fromA, ryoA)
            + " and got " + describe(fromB, ryoB) + ".");
        Text.ok(b, "Traded with " + trade.aName + ": you gave " + describe(fromB, ryoB)
            + " and got " + describe(fromA, ryoA) + ".");
        // The trade is written to the server log only when the trade rules enable logging.
        if (rules().log) {
            DestinationAuctions.LOGGER.info("[ndauctions] trade {} ({}) <-> {} ({}): {}",
                trade.aName, trade.a, trade.bName, trade.b, what);
        }
    }

    /** Call a trade off: every table goes back to its owner (their
     *  inventory first, their /auctions box when it does not fit, the
     *  ground as a last resort), both windows close, and both players
     *  are told why. */
    private static void end(Trade trade, String why) {
        // end may be reached several times (tick, removed, leave), and only the first call acts.
        if (trade.ended) return;
        trade.ended = true;
        // The session is cancelled and the trade leaves the list before items move, so nothing
        // reacts to the tables emptying.
        trade.session.cancel();
        trades.remove(trade);

        for (UUID id : List.of(trade.a, trade.b)) {
            ServerPlayer p = trade.online(id);
            if (p != null) {
                // An online owner gets the items into their inventory, and any overflow goes to
                // their box.
                hand(trade.tableOf(id), p, "your trade table");
                Checkpoint.player(p);
            } else {
                // Offline owner: straight into the box.
                for (int s = 0; s < SIDE; s++) {
                    // removeItemNoUpdate empties the slot without calling the Table's setChanged.
                    ItemStack stack = trade.tableOf(id).removeItemNoUpdate(s);
                    if (!stack.isEmpty()) toBox(trade.server, id, stack, "your trade table");
                }
                // Saves the book after an offline owner's items were boxed.
                Checkpoint.book();
            }
        }
        // Windows close after the tables are empty; the message comes last so both players see it
        // after the window closes.
        close(trade);
        for (UUID id : List.of(trade.a, trade.b)) {
            ServerPlayer p = trade.online(id);
            if (p != null) Text.no(p, "Trade cancelled: " + why);
        }
    }

    private static void close(Trade trade) {
        // Closes a window only if that player still has this trade's menu open, so a menu opened
        // later is left alone.
        for (var e : trade.menus.entrySet()) {
            ServerPlayer p = trade.online(e.getKey());
            if (p != null && p.containerMenu == e.getValue()) p.closeContainer();
        }
    }

    private static void hand(Table table, ServerPlayer to, String why) {
        for (int s = 0; s < SIDE; s++) {
            ItemStack stack = table.removeItemNoUpdate(s);
            if (stack.isEmpty()) continue;
            // Inventory.add shrinks the stack by what fit, so anything left is overflow; the
            // message below reports that leftover count.
            to.getInventory().add(stack);
            if (!stack.isEmpty()) {
                toBox(to.level().getServer(), to.getUUID(), stack, why);
                Text.ok(to, stack.getCount() + " x " + ItemCodec.nameOf(stack)
                    + " did not fit and waits in your /auctions box.");
            }
        }
    }

    /**
     * Stores the stack in the receiver's box as encoded text; without a book, or when encoding
     * yields null, it drops the stack at the online player or logs it as lost.
     */
    private static void toBox(MinecraftServer server, UUID to, ItemStack stack, String why) {
        String encoded = AuctionHouse.book() == null ? null : ItemCodec.encode(server.registryAccess(), stack);
        if (encoded != null) {
            AuctionHouse.book().box(to.toString()).items.add(
                new Box.Item(encoded, ItemCodec.nameOf(stack), stack.getCount(), why));
            Checkpoint.book();
        } else {
            ServerPlayer p = server.getPlayerList().getPlayer(to);
            if (p != null) p.drop(stack, false);
            else DestinationAuctions.LOGGER.error("[ndauctions] could not keep {} x {} for {}",
                stack.getCount(), ItemCodec.nameOf(stack), to);
        }
    }

    private static List<ItemStack> stacks(Table table) {
        List<ItemStack> out = new ArrayList<>();
        // Empty slots are skipped, and the copies keep the list independent of the live table.
        for (ItemStack s : table.getItems()) if (!s.isEmpty()) out.add(s.copy());
        return out;
    }

    /** Simulates adding `incoming` to the player's main inventory:
     *  topping up matching stacks first, then filling empty slots. */
    static boolean roomFor(ServerPlayer p, List<ItemStack> incoming) {
        NonNullList<ItemStack> main = p.getInventory().getNonEquipmentItems();
        // Works on copies, so the real inventory is never changed by the check.
        List<ItemStack> sim = new ArrayList<>();
        for (ItemStack s : main) sim.add(s.copy());
        for (ItemStack in : incoming) {
            int left = in.getCount();
            for (ItemStack slot : sim) {
                if (left <= 0 || slot.isEmpty()) continue;
                if (!ItemStack.isSameItemSameComponents(slot, in)) continue;
                // Example: a matching slot holding 60 of 64 with 10 incoming takes 4, leaving 6;
                // Math.max keeps an overfull slot from giving a negative amount.
                int put = Math.min(left, Math.max(0, slot.getMaxStackSize() - slot.getCount()));
                slot.grow(put);
                left -= put;
            }
            for (int i = 0; i < sim.size() && left > 0; i++) {
                if (sim.get(i).isEmpty()) {
                    // Each empty slot takes at most one full stack of the incoming item.
                    int put = Math.min(left, in.getMaxStackSize());
                    sim.set(i, in.copyWithCount(put));
                    left -= put;
                }
            }
            // Fails as soon as one incoming stack cannot be fully placed; later stacks are not
            // tried.
            if (left > 0) return false;
        }
        return true;
    }

    private static String describe(List<ItemStack> stacks, long ryo) {
        List<String> parts = new ArrayList<>();
        for (ItemStack s : stacks) parts.add(s.getCount() + " x " + ItemCodec.nameOf(s));
        if (ryo > 0) parts.add(ryo + " ryo");
        // No items and no ryo gives "nothing"; zero ryo is left out of the list.
        return parts.isEmpty() ? "nothing" : String.join(", ", parts);
    }

    // ===== Requests, opening, limits ===================================

    /** Why the asker may not open a trade with the other player right
     *  now, if anything stands in the way. */
    private static Optional<String> refusalToOpen(ServerPlayer a, ServerPlayer b) {
        AuctionConfig.Trade rules = rules();
        // Checks run in a fixed order, and the first one that fails is the reason shown.
        if (!rules.enabled) return Optional.of("Trading is switched off on this server.");
        if (AuctionHouse.book() == null) return Optional.of("Trading is closed: the auction book could not be read (the server log says why).");
        if (!Nd.has(a, Nd.TRADE)) return Optional.of("You may not trade.");
        if (a.getUUID().equals(b.getUUID())) return Optional.of("You cannot trade with yourself.");
        // Both the asker and the other player must be free, so a player is in at most one trade.
        if (tradeOf(a.getUUID()) != null) return Optional.of("You are already trading.");
        if (tradeOf(b.getUUID()) != null) return Optional.of(b.getGameProfile().name() + " is already trading.");
        // Distance is checked last, and tick uses the same check on open trades.
        return distanceRefusal(a, b);
    }

    /** The configured dimension and distance limits. */
    private static Optional<String> distanceRefusal(ServerPlayer a, ServerPlayer b) {
        AuctionConfig.Trade rules = rules();
        boolean sameLevel = a.level() == b.level();
        if (!sameLevel) {
            // Across dimensions only the sameDimension rule applies; distance is not measured
            // between levels.
            if (rules.sameDimension) return Optional.of(b.getGameProfile().name() + " is in another dimension.");
        } else if (rules.maxDistance > 0 && a.distanceTo(b) > rules.maxDistance) {
            // A maxDistance of zero or less turns the distance limit off.
            return Optional.of(b.getGameProfile().name() + " is more than " + rules.maxDistance + " blocks away.");
        }
        return Optional.empty();
    }

    private static Trade tradeOf(UUID player) {
        // A linear search; returns null when the player is in no trade.
        for (Trade trade : trades) if (trade.involves(player)) return trade;
        return null;
    }

    /** /trade <player>: ask, or open immediately when they already
     *  asked you. */
    public static void ask(ServerPlayer sender, ServerPlayer target) {
        Optional<String> no = refusalToOpen(sender, target);
        if (no.isPresent()) { Text.no(sender, no.get()); return; }

        long now = System.currentTimeMillis();
        String me = sender.getUUID().toString(), them = target.getUUID().toString();
        // When the target already asked the sender, asking back opens the trade at once, with the
        // target as first player.
        if (requests.pending(them, me, now)) {
            requests.forget(them);
            open(target, sender);
            return;
        }
        Optional<String> wait =
            requests.refusal(me, them, now, rules().cooldownSeconds);
        if (wait.isPresent()) { Text.no(sender, wait.get()); return; }

        // The request expires after the configured number of seconds.
        requests.ask(me, them, now, rules().requestSeconds);
        String name = sender.getGameProfile().name();
        // The clickable links run /trade accept or /trade deny with the sender's name.
        target.sendSystemMessage(Text.line(name + " wants to trade with you. ")
            .append(link("[Accept]", "/trade accept " + name, ChatFormatting.GREEN))
            .append(Component.literal(" ")).append(link("[Deny]", "/trade deny " + name, ChatFormatting.RED)));
        Text.ok(sender, "Asked " + target.getGameProfile().name() + " to trade ("
            + rules().requestSeconds + " s).");
    }

    public static void accept(ServerPlayer acceptor, ServerPlayer asker) {
        long now = System.currentTimeMillis();
        String me = acceptor.getUUID().toString();
        if (asker == null) {
            // With no name given, the asker is found only when exactly one live request targets
            // this player and that player is online.
            asker = requests.onlyRequesterOf(me, now)
                .map(id -> AuctionHouse.online(acceptor.level().getServer(), id)).orElse(null);
            if (asker == null) {
                Text.no(acceptor, "Nobody (or more than one player) is asking you to trade: /trade accept <player>.");
                return;
            }
        }
        // The request must still be pending at this moment, or nothing opens.
        if (!requests.pending(asker.getUUID().toString(), me, now)) {
            Text.no(acceptor, asker.getGameProfile().name() + " has not asked you to trade, or the request ran out.");
            return;
        }
        // The opening rules are applied from the acceptor's side: their permission and their
        // distance to the asker.
        Optional<String> no = refusalToOpen(acceptor, asker);
        if (no.isPresent()) { Text.no(acceptor, no.get()); return; }
        // Forgets the asker's request before opening the trade.
        requests.forget(asker.getUUID().toString());
        open(asker, acceptor);
    }

    public static void deny(ServerPlayer target, ServerPlayer asker) {
        long now = System.currentTimeMillis();
        String me = target.getUUID().toString();
        if (asker == null) {
            asker = requests.onlyRequesterOf(me, now)
                .map(id -> AuctionHouse.online(target.level().getServer(), id)).orElse(null);
        }
        // A missing asker, or one without a live request, gives the same reply.
        if (asker == null || !requests.pending(asker.getUUID().toString(), me, now)) {
            Text.no(target, "There is no trade request to deny.");
            return;
        }
        requests.forget(asker.getUUID().toString());
        Text.ok(target, "Denied " + asker.getGameProfile().name() + "'s trade request.");
        // Both players are told when a request is denied.
        Text.no(asker, target.getGameProfile().name() + " denied your trade request.");
    }

    public static void cancel(ServerPlayer player) {
        Trade trade = tradeOf(player.getUUID());
        if (trade == null) { Text.no(player, "You are not trading."); return; }
        end(trade, player.getGameProfile().name() + " cancelled the trade.");
    }

    public static void ryo(ServerPlayer player, long amount) {
        Trade trade = tradeOf(player.getUUID());
        if (trade == null) { Text.no(player, "You are not trading."); return; }
        // A negative amount from the command becomes zero.
        offerRyo(trade, player, Math.max(0, amount));
    }

    // ===== Opening, watching, shutting down ============================

    private static void open(ServerPlayer first, ServerPlayer second) {
        Trade trade = new Trade(first, second);
        // The trade joins the list before the windows open, so tradeOf sees it at once.
        trades.add(trade);
        for (ServerPlayer viewer : List.of(first, second)) {
            ServerPlayer other = viewer == first ? second : first;
            viewer.openMenu(new SimpleMenuProvider((id, inv, p) -> {
                // Each viewer gets a fresh 54-slot view container, which draw fills with panes and
                // buttons.
                Menu menu = new Menu(id, inv, trade, viewer.getUUID(), new SimpleContainer(9 * 6));
                // Menus are registered inside the factory, so a window that never opened leaves
                // the trade with fewer than two menus.
                trade.menus.put(viewer.getUUID(), menu);
                return menu;
            }, Component.literal("Trade with " + other.getGameProfile().name())));
        }
        // Skips the cancel when something already ended the trade while the windows were opening.
        if (trade.menus.size() < 2 && !trade.ended) end(trade, "A trade window could not open.");
    }

    private static Component link(String label, String command, ChatFormatting colour) {
        // Clicking runs the command, and hovering shows it.
        return Component.literal(label).withStyle(s -> s.withColor(colour)
            .withClickEvent(new ClickEvent.RunCommand(command))
            .withHoverEvent(new HoverEvent.ShowText(Component.literal(command))));
    }

    /** Every 20 ticks: both still online, both still in their trade
     *  window, distance still inside the limits - otherwise the trade
     *  is cancelled. */
    static void tick(MinecraftServer server) {
        // Runs only when the server tick count is a multiple of 20, and not at all with no open
        // trades.
        if (server.getTickCount() % 20 != 0 || trades.isEmpty()) return;
        // Iterates over a copy because end removes trades from the list.
        for (Trade trade : List.copyOf(trades)) {
            ServerPlayer pa = trade.online(trade.a), pb = trade.online(trade.b);
            if (pa == null || pb == null) { end(trade, "Somebody left the game."); continue; }
            // Identity check: any other open container, including none, counts as a closed trade
            // window.
            if (pa.containerMenu != trade.menus.get(trade.a)
                || pb.containerMenu != trade.menus.get(trade.b)) {
                end(trade, "A trade window was closed."); continue;
            }
            Optional<String> far = distanceRefusal(pa, pb);
            if (far.isPresent()) end(trade, far.get());
        }
    }

    /** Number of open trades. */
    static int open() { return trades.size(); }

    /** A player left: forget their requests and cancel their trade. */
    static void leave(ServerPlayer player) {
        // Forgets the leaving player's requests before their trade, if any, is cancelled.
        requests.forgetPlayer(player.getUUID().toString());
        Trade trade = tradeOf(player.getUUID());
        if (trade != null) end(trade, player.getGameProfile().name() + " left the game.");
    }

    static void cancelAll(MinecraftServer server) {
        // Every table goes back to its owner, or into their box, before the server stops.
        for (Trade trade : List.copyOf(trades)) end(trade, "The server is stopping.");
        // Pending requests are dropped once no trade is left.
        requests.clear();
    }

    /** The live table contents, per owner. */
    static Map<String, List<Box.Item>> tables(MinecraftServer server) {
        // Entries follow the order of the trades list; stacks that cannot be encoded are left out.
        Map<String, List<Box.Item>> out = new LinkedHashMap<>();
        for (Trade trade : trades) {
            for (UUID id : List.of(trade.a, trade.b)) {
                for (ItemStack s : trade.tableOf(id).getItems()) {
                    if (s.isEmpty()) continue;
                    String encoded = ItemCodec.encode(server.registryAccess(), s);
                    if (encoded == null) continue;
                    out.computeIfAbsent(id.toString(), k -> new ArrayList<>())
                        .add(new Box.Item(encoded, ItemCodec.nameOf(s), s.getCount(), "trade table"));
                }
            }
        }
        return out;
    }

}

/*
 * Registers the auction command under three names and a trade command when NeoForge fires its
 * command registration event. Each leaf parses its arguments with Brigadier, resolves the calling
 * player through player(), and hands the work to AuctionHouse, AuctionMenus or TradeWindow. Only
 * list, adminCancel, reload and status format chat replies themselves. The auction book comes from
 * AuctionHouse.book(), which can be null when it could not be read, so the id suggestions, list
 * and status all check for that before touching it.
 */
package de.dorrerel.ndauctions.mc;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import de.dorrerel.ndauctions.DestinationAuctions;
import de.dorrerel.ndauctions.core.AuctionBook;
import de.dorrerel.ndauctions.core.Durations;
import de.dorrerel.ndauctions.core.Listing;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Registers /auctions with its aliases, and /trade for player-to-player trading. */
@EventBusSubscriber(modid = DestinationAuctions.MOD_ID)
public final class AuctionCommands {

    private AuctionCommands() {}

    /** A running listing's id, for commands that act on one (view, buy, bid, cancel). */
    private static final SuggestionProvider<CommandSourceStack> RUNNING = (ctx, builder) ->
            SharedSuggestionProvider.suggest(
                    AuctionHouse.book() == null
                            ? List.<String>of()
                            : AuctionHouse.book().active().stream().map(l -> l.id).toList(),
                    builder);

    /** Suggested listing lengths. */
    private static final SuggestionProvider<CommandSourceStack> LENGTHS = (ctx, builder) ->
            SharedSuggestionProvider.suggest(List.of("30m", "1h", "6h", "12h", "1d", "3d", "1w"), builder);

    /** Listings shown per page of /auctions list. */
    private static final int PAGE = 10;

    /** Players need auctions.admin; the console and other sources need the gamemaster permission level. */
    private static final Predicate<CommandSourceStack> ADMIN = source -> {
        // getPlayer() gives null for any source that is not a player, and that null is what sends
        // the console to the permission-level check.
        ServerPlayer player = source.getPlayer();
        return player != null
                ? Nd.has(player, Nd.ADMIN)
                : Commands.hasPermission(
                Commands.LEVEL_GAMEMASTERS).test(source);
    };

    /**
     * Runs on every command registration event, so the trees are rebuilt from scratch each time
     * the server registers commands.
     */
    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // Each alias gets its own complete tree from auctions(name), so /ah sell and /auctions
        // sell parse and suggest identically.
        for (String name : List.of("auctions", "auction", "ah")) d.register(auctions(name));
        d.register(trade());
    }

    /**
     * Builds one alias. The bare command opens browse page 0. Omitted sell arguments reach sell()
     * as buy_now 0 (which disables buy-now on a Listing) and length as an empty string.
     * starting_bid and ryo must be at least 1, buy_now at least 0, and list pages start at 1.
     * requires(ADMIN) hides the whole admin subtree from sources that fail the predicate.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> auctions(String name) {
        return Commands.literal(name)
                .executes(c -> gui(c, p -> AuctionMenus.browse(p, 0)))
                .then(Commands.literal("sell")
                        .then(Commands.argument("starting_bid", LongArgumentType.longArg(1))
                                .executes(c -> sell(c, 0, ""))
                                .then(Commands.argument("buy_now", LongArgumentType.longArg(0))
                                        .executes(c -> sell(c, LongArgumentType.getLong(c, "buy_now"), ""))
                                        .then(Commands.argument("length", StringArgumentType.word())
                                                .suggests(LENGTHS)
                                                .executes(c -> sell(c,
                                                        LongArgumentType.getLong(c, "buy_now"),
                                                        StringArgumentType.getString(c, "length")))))))
                .then(Commands.literal("bid")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RUNNING)
                                .then(Commands.argument("ryo", LongArgumentType.longArg(1))
                                        .executes(c -> player(c, p -> AuctionHouse.bid(p,
                                                StringArgumentType.getString(c, "id"),
                                                LongArgumentType.getLong(c, "ryo")))))))
                .then(Commands.literal("buy")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RUNNING)
                                .executes(c -> player(c, p -> AuctionHouse.buyNow(p,
                                        StringArgumentType.getString(c, "id"))))))
                .then(Commands.literal("cancel")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RUNNING)
                                .executes(c -> player(c, p -> AuctionHouse.cancel(p,
                                        StringArgumentType.getString(c, "id"), false)))))
                .then(Commands.literal("view")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RUNNING)
                                .executes(c -> gui(c, p -> AuctionMenus.detail(p,
                                        StringArgumentType.getString(c, "id"))))))
                .then(Commands.literal("box").executes(c -> gui(c, AuctionMenus::box)))
                .then(Commands.literal("mine").executes(c -> gui(c, AuctionMenus::mine)))
                // Plain text listing in chat, page by page.
                .then(Commands.literal("list")
                        .executes(c -> list(c, 1))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(c -> list(c, IntegerArgumentType.getInteger(c, "page")))))
                .then(Commands.literal("admin")
                        .requires(ADMIN)
                        .then(Commands.literal("cancel")
                                .then(Commands.argument("id", StringArgumentType.word()).suggests(RUNNING)
                                        .executes(AuctionCommands::adminCancel)))
                        .then(Commands.literal("reload").executes(AuctionCommands::reload))
                        .then(Commands.literal("status").executes(AuctionCommands::status)));
    }

    /**
     * accept and deny without a name pass null, leaving TradeWindow to pick the request, while the
     * named forms pass the chosen player. A bare player argument sends a new trade request, and
     * the ryo amount cannot be negative.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> trade() {
        return Commands.literal("trade")
                .then(Commands.literal("accept").executes(c -> player(c, p -> TradeWindow.accept(p, null)))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> player(c, p -> TradeWindow.accept(p,
                                        EntityArgument.getPlayer(c, "player"))))))
                .then(Commands.literal("deny").executes(c -> player(c, p -> TradeWindow.deny(p, null)))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> player(c, p -> TradeWindow.deny(p,
                                        EntityArgument.getPlayer(c, "player"))))))
                .then(Commands.literal("cancel").executes(c -> player(c, TradeWindow::cancel))
                )
                .then(Commands.literal("ryo")
                        .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                .executes(c -> player(c, p -> TradeWindow.ryo(p,
                                        LongArgumentType.getLong(c, "amount"))))))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> player(c,
                                p -> TradeWindow.ask(p, EntityArgument.getPlayer(c, "player")))));
    }



    /**
     * getPlayerOrException throws for a non-player source, so the console gets Brigadier's error
     * and the action never runs. The 1 is returned whatever the action did, so a refused bid still
     * counts as a successful command.
     */
    private static int player(CommandContext<CommandSourceStack> c,
                              PlayerAction action) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        action.run(player);
        return 1;
    }

    /** Opens a menu for the player running the command. */
    private static int gui(CommandContext<CommandSourceStack> c,
                           PlayerAction action) throws CommandSyntaxException {
        // Behaves exactly like player(); the separate name only marks the callers that open menus.
        return player(c, action);
    }

    /**
     * A plain Consumer cannot throw the checked CommandSyntaxException that
     * EntityArgument.getPlayer raises inside the trade lambdas, so this interface exists to let it
     * through.
     */
    @FunctionalInterface
    private interface PlayerAction {
        void run(ServerPlayer player) throws CommandSyntaxException;
    }

    private static int sell(CommandContext<CommandSourceStack> c, long buyNow, String length
    ) throws CommandSyntaxException {
        // Every sell branch has starting_bid, so it is read here; buy_now and length exist only on
        // deeper branches, so the callers pass them in.
        long starting = LongArgumentType.getLong(c, "starting_bid");
        return player(c, p -> AuctionHouse.sell(p, starting, buyNow, length));
    }

    /**
     * The auction house in chat: one line per running listing (id, what it is, the price, the clock, the seller),
     * ten to a page, every line carrying the command that opens it.
     */
    private static int list(CommandContext<CommandSourceStack> c, int page) {
        CommandSourceStack source = c.getSource();
        // A null book means it failed to load, and the command reports that instead of throwing.
        if (AuctionHouse.book() == null) {
            source.sendFailure(Text.refusal("The auction house is closed: its book could not be read."));
            return 0;
        }
        List<Listing> running = AuctionHouse.book().active();
        if (running.isEmpty()) {
            source.sendSuccess(() -> Text.line("Nothing is for sale right now."), false);
            return 1;
        }
        // Ceiling division: 23 listings give (23 + 9) / 10 = 3 pages.
        int pages = (running.size() + PAGE - 1) / PAGE;
        // A page past the end shows the last one: asking for page 5 of 3 shows page 3. The
        // argument's minimum of 1 keeps shown at least 1.
        int shown = Math.min(page, pages);
        // Read once so every line's time left is measured from the same instant.
        long now = System.currentTimeMillis();
        source.sendSuccess(() -> Text.line(running.size() + " listing" + (running.size() == 1 ? "" : "s")
                + ", page " + shown + "/" + pages + ":"), false);
        // For shown = 3 and 23 listings this runs i from 20 to min(23, 30) = 23, so it prints the
        // last three.
        for (int i = (shown - 1) * PAGE; i < Math.min(running.size(), shown * PAGE); i++) {
            Listing listing = running.get(i);
            Listing.Bid top = listing.top();
            // Matches Listing.current() in value but says which of the two it is.
            String price = top == null ? "starts at " + listing.startingBid
                    : "top bid " + top.amount;
            // Clicking the line runs /auctions view with the id, which opens the detail menu.
            MutableComponent line = Component.literal(" " + listing.id + " ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(listing.label() + " - " + price + " ryo"
                            + (listing.buyNow > 0 ? ", buy now " + listing.buyNow : "")
                            + ", ends in " + Durations.words(listing.endsAt - now)
                            + ", by " + listing.sellerName).withStyle(ChatFormatting.YELLOW))
                    .withStyle(s -> s.withClickEvent(new ClickEvent.RunCommand("/auctions view " + listing.id))
                            .withHoverEvent(new HoverEvent.ShowText(Component.literal("Open " + listing.id))));
            // false keeps each line to the caller rather than relaying it to operators.
            source.sendSuccess(() -> line, false);
        }
        return 1;
    }

    /** Admins pull listings: from the console, or in game when holding auctions.admin. */
    private static int adminCancel(CommandContext<CommandSourceStack> c) {
        ServerPlayer player = c.getSource().getPlayer();
        // In game, AuctionHouse.cancel with its admin flag set decides the outcome, and the reply
        // follows its boolean.
        if (player != null) {
            return AuctionHouse.cancel(player, StringArgumentType.getString(c, "id"), true) ? 1 : 0;
        }

        // The console has no player, so the server is passed instead, and an empty Optional means
        // the cancel went through.
        Optional<String> refused = AuctionHouse.cancelFromConsole(
                c.getSource().getServer(), StringArgumentType.getString(c, "id"));
        if (refused.isPresent()) {
            c.getSource().sendFailure(Text.refusal(refused.get()));
            return 0;
        }
        // true also relays the notice to other operators and the server log, unlike the per-line
        // output of list.
        c.getSource().sendSuccess(() -> Text.line("Cancelled " + StringArgumentType.getString(c, "id") + "."), true);
        return 1;
    }

    private static int reload(CommandContext<CommandSourceStack> c) {
        // Problems come back as text. The header then the lines: with 2 of them it reads "Config
        // reloaded, with 2 problems:". The command returns 1 even when problems were reported.
        List<String> problems = AuctionHouse.reloadConfig();
        c.getSource().sendSuccess(() -> Text.line("Config reloaded"
                + (problems.isEmpty() ? "." : ", with "
                + problems.size() + " problem" + (problems.size() == 1 ? "" : "s") + ":")), true);
        for (String problem : problems) {
            c.getSource().sendSuccess(() -> Text.refusal(problem), false);
        }
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> c) {
        // The book is fetched once and reused, so every total below comes from the same reference.
        AuctionBook book = AuctionHouse.book();
        if (book == null) {
            c.getSource().sendFailure(Text.refusal(
                    "The auction house is CLOSED: its book could not be read."));
            return 0;
        }
        // Counts entries in each box's item list, that is stacks, not the items inside them.
        long items = book.data().boxes.values().stream()
                .mapToLong(b -> b.items.size()).sum();
        long ryo = book.data().boxes.values().stream().mapToLong(b -> b.ryo).sum();
        // Only the top bid of each running listing counts as held, and a listing nobody has bid on
        // adds 0: tops of 500 and none give 500.
        long held = book.active().stream()
                .mapToLong(l -> l.top() == null ? 0 : l.top().amount).sum();
        // TradeWindow.open() supplies the trade count; the rest comes from the book read above.
        c.getSource().sendSuccess(() -> Text.line(book.active().size() + " listings running (" + held
                + " ryo of bids held), " + book.data().boxes.size()
                + " boxes holding " + items + " stacks and " + ryo + " ryo, "
                + TradeWindow.open() + " trades open."), false);
        return 1;
    }
}

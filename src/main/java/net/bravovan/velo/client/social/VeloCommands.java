/*
 * Registers the mod's client-side Brigadier commands and runs the work they schedule. A per-tick
 * handler drains a shared queue, so command lambdas never open screens directly but add a supplier
 * through openLater that the next END_CLIENT_TICK builds and shows. The same handler starts a
 * one-time fetch of cosmetic item ids once StoreClient reports owner status, and the ITEMS
 * suggestions read that cached list. Owner sub-commands pass through to StoreClient admin calls
 * whose callbacks print results with VeloChat and then refresh the store state. onOutgoingCommand
 * is the separate entry point for the phantom and flyspeed commands when the connected server does
 * not define them.
 */
package net.bravovan.velo.client.social;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.bravovan.velo.client.gui.FriendsScreen;
import net.bravovan.velo.client.gui.WaypointsScreen;
import net.bravovan.velo.client.gui.store.OwnerScreen;
import net.bravovan.velo.client.gui.store.StoreScreen;
import net.bravovan.velo.client.worldmap.WorldMapScreen;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.tester.TesterScreen;
import net.bravovan.velo.client.waypoints.Waypoint;
import net.bravovan.velo.client.waypoints.WaypointManager;

import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.bravovan.velo.client.social.ClientCmd.argument;
import static net.bravovan.velo.client.social.ClientCmd.literal;

/** Velo's client-side slash commands: {@code /vayxo} and {@code /velo}, the staff roots, and
 *  {@code /phantom} and {@code /flyspeed}.
 *
 *  <p>Screens are opened on the next client tick through a queue here. The cosmetic item ids
 *  suggested to owners are fetched once and cached. */
public final class VeloCommands {
    /**
     * A static holder only: the private constructor keeps it from being instantiated.
     */
    private VeloCommands() {}

    /**
     * Work queued by command handlers for the next client tick. Each access is synchronized on the
     * list itself because openLater and the tick handler can run at different times.
     */
    private static final java.util.List<Runnable> NEXT_TICK = new java.util.ArrayList<>();
    /**
     * Sorted, immutable cosmetic ids for the ITEMS suggestions. The field is volatile because the
     * StoreClient callback swaps in a whole new list. It stays empty until the first fetch
     * succeeds.
     */
    private static volatile java.util.List<String> itemIds = java.util.List.of();
    /**
     * True while a fetch is in flight or after one has succeeded. The error callback sets it back
     * to false so that a later call tries again.
     */
    private static boolean itemIdsRequested;

    /**
     * Call once at client start. Brigadier registration happens inside the Fabric callback, so the
     * trees are rebuilt whenever Fabric fires that event.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            java.util.List<Runnable> run;
            // Takes a snapshot and clears the queue while holding the lock, then runs the tasks
            // outside it. A task that queues more work can therefore not deadlock or change the
            // list during iteration, and that new work runs on the following tick.
            synchronized (NEXT_TICK) { run = java.util.List.copyOf(NEXT_TICK); NEXT_TICK.clear(); }
            run.forEach(Runnable::run);
            SocialClient.staffLevel(); // keep the cached staff level fresh
            // Keeps retrying every tick until a fetch succeeds, but only while the player counts
            // as an owner. A non-owner never triggers the request.
            if (!itemIdsRequested && StoreClient.isOwner()) loadItemIds();
        });
        // Forget the previous server's command tree on join and disconnect.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> ClientCmd.forgetServerCommands());
        // The server's command set is forgotten again on disconnect, so serverLacks checks do not
        // use the tree of a server that is gone.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientCmd.forgetServerCommands());
        // Both root names get identical trees, and both staff names get identical staff trees.
        // Each call to root or staffRoot builds a fresh node graph.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(root("vayxo"));
            dispatcher.register(root("velo"));
            // Staff roots are shown only to players whose SocialClient.staffTeam() is non-null.
            dispatcher.register(staffRoot("vayxostaff"));
            dispatcher.register(staffRoot("velostaff"));
            // These are only available on servers that don't already define the command themselves.
            dispatcher.register(literal("phantom")
                    .requires(s -> ClientCmd.serverLacks("phantom", s))
                    .executes(c -> { phantom(null); return 1; })
                    .then(argument("state", word()).suggests(ON_OFF).executes(c -> {
                        // With no argument, phantom(null) flips the current state. A given word is
                        // passed through as typed.
                        phantom(c.getArgument("state", String.class)); return 1;
                    })));
            // Same shape as phantom: no argument reports the current speed, and a word is handed
            // to flySpeed.
            dispatcher.register(literal("flyspeed")
                    .requires(s -> ClientCmd.serverLacks("flyspeed", s))
                    .executes(c -> { flySpeed(null); return 1; })
                    .then(argument("amount", word()).suggests(SPEEDS).executes(c -> {
                        flySpeed(c.getArgument("amount", String.class)); return 1;
                    })));
        });
    }

    /**
     * Bare use opens StaffScreen when a staff level is known and otherwise opens the moderation
     * screen on clips. The clips and worlds literals pick a moderation category directly. Any
     * other word is treated as a player name for StaffScreen.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> staffRoot(String name) {
        return literal(name)
                .requires(s -> net.bravovan.velo.client.network.SocialClient.staffTeam() != null)
                .executes(c -> { openLater(() -> net.bravovan.velo.client.network.SocialClient.staffLevel() != null
                        ? new net.bravovan.velo.client.gui.StaffScreen(null, null)
                        : new net.bravovan.velo.client.gui.StaffModerationScreen(null, "clip"));
                    return 1; })
                .then(literal("clips").executes(c -> {
                    openLater(() -> new net.bravovan.velo.client.gui.StaffModerationScreen(null, "clip"));
                    return 1; }))
                .then(literal("worlds").executes(c -> {
                    openLater(() -> new net.bravovan.velo.client.gui.StaffModerationScreen(null, "world"));
                    return 1; }))
                .then(argument("player", new WordExcept("clips", "worlds")).suggests(PLAYERS).executes(c -> {
                    // Captured before openLater because the command context is not valid by the
                    // time the queued supplier runs on the next tick.
                    String target = c.getArgument("player", String.class);
                    openLater(() -> new net.bravovan.velo.client.gui.StaffScreen(null, target));
                    return 1; }));
    }

    /** A single word — but not one of the listed sub-commands ({@code clips}, {@code worlds}), so
     *  the sub-commands are never taken as player names. */
    private static final class WordExcept implements ArgumentType<String> {
        /**
         * One shared exception type whose message is fixed. Only the context (the cursor position)
         * differs per throw.
         */
        private static final com.mojang.brigadier.exceptions.SimpleCommandExceptionType TAKEN =
                new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(() -> "That is a sub-command, not a player");

        /**
         * The words that are refused, in a set so each parse does a single lookup.
         */
        private final java.util.Set<String> refused;

        /**
         * Set.of throws on duplicate or null words, so each refused word must be passed exactly
         * once.
         */
        WordExcept(String... refused) { this.refused = java.util.Set.of(refused); }

        @Override
        public String parse(StringReader reader) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
            // The start position is kept so that the cursor can be moved back on rejection.
            int start = reader.getCursor();
            // Reads up to the next character that is not allowed in an unquoted string. For
            // example, "Steve extra" yields "Steve" and leaves the cursor before the space.
            String word = reader.readUnquotedString();
            if (refused.contains(word)) {
                // Moving the cursor back to the word's start makes the syntax error point at the
                // refused word itself, not past it.
                reader.setCursor(start);
                throw TAKEN.createWithContext(reader);
            }
            return word;
        }

        @Override
        public java.util.Collection<String> getExamples() { return java.util.List.of("Steve", "Alex_01"); }
    }

    /** Opens the supplied screen on the next client tick. */
    private static void openLater(java.util.function.Supplier<net.minecraft.class_437> screen) {
        // screen.get() is called inside the queued task, so the screen is built on the tick thread
        // at run time, not when the command is parsed. Suppliers that read state such as the staff
        // level therefore see the values current at that tick.
        synchronized (NEXT_TICK) { NEXT_TICK.add(() -> class_310.method_1551().method_1507(screen.get())); }
    }

    /**
     * Holds every player sub-command. Owner-only branches are hidden through
     * requires(StoreClient.isOwner()), and that check is re-evaluated whenever the tree is used.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> root(String name) {
        // This builder is attached only under lookup. Every other branch builds its own player
        // argument because a Brigadier builder collects children as it is chained.
        RequiredArgumentBuilder<FabricClientCommandSource, String> player =
                argument("player", word()).suggests(PLAYERS);
        return literal(name)
                .executes(c -> { help(); return 1; })
                .then(literal("help").executes(c -> { help(); return 1; }))

                // ── Creations: import by code ──
                .then(literal("import").then(argument("code", word()).executes(c -> {
                    // The code is a single word, so a code containing spaces is cut at the first
                    // space by Brigadier.
                    DesignImport.run(StringArgumentType.getString(c, "code")); return 1; })))
                .then(literal("schem").then(argument("code", word()).executes(c -> {
                    DesignImport.runSchematic(StringArgumentType.getString(c, "code")); return 1; })))

                // ── Your account ──
                .then(literal("plus").executes(c -> { plusStatus(); return 1; })
                        .then(literal("give").requires(s -> StoreClient.isOwner())
                            .then(argument("player", word()).suggests(PLAYERS)
                                .then(argument("days", IntegerArgumentType.integer(1, 3650)).executes(c -> {
                                    // Brigadier rejects day counts outside 1 to 3650 before this
                                    // runs, so ownerPlus never gets zero or a negative number from
                                    // give.
                                    ownerPlus(c.getArgument("player", String.class), c.getArgument("days", Integer.class));
                                    return 1; }))))
                        .then(literal("end").requires(s -> StoreClient.isOwner())
                            .then(argument("player", word()).suggests(PLAYERS).executes(c -> {
                                // Zero days is how "end" is told apart from a grant inside
                                // ownerPlus.
                                ownerPlus(c.getArgument("player", String.class), 0); return 1; }))))
                .then(literal("coins").executes(c -> { coinsStatus(); return 1; })
                        .then(literal("give").requires(s -> StoreClient.isOwner())
                            .then(argument("player", word()).suggests(PLAYERS)
                                .then(argument("amount", IntegerArgumentType.integer(1, 10_000_000)).executes(c -> {
                                    ownerCoins(c.getArgument("player", String.class), c.getArgument("amount", Integer.class));
                                    return 1; }))))
                        .then(literal("take").requires(s -> StoreClient.isOwner())
                            .then(argument("player", word()).suggests(PLAYERS)
                                .then(argument("amount", IntegerArgumentType.integer(1, 10_000_000)).executes(c -> {
                                    // The amount is negated to mean a removal. Because the
                                    // argument is limited to 1 to 10,000,000, the negation cannot
                                    // overflow and is always strictly negative.
                                    ownerCoins(c.getArgument("player", String.class), -c.getArgument("amount", Integer.class));
                                    return 1; })))))
                .then(literal("lookup").requires(s -> StoreClient.isOwner())
                        .then(player.executes(c -> { lookup(c.getArgument("player", String.class)); return 1; })))
                .then(literal("cosmetic").requires(s -> StoreClient.isOwner())
                        .then(literal("give").then(argument("player", word()).suggests(PLAYERS)
                            .then(argument("item", word()).suggests(ITEMS).executes(c -> {
                                // The final boolean picks grant (true) or removal (false). The
                                // item word is not checked against the cached ids, so any word is
                                // sent on.
                                ownerItem(c.getArgument("player", String.class), c.getArgument("item", String.class), true);
                                return 1; }))))
                        .then(literal("take").then(argument("player", word()).suggests(PLAYERS)
                            .then(argument("item", word()).suggests(ITEMS).executes(c -> {
                                ownerItem(c.getArgument("player", String.class), c.getArgument("item", String.class), false);
                                return 1; })))))

                // ── Opening things ──
                .then(literal("owner").requires(s -> StoreClient.isOwner()).executes(c -> {
                    // Every screen opener goes through openLater, so the screen appears on the
                    // tick after the command runs.
                    openLater(() -> new OwnerScreen(null)); return 1; }))
                .then(literal("store").executes(c -> { openLater(() -> new StoreScreen(null)); return 1; }))
                .then(literal("tester").executes(c -> { openLater(() -> new TesterScreen(null)); return 1; }))
                .then(literal("map").executes(c -> { openLater(() -> new WorldMapScreen(null)); return 1; }))
                .then(literal("waypoints").executes(c -> { openLater(() -> new WaypointsScreen(null)); return 1; }))
                .then(literal("friends").executes(c -> { openLater(() -> new FriendsScreen()); return 1; }))
                .then(literal("party").executes(c -> { partyStatus(); return 1; }))
                .then(literal("waypoint").then(argument("name", greedyString()).suggests(WAYPOINTS).executes(c -> {
                    // A greedy string takes the rest of the line, so waypoint names may contain
                    // spaces.
                    shareWaypoint(StringArgumentType.getString(c, "name")); return 1; })))

                // ── Module toggles ──
                .then(literal("toggle").then(argument("module", word()).suggests(MODULES)
                        .executes(c -> { toggle(c.getArgument("module", String.class), null); return 1; })
                        .then(argument("state", word()).suggests(ON_OFF).executes(c -> {
                            // Any state other than "on" (case-insensitive) is passed on and is
                            // read by toggle as off.
                            toggle(c.getArgument("module", String.class), c.getArgument("state", String.class));
                            return 1;
                        }))))
                .then(literal("phantom").executes(c -> { phantom(null); return 1; })
                        .then(argument("state", word()).suggests(ON_OFF).executes(c -> {
                            phantom(c.getArgument("state", String.class)); return 1; })))
                .then(literal("flyspeed").executes(c -> { flySpeed(null); return 1; })
                        .then(argument("amount", word()).suggests(SPEEDS).executes(c -> {
                            flySpeed(c.getArgument("amount", String.class)); return 1; })));
    }

    /**
     * The typed text is lower-cased before the prefix test. For example, "O" suggests both on and
     * off, while "of" suggests only off.
     */
    private static final SuggestionProvider<FabricClientCommandSource> ON_OFF = (c, b) -> {
        for (String s : java.util.List.of("on", "off"))
            if (s.startsWith(b.getRemaining().toLowerCase(java.util.Locale.ROOT))) b.suggest(s);
        return b.buildFuture();
    };
    /**
     * Preset speed values only. flySpeed also accepts any other number, including a comma decimal.
     */
    private static final SuggestionProvider<FabricClientCommandSource> SPEEDS = (c, b) -> {
        for (String s : java.util.List.of("1", "2", "3", "5", "10", "off"))
            if (s.startsWith(b.getRemaining().toLowerCase(java.util.Locale.ROOT))) b.suggest(s);
        return b.buildFuture();
    };
    /**
     * Gathers candidate names from three sources: friends in the social snapshot, members of the
     * current party and the players returned by PvpCompat.otherPlayers().
     */
    private static final SuggestionProvider<FabricClientCommandSource> PLAYERS = (c, b) -> {
        String typed = b.getRemaining().toLowerCase(java.util.Locale.ROOT);
        // The case-insensitive TreeSet sorts names alphabetically and merges names that differ
        // only in case; the first spelling added is kept. nullsFirst lets a null name be inserted
        // without throwing until it is removed below.
        java.util.Set<String> names = new java.util.TreeSet<>(java.util.Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
        net.bravovan.velo.client.network.SocialClient.State s = net.bravovan.velo.client.network.SocialClient.snapshot();
        // A missing snapshot simply adds no friend names.
        if (s != null) s.friends.forEach(f -> names.add(f.username));
        // Party members are read only when a members array exists. Each entry must have a string
        // name field.
        com.google.gson.JsonObject party = net.bravovan.velo.client.network.SocialClient.party();
        if (party != null && party.has("members"))
            party.getAsJsonArray("members").forEach(m -> names.add(m.getAsJsonObject().get("name").getAsString()));
        // Uses each entity's display name, which may repeat a friend or party name; the set drops
        // such duplicates.
        for (net.minecraft.class_1309 e : net.bravovan.velo.client.pvp.PvpCompat.otherPlayers())
            names.add(e.method_5477().getString());
        // Filtering after collection drops nulls and any name that does not start with the typed
        // prefix. An empty prefix keeps every non-null name.
        names.removeIf(n -> n == null || !n.toLowerCase(java.util.Locale.ROOT).startsWith(typed));
        names.forEach(b::suggest);
        return b.buildFuture();
    };
    /**
     * Triggers the lazy fetch on first use, which returns at once for non-owners or when a request
     * was already made. Suggestions come from whatever list is cached at that moment, so the first
     * attempt may show nothing.
     */
    private static final SuggestionProvider<FabricClientCommandSource> ITEMS = (c, b) -> {
        loadItemIds();
        String typed = b.getRemaining().toLowerCase(java.util.Locale.ROOT);
        // Matches an id when it starts with the typed text or contains it right after an
        // underscore. For example, "hat" matches both "hat_gold" and "red_hat", but not "chat".
        for (String id : itemIds)
            if (id.toLowerCase(java.util.Locale.ROOT).startsWith(typed)
                    || id.toLowerCase(java.util.Locale.ROOT).contains("_" + typed)) b.suggest(id);
        return b.buildFuture();
    };
    /**
     * Suggests only waypoints of the current world, matched on a case-insensitive prefix. With no
     * current world, nothing is suggested.
     */
    private static final SuggestionProvider<FabricClientCommandSource> WAYPOINTS = (c, b) -> {
        String world = WaypointManager.currentWorldKey();
        String typed = b.getRemaining().toLowerCase(java.util.Locale.ROOT);
        if (world != null) for (Waypoint w : WaypointManager.inWorld(world))
            if (w.name.toLowerCase(java.util.Locale.ROOT).startsWith(typed)) b.suggest(w.name);
        return b.buildFuture();
    };

    /**
     * May be called from both the tick handler and the ITEMS provider. The flag makes each
     * successful load happen only once.
     */
    private static void loadItemIds() {
        if (itemIdsRequested || !StoreClient.isOwner()) return;
        // Set before the request so that calls made while it is in flight do not start a second
        // fetch.
        itemIdsRequested = true;
        // The success callback expects an "items" array whose elements each have a string "id".
        StoreClient.adminCosmetics(arr -> {
            java.util.List<String> ids = new java.util.ArrayList<>();
            // Ids are sorted by natural String order (case-sensitive, uppercase before lowercase),
            // and that order is the one the suggestions use.
            arr.getAsJsonArray("items").forEach(e -> ids.add(e.getAsJsonObject().get("id").getAsString()));
            ids.sort(String::compareTo);
            // Publishes an immutable copy in one volatile write, so readers see either the old
            // list or the complete new one.
            itemIds = java.util.List.copyOf(ids);
        }, e -> itemIdsRequested = false); // retry next time
    }

    /**
     * Prints three general lines, plus a fourth line of owner commands when StoreClient reports
     * owner status.
     */
    private static void help() {
        VeloChat.info("/vayxo plus - your Vayxo+ time left   /vayxo coins - your coins   /vayxo store | map | waypoints | friends | party");
        VeloChat.info("/vayxo waypoint <name> - post a waypoint in chat   /vayxo phantom [on|off]   /vayxo flyspeed <amount|off>");
        VeloChat.info("/vayxo import <code> - a crosshair or HUD icon from designs.example/library/hud   /vayxo schem <code> - a community schematic");
        if (net.bravovan.velo.client.network.StoreClient.isOwner())
            VeloChat.info("Owner: /vayxo owner | lookup <player> | coins give|take <player> <n> | plus give <player> <days> | plus end <player> | cosmetic give|take <player> <id>");
    }

    /**
     * Forces a store refresh and reports only after its callback. The status is active only when
     * plus() is true and the expiry lies in the future; otherwise the player is told how to get
     * it.
     */
    private static void plusStatus() {
        StoreClient.refresh(true, () -> {
            long until = StoreClient.plusUntil();
            if (StoreClient.plus() && until > System.currentTimeMillis())
                VeloChat.info("Vayxo+ is active - "
                        + net.bravovan.velo.client.gui.store.OwnerScreen.remaining(until)
                        + " (until " + net.bravovan.velo.client.gui.store.OwnerScreen.date(until) + ").");
            else VeloChat.info("You don't have Vayxo+. Get it in the Vayxo Store (/vayxo store).");
        });
    }

    /**
     * Negative balances are shown as 0. The format uses ROOT locale grouping, so 1234567 prints as
     * 1,234,567.
     */
    private static void coinsStatus() {
        StoreClient.refresh(true, () -> VeloChat.info("You have "
                + String.format(java.util.Locale.ROOT, "%,d", Math.max(0, StoreClient.balance()))
                + " Vayxo Coins."));
    }

    /**
     * A null party means no party. Otherwise the reply lists every member and names the party chat
     * command from PartyChat.
     */
    private static void partyStatus() {
        com.google.gson.JsonObject party = net.bravovan.velo.client.network.SocialClient.party();
        if (party == null) {
            VeloChat.info("You're not in a Vayxo party. Start one from the launcher or the Friends menu (/vayxo friends).");
            return;
        }
        StringBuilder members = new StringBuilder();
        // Unlike the PLAYERS provider, this assumes a members array is present whenever a party
        // object exists.
        for (com.google.gson.JsonElement e : party.getAsJsonArray("members")) {
            com.google.gson.JsonObject m = e.getAsJsonObject();
            // Appends a separator before every member except the first. A missing or false leader
            // flag adds no tag, and a missing or false online flag marks the member offline.
            members.append(members.length() == 0 ? "" : ", ")
                    .append(m.get("name").getAsString())
                    .append(m.has("leader") && m.get("leader").getAsBoolean() ? " (leader)" : "")
                    .append(m.has("online") && m.get("online").getAsBoolean() ? "" : " [offline]");
        }
        VeloChat.info("Party: " + members + ".   Chat: /" + PartyChat.commandName() + " <message>");
    }

    /**
     * Looks for a waypoint in the current world only, comparing the stripped name without case.
     * The first match is shared and the rest are ignored.
     */
    private static void shareWaypoint(String name) {
        String world = WaypointManager.currentWorldKey();
        if (world == null) { VeloChat.error("Join a world first."); return; }
        // With no match, the error message repeats the name as typed, before stripping.
        for (Waypoint w : WaypointManager.inWorld(world)) {
            if (w.name.equalsIgnoreCase(name.strip())) { WaypointManager.shareInChat(w); return; }
        }
        VeloChat.error("No waypoint called \"" + name + "\" in this world.");
    }

    /**
     * Compares the typed text, lower-cased, against each module id as is, so ids are matched as
     * stored.
     */
    private static final SuggestionProvider<FabricClientCommandSource> MODULES = (c, b) -> {
        for (net.bravovan.velo.module.Module m : net.bravovan.velo.module.ModuleRegistry.all())
            if (m.id().startsWith(b.getRemaining().toLowerCase(java.util.Locale.ROOT))) b.suggest(m.id());
        return b.buildFuture();
    };

    /**
     * Looks up the module by lower-cased id. A missing state flips the module, "on" in any case
     * turns it on, and any other word turns it off. The active profile is saved after each change.
     */
    private static void toggle(String id, String state) {
        net.bravovan.velo.module.Module m = net.bravovan.velo.module.ModuleRegistry
                .get(id.toLowerCase(java.util.Locale.ROOT)).orElse(null);
        if (m == null) { VeloChat.error("No module \"" + id + "\"."); return; }
        boolean on = state == null ? !m.isEnabled() : state.equalsIgnoreCase("on");
        m.setEnabled(on);
        net.bravovan.velo.client.profile.VeloProfileStore.saveActive();
        VeloChat.info(m.displayName() + " " + (on ? "on." : "off."));
    }

    /**
     * Same on/off rules as toggle, for the module with id "phantom". This path does not call
     * VeloProfileStore.saveActive.
     */
    private static void phantom(String state) {
        net.bravovan.velo.module.Module m = net.bravovan.velo.module.ModuleRegistry.get("phantom").orElse(null);
        if (m == null) { VeloChat.error("Phantom isn't available."); return; }
        boolean on = state == null ? !m.isEnabled() : state.equalsIgnoreCase("on");
        m.setEnabled(on);
        // When the module is switched on outside singleplayer, the reply adds a note that it only
        // works there.
        VeloChat.info("Phantom " + (on ? "on" : "off")
                + (on && !net.bravovan.velo.client.util.ClientCompat.isSingleplayer()
                   ? " - it only works in singleplayer." : "."));
    }

    /**
     * Needs the "fly-speed" module to be a FlySpeedModule; the pattern variable gives typed access
     * to its speed methods.
     */
    private static void flySpeed(String amount) {
        net.bravovan.velo.module.Module m = net.bravovan.velo.module.ModuleRegistry.get("fly-speed").orElse(null);
        if (!(m instanceof net.bravovan.velo.client.modules.qol.FlySpeedModule fly)) {
            VeloChat.error("Fly Speed isn't available."); return;
        }
        // With no amount, reports the current multiplier to one decimal, or "off" when the module
        // is disabled.
        if (amount == null) { VeloChat.info("Fly speed: " + (fly.isEnabled() ? String.format(java.util.Locale.ROOT, "%.1fx", fly.speed()) : "off") + ". /flyspeed <0.1-10> or /flyspeed off"); return; }
        // Both "off" and "reset" clear the command speed by passing null.
        if (amount.equalsIgnoreCase("off") || amount.equalsIgnoreCase("reset")) {
            fly.setSpeedFromCommand(null); VeloChat.info("Fly speed back to normal."); return;
        }
        try {
            // A comma decimal is accepted by turning it into a point, so "1,5" parses as 1.5. The
            // reply prints fly.speed() after the call, so it shows whatever value the module kept.
            fly.setSpeedFromCommand(Double.parseDouble(amount.replace(',', '.')));
            VeloChat.info(String.format(java.util.Locale.ROOT, "Fly speed %.1fx.", fly.speed())
                    + " It only applies in singleplayer, creative or spectator.");
        } catch (NumberFormatException e) {
            VeloChat.error("Use a number between 0.1 and 10, or off.");
        }
    }

    /**
     * True only when a connection exists and the server-sent command tree has a root child with
     * this exact name.
     */
    private static boolean serverHas(String name) {
        class_634 connection = class_310.method_1551().method_1562();
        return connection != null && connection.method_2886().getRoot().getChild(name) != null;
    }

    /** Handles an outgoing {@code phantom} or {@code flyspeed} command locally when the server
     *  doesn't define it. Returns whether the command was consumed. */
    public static boolean onOutgoingCommand(String command) {
        // Splits off the command name at the first run of whitespace and keeps the rest whole. For
        // example, " flyspeed  2,5 " gives name "flyspeed" and rest "2,5".
        String[] parts = command.strip().split("\\s+", 2);
        String name = parts[0].toLowerCase(java.util.Locale.ROOT);
        String rest = parts.length > 1 ? parts[1].strip() : null;
        // Anything other than phantom or flyspeed is left untouched, and false lets it continue
        // normally.
        if (!name.equals("phantom") && !name.equals("flyspeed")) return false;
        // When the server has its own command, that command takes precedence.
        if (serverHas(name)) return false; // the server defines it — let it through
        // An empty or missing remainder becomes null, which means report or flip rather than set a
        // value.
        if (name.equals("phantom")) phantom(rest == null || rest.isEmpty() ? null : rest);
        else flySpeed(rest == null || rest.isEmpty() ? null : rest);
        // True tells the caller that the command was handled here and should not be sent on.
        return true;
    }

    // ── Owner commands ──────────────────────────────────────────

    private static void ownerCoins(String target, int amount) {
        // A positive amount grants coins and a negative amount takes them. The reply prints the
        // magnitude with a matching verb. For example, "take Steve 500" arrives as -500 and prints
        // "Took 500 coins from Steve", followed by the new balance from the response.
        StoreClient.adminCoins(target, amount, "/vayxo",
                view -> {
                    VeloChat.info((amount > 0 ? "Gave " : "Took ") + Math.abs(amount) + " coins "
                            + (amount > 0 ? "to " : "from ") + view.get("username").getAsString()
                            + " - now " + String.format(java.util.Locale.ROOT, "%,d", view.get("balance").getAsInt()) + ".");
                    // Refreshes the local store state after each successful change. A null
                    // callback means nothing else runs after the refresh.
                    StoreClient.refresh(true, null);
                },
                err -> VeloChat.error(err));
    }

    /**
     * A positive day count is a grant and zero ends the subscription. The success view supplies
     * the username and an optional expiry, and failures are shown as chat errors.
     */
    private static void ownerPlus(String target, int days) {
        StoreClient.adminPlus(target, days,
                view -> {
                    // A missing expiry is read as 0, which is passed on to OwnerScreen.remaining
                    // and date for display.
                    long until = view.has("plusUntil") ? view.get("plusUntil").getAsLong() : 0;
                    VeloChat.info(days > 0
                            ? view.get("username").getAsString() + " has Vayxo+ for "
                              + net.bravovan.velo.client.gui.store.OwnerScreen.remaining(until)
                              + " (until " + net.bravovan.velo.client.gui.store.OwnerScreen.date(until) + ")."
                            : "Ended Vayxo+ for " + view.get("username").getAsString() + ".");
                    StoreClient.refresh(true, null);
                },
                err -> VeloChat.error(err));
    }

    /**
     * The grant flag picks the wording of the reply. The item id is echoed exactly as typed, while
     * the username comes from the server response.
     */
    private static void ownerItem(String target, String item, boolean grant) {
        StoreClient.adminItem(target, item, grant,
                view -> {
                    VeloChat.info((grant ? "Gave " : "Took ") + item + (grant ? " to " : " from ")
                            + view.get("username").getAsString() + ".");
                    StoreClient.refresh(true, null);
                },
                err -> VeloChat.error(err));
    }

    /**
     * Prints one summary line for a player: balance, remaining subscription time or "no", and
     * owned items.
     */
    private static void lookup(String target) {
        StoreClient.adminLookup(target,
                view -> {
                    long until = view.has("plusUntil") ? view.get("plusUntil").getAsLong() : 0;
                    // The status counts as active only when the expiry is in the future, so an
                    // absent field (read as 0) means none.
                    boolean plus = until > System.currentTimeMillis();
                    StringBuilder owned = new StringBuilder();
                    // Joins owned item ids with commas. An empty array prints "nothing" in the
                    // summary.
                    view.getAsJsonArray("owned").forEach(e -> owned.append(owned.length() == 0 ? "" : ", ").append(e.getAsString()));
                    VeloChat.info(view.get("username").getAsString() + ": "
                            + String.format(java.util.Locale.ROOT, "%,d", view.get("balance").getAsInt()) + " coins, "
                            + "Vayxo+ " + (plus ? net.bravovan.velo.client.gui.store.OwnerScreen.remaining(until) : "no")
                            + ", owns " + (owned.length() == 0 ? "nothing" : owned) + ".");
                },
                err -> VeloChat.error(err));
    }
}

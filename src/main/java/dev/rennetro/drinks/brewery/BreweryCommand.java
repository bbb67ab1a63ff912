/*
 * Runs the brewery command and its tab completion. execute first checks that the brewery exists
 * and is enabled, then reads the verb, with carnet as the default. Non-admins pass only for
 * carnet, top, hud and the vodka book; every verb then goes to BreweryManager, or to VodkaManager
 * for vodka. Every reply goes through reply, which picks a localized message per player and wraps
 * it with BrewItems.line. complete keeps the same split of permissions, so non-admins are offered
 * only what they can run.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.brewery.vodka.VodkaLook;
import dev.rennetro.drinks.command.DrinkCommand;
import dev.rennetro.drinks.host.DrinkHost;
import dev.rennetro.drinks.text.DrinkMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Brewery subcommands: carnet, top, hud, vodka and the admin verbs. */
public final class BreweryCommand implements DrinkCommand {
    /**
     * Needed for every verb outside the public ones, and to open another player's carnet or vodka
     * book.
     */
    private static final String ADMIN = "tavernvine.admin";
    /**
     * Read only by completion; the sobre aliases other than sobre are not offered.
     */
    private static final List<String> VERBS =
            List.of("carnet", "top", "hud", "vodka", "give", "skip", "stick", "discover", "forget", "tavernier", "sobre");
    /**
     * Offered only as completions; their meaning lies in BreweryManager.hudCommand.
     */
    private static final List<String> HUD_VERBS =
            List.of("effets", "liste", "les-deux", "centre", "droite", "gauche", "decalage", "haut", "auto", "test", "etat", "reset");
    private static final List<String> VODKA_VERBS = List.of("livre", "label", "give", "discover");

    private final JavaPlugin plugin;
    private final DrinkHost host;
    private final DrinkMessages messages;

    public BreweryCommand(DrinkHost host, DrinkMessages messages) {
        this.host = host;
        this.plugin = host.plugin();
        this.messages = messages;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        BreweryManager brewery = host.brewery();
        // Checked before any permission, so everyone gets the disabled message while the brewery
        // is off.
        if (brewery == null || !brewery.settings().enabled()) {
            reply(sender, "brewery.disabled", Map.of());
            return;
        }
        // Lowercased with Locale.ROOT so matching does not hang on the server locale; no arguments
        // opens the sender's own carnet.
        String verb = args.length == 0 ? "carnet" : args[0].toLowerCase(Locale.ROOT);
        // carnet, top, hud and the vodka book are open to everyone; every other verb needs the admin permission.
        boolean vodkaBook = verb.equals("vodka")
                && (args.length < 2 || args[1].equalsIgnoreCase("livre"));
        // A non-admin typing any other word, even an unknown one, gets the player usage message,
        // not the general one.
        if (!verb.equals("carnet") && !verb.equals("top") && !verb.equals("hud") && !vodkaBook
                && !sender.hasPermission(ADMIN)) {
            reply(sender, "brewery.usage-player", Map.of());
            return;
        }
        switch (verb) {
            case "carnet" -> journal(sender, brewery, args);
            case "top" -> {
                // The console passes a null viewer to top.
                for (String line : brewery.top(sender instanceof Player p ? p : null)) {
                    sender.sendMessage(BrewItems.line(line));
                }
            }
            case "give" -> {
                Player player = player(sender);
                if (player == null) return;
                // "give aromas" hands out only aromas; plain give hands the kit, then aromas, and
                // sends both messages.
                if (args.length >= 2 && args[1].equalsIgnoreCase("aromas")) {
                    int n = brewery.giveAromas(player);
                    reply(player, "brewery.aromas-given", Map.of("count", Integer.toString(n)));
                    return;
                }
                brewery.giveKit(player);
                int n = brewery.giveAromas(player);
                reply(player, "brewery.kit-given", Map.of());
                reply(player, "brewery.aromas-given", Map.of("count", Integer.toString(n)));
            }
            case "skip" -> {
                Player player = player(sender);
                if (player != null) {
                    // The boolean from skipTargeted picks which message is sent.
                    reply(player, brewery.skipTargeted(player) ? "brewery.skipped" : "brewery.skip-no-barrel", Map.of());
                }
            }
            case "stick" -> {
                Player player = player(sender);
                if (player != null) {
                    brewery.giveStick(player);
                    reply(player, "brewery.stick-given", Map.of());
                }
            }
            case "discover" -> discover(sender, brewery, args);
            case "hud" -> {
                Player player = player(sender);
                // The whole args array, verb included, goes to hudCommand.
                if (player != null) brewery.hudCommand(player, args);
            }
            // Sobers up the named player, or the sender; with a name it works from the console too.
            case "sobre", "sober", "dessaouler", "dégriser" -> {
                Player target;
                if (args.length >= 2) {
                    // Bukkit finds only online players this way, so an offline name gets
                    // no-player.
                    target = Bukkit.getPlayerExact(args[1]);
                    if (target == null) {
                        reply(sender, "brewery.no-player", Map.of("player", args[1]));
                        return;
                    }
                } else {
                    target = player(sender);
                    if (target == null) return;
                }
                brewery.soberUp(target);
                reply(sender, "brewery.sober-done", Map.of("player", target.getName()));
                // The target hears separately only when someone else ran the command.
                if (!target.equals(sender)) reply(target, "brewery.sober-you", Map.of());
            }
            // vodka [livre [player] | label <label> | give <vodka> [n] | discover <player> [vodka|all]]
            case "vodka" -> vodka(sender, brewery.vodka(), args);
            case "forget", "tavernier" -> {
                // forget and tavernier share a case; tavernier always returns before the forget
                // code runs.
                if (verb.equals("tavernier")) {
                    Player player = player(sender);
                    if (player == null) return;
                    if (args.length >= 2 && args[1].equalsIgnoreCase("remove")) {
                        // "tavernier remove" reports whether a keeper was there to remove.
                        reply(player, brewery.removeTavernKeeper(player) ? "brewery.tavern-removed" : "brewery.tavern-none", Map.of());
                        return;
                    }
                    brewery.spawnTavernKeeper(player);
                    reply(player, "brewery.tavern-spawned", Map.of());
                    return;
                }
                if (args.length < 2) {
                    reply(sender, "brewery.usage", Map.of());
                    return;
                }
                // An unknown name was already answered by targets and leaves the list empty; "all"
                // covers online players only.
                for (OfflinePlayer target : targets(sender, args[1])) {
                    brewery.forget(target.getUniqueId());
                    // String.valueOf guards an offline player's name, which can be null.
                    reply(sender, "brewery.forgotten", Map.of("player", String.valueOf(target.getName())));
                }
            }
            default -> reply(sender, "brewery.usage", Map.of());
        }
    }

    private void journal(CommandSender sender, BreweryManager brewery, String[] args) {
        Player viewer = player(sender);
        if (viewer == null) return;
        OfflinePlayer owner = viewer;
        // Only admins may name another owner; for others the extra word is ignored and their own
        // carnet opens.
        if (args.length >= 2 && sender.hasPermission(ADMIN)) {
            owner = BreweryManager.findPlayer(args[1]);
            if (owner == null) {
                reply(sender, "brewery.no-player", Map.of("player", args[1]));
                return;
            }
        }
        // Only the owner's UUID is passed, so an admin can open an offline player's journal.
        brewery.openJournal(viewer, owner.getUniqueId());
    }

    private void discover(CommandSender sender, BreweryManager brewery, String[] args) {
        if (args.length < 2) {
            reply(sender, "brewery.usage", Map.of());
            return;
        }
        // Without a recipe argument every recipe is taken.
        String recipe = args.length >= 3 ? args[2] : "all";
        for (OfflinePlayer target : targets(sender, args[1])) {
            int added = brewery.discover(target.getUniqueId(), recipe);
            // A negative count marks an unknown recipe; the loop stops at the first, since the
            // recipe is the same for every target.
            if (added < 0) {
                reply(sender, "brewery.no-recipe", Map.of("recipe", recipe));
                return;
            }
            reply(sender, "brewery.discover-done", Map.of(
                    "player", String.valueOf(target.getName()), "count", Integer.toString(added)));
        }
    }

    private void vodka(CommandSender sender, VodkaManager vodka, String[] args) {
        // No sub-verb means the book, which matches the public path allowed in execute.
        String sub = args.length < 2 ? "livre" : args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "livre" -> {
                Player viewer = player(sender);
                if (viewer == null) return;
                OfflinePlayer owner = viewer;
                // As in the carnet, only admins may open another player's book; others get their
                // own.
                if (args.length >= 3 && sender.hasPermission(ADMIN)) {
                    owner = BreweryManager.findPlayer(args[2]);
                    if (owner == null) {
                        reply(sender, "brewery.no-player", Map.of("player", args[2]));
                        return;
                    }
                }
                vodka.openBook(viewer, owner.getUniqueId());
            }
            case "label" -> {
                // A missing or invalid label replies with the usage and the current label's id.
                if (args.length < 3 || !VodkaLook.Label.valid(args[2])) {
                    reply(sender, "brewery.vodka.label-usage", Map.of("label", vodka.label().id()));
                    return;
                }
                VodkaLook.Label label = VodkaLook.Label.parse(args[2]);
                vodka.setLabel(label);
                reply(sender, "brewery.vodka.label-set", Map.of("label", label.id()));
            }
            case "give" -> {
                Player player = player(sender);
                if (player == null) return;
                if (args.length < 3) {
                    reply(sender, "brewery.vodka.usage", Map.of());
                    return;
                }
                // One bottle unless a count is given; a count that is not a number gets the usage.
                int bottles = 1;
                if (args.length >= 4) {
                    try { bottles = Integer.parseInt(args[3]); } catch (NumberFormatException e) {
                        reply(sender, "brewery.vodka.usage", Map.of());
                        return;
                    }
                }
                if (!vodka.give(player, args[2], bottles)) {
                    reply(sender, "brewery.vodka.no-vodka", Map.of("vodka", args[2]));
                    return;
                }
                reply(sender, "brewery.vodka.given", Map.of(
                        "count", Integer.toString(Math.max(1, Math.min(64, bottles))), "vodka", args[2]));
            }
            case "discover" -> {
                if (args.length < 3) {
                    reply(sender, "brewery.vodka.usage", Map.of());
                    return;
                }
                // Without a vodka id every vodka is taken; a negative result stops the loop as in
                // discover.
                String id = args.length >= 4 ? args[3] : "all";
                for (OfflinePlayer target : targets(sender, args[2])) {
                    int added = vodka.discover(target.getUniqueId(), id);
                    if (added < 0) {
                        reply(sender, "brewery.vodka.no-vodka", Map.of("vodka", id));
                        return;
                    }
                    reply(sender, "brewery.vodka.discover-done", Map.of(
                            "player", String.valueOf(target.getName()), "count", Integer.toString(added)));
                }
            }
            default -> reply(sender, "brewery.vodka.usage", Map.of());
        }
    }

    private List<OfflinePlayer> targets(CommandSender sender, String name) {
        List<OfflinePlayer> out = new ArrayList<>();
        // "all" expands to online players only.
        if (name.equalsIgnoreCase("all")) {
            out.addAll(Bukkit.getOnlinePlayers());
        } else {
            OfflinePlayer p = BreweryManager.findPlayer(name);
            // An unknown name is answered here and gives an empty list, so callers loop zero
            // times.
            if (p == null) reply(sender, "brewery.no-player", Map.of("player", name));
            else out.add(p);
        }
        return out;
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        BreweryManager brewery = host.brewery();
        // Read once and used by every branch below.
        boolean admin = sender.hasPermission(ADMIN);
        if (args.length == 1) {
            String start = args[0].toLowerCase(Locale.ROOT);
            // Non-admins see only carnet, top, hud and vodka.
            return VERBS.stream()
                    .filter(v -> admin || v.equals("carnet") || v.equals("top") || v.equals("hud") || v.equals("vodka"))
                    .filter(v -> v.startsWith(start)).toList();
        }
        String verb = args[0].toLowerCase(Locale.ROOT);
        // vodka and hud come before the admin check because both have public parts.
        if (verb.equals("vodka")) return completeVodka(args, admin);
        if (verb.equals("hud")) {
            String start = args[args.length - 1].toLowerCase(Locale.ROOT);
            if (args.length == 2) return HUD_VERBS.stream().filter(v -> v.startsWith(start)).toList();
            if (args.length == 3 && args[1].equalsIgnoreCase("auto")) {
                // auto takes one of 1 to 4.
                return List.of("1", "2", "3", "4").stream().filter(v -> v.startsWith(start)).toList();
            }
            return List.of();
        }
        // Everything below is admin-only.
        if (!admin) return List.of();
        if (args.length == 2 && verb.equals("give")) return List.of("aromas");
        if (args.length == 2 && verb.equals("tavernier")) return List.of("remove");
        // Of the sober aliases, dégriser gets no name suggestions.
        if (args.length == 2 && (verb.equals("sobre") || verb.equals("sober") || verb.equals("dessaouler"))) {
            String start = args[1].toLowerCase(Locale.ROOT);
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(start)).toList();
        }
        if (args.length == 2 && (verb.equals("discover") || verb.equals("forget") || verb.equals("carnet"))) {
            List<String> names = new ArrayList<>();
            // carnet opens one player's journal, so "all" is not offered.
            if (!verb.equals("carnet")) names.add("all");
            for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
            String start = args[1].toLowerCase(Locale.ROOT);
            return names.stream().filter(n -> n.toLowerCase(Locale.ROOT).startsWith(start)).toList();
        }
        // With no brewery no recipe ids are offered.
        if (args.length == 3 && verb.equals("discover") && brewery != null) {
            List<String> ids = new ArrayList<>(brewery.recipeIds());
            ids.add(0, "all");
            String start = args[2].toLowerCase(Locale.ROOT);
            // "all" comes first; the typed prefix is lowercased but recipe ids are compared as
            // they are.
            return ids.stream().filter(n -> n.startsWith(start)).toList();
        }
        return List.of();
    }

    /** {@code vodka} completion — the verbs are the admins', the book is the public's. */
    private static List<String> completeVodka(String[] args, boolean admin) {
        String start = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>();
        if (args.length == 2) {
            // Non-admins get only livre.
            options.addAll(admin ? VODKA_VERBS : List.of("livre"));
        } else if (admin) {
            String sub = args[1].toLowerCase(Locale.ROOT);
            if (args.length == 3 && sub.equals("label")) {
                options.addAll(List.of("soviet", "plain"));
            } else if (args.length == 3 && sub.equals("give")) {
                options.addAll(VodkaManager.vodkaIds());
            } else if (args.length == 4 && sub.equals("give")) {
                options.addAll(List.of("1", "3", "6"));
            } else if (args.length == 3 && (sub.equals("discover") || sub.equals("livre"))) {
                // "all" is offered for discover only; livre takes a single player's name.
                if (sub.equals("discover")) options.add("all");
                for (Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
            } else if (args.length == 4 && sub.equals("discover")) {
                options.add("all");
                options.addAll(VodkaManager.vodkaIds());
            }
        }
        // Options are matched on their lowercase form, so the filter ignores case.
        return options.stream().filter(n -> n.toLowerCase(Locale.ROOT).startsWith(start)).toList();
    }

    private Player player(CommandSender sender) {
        // Non-players are told the command is for players and get null, which callers return on.
        if (sender instanceof Player p) return p;
        reply(sender, "brewery.players-only", Map.of());
        return null;
    }

    private void reply(CommandSender sender, String key, Map<String, String> vars) {
        // Players get a message in their own language via msg(p, ...); the console uses msg(key,
        // vars).
        sender.sendMessage(BrewItems.line(sender instanceof Player p
                ? messages.msg(p, key, vars) : messages.msg(key, vars)));
    }
}

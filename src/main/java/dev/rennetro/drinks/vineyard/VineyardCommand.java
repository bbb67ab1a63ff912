/*
 * Routes the vineyard command to one of five verbs on the host's VineyardManager and answers with
 * localised message keys rendered as `&`-coloured lines. Every call first checks that the manager
 * exists, is enabled and has a journal window; if any check fails, only the disabled message is
 * sent. Without the admin permission a sender may only run carnet on their own journal. Tab
 * completion follows the same split: verbs for the first argument, then player names or give
 * arguments for admins only.
 */
package dev.rennetro.drinks.vineyard;

import dev.rennetro.drinks.command.DrinkCommand;
import dev.rennetro.drinks.host.DrinkHost;
import dev.rennetro.drinks.text.DrinkMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The vineyard's command dispatcher. Every player may open their own journal with {@code carnet}; admins may open
 * anyone's journal with {@code carnet <player>}, give the kit, the baton and exact wines, and forget a journal.
 */
public final class VineyardCommand implements DrinkCommand {

    /**
     * Permission that unlocks every verb besides carnet, a named owner for carnet, and any
     * completion past the first argument.
     */
    private static final String ADMIN = "tavernvine.admin";

    private final JavaPlugin plugin;
    private final DrinkHost host;
    private final DrinkMessages messages;

    public VineyardCommand(DrinkHost host, DrinkMessages messages) {
        this.host = host;
        this.plugin = host.plugin();
        this.messages = messages;
    }

    @Override
    public void execute(final CommandSender sender, final String[] args) {
        final VineyardManager vineyard = host.vineyard();
        // This gate comes before verb parsing, so kit, baton, give and forget are refused too when
        // the journal window is absent.
        if (vineyard == null || !vineyard.settings().enabled() || vineyard.journalWindow() == null) {
            reply(sender, "vineyard.cmd.disabled", Map.of());
            return;
        }
        // With no arguments the verb defaults to carnet, and matching ignores case through the
        // root locale, so "KIT" and "kit" are the same verb.
        final String verb = args.length == 0 ? "carnet" : args[0].toLowerCase(Locale.ROOT);
        final boolean admin = sender.hasPermission(ADMIN);
        // Non-admins get the player usage message for any other word, unknown ones included; only
        // admins fall through to the default usage branch.
        if (!verb.equals("carnet") && !admin) {
            reply(sender, "vineyard.cmd.usage-player", Map.of());
            return;
        }
        switch (verb) {
            case "carnet" -> {
                // The viewer must be a player even when an admin names another owner; player() has
                // already replied to console senders.
                final Player viewer = player(sender);
                if (viewer == null) {
                    return;
                }
                OfflinePlayer owner = viewer;
                // A second argument from a non-admin is ignored, so "carnet Steve" typed by a
                // plain player still opens their own journal.
                if (args.length >= 2 && admin) {
                    owner = findPlayer(args[1]);
                    if (owner == null) {
                        reply(sender, "vineyard.cmd.no-player", Map.of("player", args[1]));
                        return;
                    }
                }
                // Viewer and owner may differ: the window is shown to the viewer but keyed by the
                // owner's UUID.
                vineyard.journalWindow().open(viewer, owner.getUniqueId());
            }
            case "kit" -> {
                final Player player = player(sender);
                if (player != null) {
                    vineyard.giveKit(player);
                    reply(player, "vineyard.cmd.kit-given", Map.of());
                }
            }
            case "baton" -> {
                final Player player = player(sender);
                if (player != null) {
                    vineyard.giveBaton(player);
                    reply(player, "vineyard.cmd.baton-given", Map.of());
                }
            }
            case "forget" -> {
                if (args.length < 2) {
                    reply(sender, "vineyard.cmd.usage", Map.of());
                    return;
                }
                // forget needs no viewer, so the console can run it; the target must be online or
                // cached, or the no-player reply is sent.
                final OfflinePlayer target = findPlayer(args[1]);
                if (target == null) {
                    reply(sender, "vineyard.cmd.no-player", Map.of("player", args[1]));
                    return;
                }
                vineyard.journals().forget(target.getUniqueId());
                // Map.of rejects null values, and a cached player's name can be null, so
                // String.valueOf turns it into the text "null" instead of throwing.
                reply(sender, "vineyard.cmd.forgotten", Map.of("player", String.valueOf(target.getName())));
            }
            case "give" -> {
                final Player player = player(sender);
                if (player == null) {
                    return;
                }
                // The verb is dropped before parsing, so "give a b" passes ["a", "b"]; args has at
                // least one element here because an empty array became carnet.
                final VineGive.Parsed parsed = VineGive.parse(Arrays.asList(args).subList(1, args.length));
                if (!parsed.ok()) {
                    // On failure the parser's error is used as the message key, with its offending
                    // argument filled in as {arg}.
                    reply(player, parsed.error(), Map.of("arg", parsed.arg()));
                    return;
                }
                vineyard.giveWine(player, parsed.give());
                // The reply names the wine by the parsed kind in the player's own locale.
                reply(player, "vineyard.cmd.wine-given",
                        Map.of("wine", vineyard.items().wineName(player, parsed.give().kind())));
            }
            default -> reply(sender, "vineyard.cmd.usage", Map.of());
        }
    }

    /** An online or cached player by name, or {@code null}. */
    static OfflinePlayer findPlayer(String name) {
        final Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        return Bukkit.getOfflinePlayerIfCached(name);
    }

    @Override
    public List<String> complete(final CommandSender sender, final String[] args) {
        final boolean admin = sender.hasPermission(ADMIN);
        // The first argument always completes, filtered by permission and the typed prefix, so
        // non-admins still see carnet.
        if (args.length == 1) {
            return VineGive.verbs(admin, args[0]);
        }
        if (!admin) {
            return List.of();
        }
        final String verb = args[0].toLowerCase(Locale.ROOT);
        if (verb.equals("give")) {
            // The index counts arguments after the verb, so for "give r" it is 0 and the partial
            // text is the last element.
            return VineGive.completeGive(args.length - 2, args[args.length - 1]);
        }
        // Only online names are offered, although findPlayer also accepts cached ones; the prefix
        // match ignores case but suggestions keep their real case.
        if (args.length == 2 && (verb.equals("carnet") || verb.equals("forget"))) {
            final List<String> names = new ArrayList<>();
            final String start = args[1].toLowerCase(Locale.ROOT);
            for (final Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase(Locale.ROOT).startsWith(start)) {
                    names.add(p.getName());
                }
            }
            return names;
        }
        return List.of();
    }

    /**
     * Replies with players-only itself and returns null, so callers only need to stop on null.
     */
    private Player player(final CommandSender sender) {
        if (sender instanceof Player p) {
            return p;
        }
        reply(sender, "vineyard.cmd.players-only", Map.of());
        return null;
    }

    private void reply(
            final CommandSender sender,
            final String key,
            final Map<String, String> vars
    ) {
        // Players get messages in their own locale, other senders the default one; the text is
        // then parsed from `&` codes into a non-italic component.
        sender.sendMessage(VineyardItems.line(
                sender instanceof Player p ? messages.msg(p, key, vars) : messages.msg(key, vars)));
    }
}

/*
 * Reads the resource-pack section, builds an Adventure pack request when sending is wanted and url
 * and sha1 check out, and works out the PackMode from that and from server.properties. The
 * constructor does all of this once and logs the mode. onJoin sends the prepared request to each
 * joining player. onPackStatus watches client reports and can move a WAITING mode to
 * PLAYER_REPORTED; it then runs the onModelsOn action.
 */
package dev.rennetro.tavernvine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackInfoLike;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * Sends the resource pack to joining players when {@code resource-pack.send}
 * is on with a valid url and sha1, and decides the {@linkplain PackMode mode}.
 * In auto mode with no evidence of a pack, the first client that reports a
 * pack successfully loaded turns the models on.
 */
final class PackSender implements Listener {

    private final TavernVinePlugin plugin;

    /**
     * True exactly when a request was built.
     */
    private final boolean send;
    /**
     * Null when sending is off or the url or sha1 failed PackRules.
     */
    private final ResourcePackRequest request;
    /**
     * Changes only in onPackStatus.
     */
    private PackMode mode;

    /** Runs when a player's report turns the models on. */
    private Runnable onModelsOn = () -> {};

    /**
     * Everything is read from config here, so a later config change needs a new instance.
     */
    PackSender(TavernVinePlugin plugin) {
        this.plugin = plugin;

        ConfigurationSection c = plugin.getConfig().getConfigurationSection("resource-pack");
        // A missing section or send key reads as off.
        boolean wanted = c != null && c.getBoolean("send", false);
        ResourcePackRequest built = null;
        if (wanted) {
            String url = c.getString("url", "").trim();
            // Lower-cased before the check, so both the check and the request see one case.
            String sha1 = c.getString("sha1", "").trim().toLowerCase(Locale.ROOT);
            // Non-null is a description of what is wrong and is put into the warning.
            String problem = PackRules.problem(url, sha1);
            if (problem != null) {
                plugin.getLogger().warning("Tavern & Vine: resource-pack.send is on but " + problem + " - the pack is not sent (the drinks keep their vanilla looks).");
            } else {
                String prompt = c.getString("prompt", "");
                // nameUUIDFromBytes gives the same id for the same url and sha1, so changing
                // either yields a new pack id.
                ResourcePackInfo info = ResourcePackInfo.resourcePackInfo(
                        UUID.nameUUIDFromBytes(("tavernvine:" + url + "#" + sha1).getBytes(StandardCharsets.UTF_8)),
                        URI.create(url),
                        sha1);
                // replace(false) asks the client to keep packs it already has loaded; required
                // defaults to false.
                built = ResourcePackRequest.resourcePackRequest()
                        .packs(info, new ResourcePackInfoLike[0])
                        .required(c.getBoolean("required", false))
                        .replace(false)
                        .prompt(prompt != null && !prompt.isBlank() ? Component.text(prompt) : null)
                        .build();
            }
        }
        // Stays null after a warning, so no pack is sent.
        this.request = built;
        this.send = built != null;

        // A missing section reads as auto.
        this.mode = PackMode.decide(send,
                c == null ? null : c.getString("served-elsewhere", "auto"),
                serverProperties());

        plugin.getLogger().info("Tavern & Vine pack: " + mode.describe() + ".");
    }

    /**
     * server.properties, best-effort. Absent or unreadable reads as null.
     */
    private static Properties serverProperties() {
        // A relative path, so it resolves against the process's working directory.
        File file = new File("server.properties"); // relative to the server's working directory
        if (!file.isFile()) return null;
        Properties out = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            // A malformed escape in the file throws IllegalArgumentException, which also reads as
            // null.
            out.load(in);
            return out;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Sets the action run when a player's report turns the models on; null clears it. */
    void onModelsOn(Runnable action) {
        // Null is replaced with a no-op, so onPackStatus can call run without a check.
        this.onModelsOn = action == null ? () -> {} : action;
    }

    PackMode mode() {
        return mode;
    }

    /** Whether this plugin sends a pack at all. */
    boolean sends() {
        return send;
    }

    /** Whether the pack's models are in use right now. */
    boolean modelsOn() {
        // Follows mode, so it can turn true after a player's report.
        return mode.models();
    }

    /**
     * A successfully loaded pack may move the mode on; every other status
     * changes nothing.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPackStatus(PlayerResourcePackStatusEvent event) {
        // Failed, declined and in-progress statuses are ignored.
        if (event.getStatus() != PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED) return;
        PackMode next = mode.onPlayerPackLoaded();
        // Only WAITING moves, so the log and the action below run at most once for this sender.
        if (next == mode) return;
        mode = next;
        plugin.getLogger().info("Tavern & Vine pack: " + mode.describe() + " (" + event.getPlayer().getName() + ").");
        // Runs on the event's thread after mode has changed, so modelsOn() is already true inside
        // it.
        onModelsOn.run();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Sent on every join, including a player who already has the pack.
        if (request != null) event.getPlayer().sendResourcePacks(request);
    }
}

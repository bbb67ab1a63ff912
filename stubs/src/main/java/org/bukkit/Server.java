/*
 * Stand-in for the Paper API: the server's state: its worlds, players, entities, recipes, the
 * scheduler and the plugin manager. The stand-in server's main class drives it.
 */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.ChiseledBookshelfInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public class Server {
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    /** Every player who ever joined: the online and those who left, and from the user cache those of earlier runs. */
    private final Map<UUID, OfflinePlayer> known = new HashMap<>();
    private File userCache;
    private final Map<UUID, Entity> entities = new HashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    public Server() {
        Bukkit.setServer(this);
    }

    public Logger getLogger() { return Logger.getLogger("Minecraft"); }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public int getCurrentTick() { return (int) scheduler.currentTick(); }

    // ---- worlds and entities

    public World createWorld(String name) { return worlds.computeIfAbsent(name, World::new); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }

    /** Stand-in: lets Bukkit.getEntity find an entity a world took in. */
    public void track(Entity entity) { entities.put(entity.getUniqueId(), entity); }

    public Entity getEntity(UUID id) {
        Entity e = entities.get(id);
        if (e == null || !e.getWorld().getEntities().contains(e)) {
            entities.remove(id);
            return null;
        }
        return e;
    }

    // ---- players

    /** Stand-in: the user cache, a line "id name" for each player who joined, as a Paper server keeps one. */
    public void loadUserCache(File file) throws IOException {
        userCache = file;
        if (!file.exists()) return;
        for (String line : Files.readAllLines(file.toPath())) {
            String[] w = line.split(" ", 2);
            known.put(UUID.fromString(w[0]), new Offline(UUID.fromString(w[0]), w[1], true));
        }
    }

    /** Stand-in: a player arriving; the join event is the caller's. */
    public void addPlayer(Player player) {
        online.put(player.getUniqueId(), player);
        known.put(player.getUniqueId(), player);
        if (userCache == null) return;
        List<String> lines = new ArrayList<>();
        for (OfflinePlayer p : known.values()) lines.add(p.getUniqueId() + " " + p.getName());
        try {
            Files.write(userCache.toPath(), lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stand-in: a player leaving; the quit event is the caller's. */
    public void removePlayer(Player player) { online.remove(player.getUniqueId()); }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    public Player getPlayer(UUID id) { return online.get(id); }

    public Player getPlayerExact(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The player of that exact name, else the only one whose name starts with it. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        Player found = null;
        for (Player p : online.values()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) {
                if (found != null) return null;
                found = p;
            }
        }
        return found;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        OfflinePlayer p = known.get(id);
        return p != null ? p : new Offline(id, null, false);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer p = getOfflinePlayerIfCached(name);
        return p != null ? p : new Offline(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), name, false);
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        for (OfflinePlayer p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** A player who is not online: one from the user cache, or one this server has never seen. */
    private record Offline(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {
        @Override public boolean isOnline() { return false; }
        @Override public Player getPlayer() { return null; }
    }

    public void broadcast(Component message) {
        for (Player p : online.values()) p.sendMessage(message);
        console.sendMessage(message);
    }

    // ---- inventories and recipes

    public Inventory createInventory(InventoryHolder holder, int size) { return createInventory(holder, size, null); }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, InventoryType.CHEST, size, title);
    }

    public Inventory createInventory(InventoryHolder holder, InventoryType type) { return createInventory(holder, type, null); }

    public Inventory createInventory(InventoryHolder holder, InventoryType type, Component title) {
        return switch (type) {
            case CHISELED_BOOKSHELF -> new ChiseledBookshelfInventory(holder);
            case BREWING -> new BrewerInventory(holder);
            default -> new Inventory(holder, type, type.getDefaultSize(), title);
        };
    }

    public boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed k) || recipes.containsKey(k.getKey())) return false;
        recipes.put(k.getKey(), recipe);
        return true;
    }

    public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }
    public Recipe getRecipe(NamespacedKey key) { return recipes.get(key); }
}

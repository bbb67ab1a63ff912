/*
 * Shows brew icons by sending client-only potion effect changes, rebuilt once a second for every
 * online player. Registered sources fill an EffectRules.Desired per player. update keeps only
 * slots whose effect type exists on this server and asks EffectRules.plan what to send, remove or
 * forget, given what was last sent and which real effects the player has. It then sends the
 * packets and records them in the sent map. Respawn, world change, join, quit and pack changes
 * reset that record, so icons are rebuilt rather than assumed to still be shown.
 */
package dev.rennetro.drinks.brewery;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds the brew icons on screen (client side, per player). A task
 * checks every second what each player should see and sends only the
 * changes. These packets never enter the server's effect stack, so they
 * can't overwrite real potion effects.
 */
final class BrewEffects implements Listener {
    private final JavaPlugin plugin;
    /**
     * Whether the player has the resource pack; passed together with the mode to
     * EffectRules.showsEffects.
     */
    private final Predicate<Player> packed;
    private final Function<Player, EffectRules.Mode> mode;
    private final List<BiConsumer<Player, EffectRules.Desired>> sources = new ArrayList<>();
    /**
     * What was last sent to each player, per slot. An empty inner map is removed, so only players
     * with icons keep an entry.
     */
    private final Map<UUID, Map<EffectRules.Slot, EffectRules.Sent>> sent = new HashMap<>();
    /**
     * Holds only slots whose effect resolved on this server. Every later send and lookup is gated
     * by this map.
     */
    private final Map<EffectRules.Slot, PotionEffectType> types = new EnumMap<>(EffectRules.Slot.class);
    private BukkitTask task;

    BrewEffects(JavaPlugin plugin, Predicate<Player> packed, Function<Player, EffectRules.Mode> mode) {
        this.plugin = plugin;
        this.packed = packed;
        this.mode = mode;
        for (EffectRules.Slot slot : EffectRules.Slot.values()) {
            PotionEffectType type = resolve(slot.key());
            if (type != null) types.put(slot, type); // may be absent on older versions
            else plugin.getLogger().info("Tavern & Vine brewery: no « " + slot.key()
                    + " » effect on this version, the " + slot.name().toLowerCase(Locale.ROOT) + " icon is not shown");
        }
    }

    private static PotionEffectType resolve(String key) {
        // Catches Throwable, so a missing key and a registry API absent at runtime both just hide
        // that icon instead of failing construction.
        try { return Registry.EFFECT.get(NamespacedKey.minecraft(key)); }
        catch (Throwable t) { return null; }
    }

    void addSource(BiConsumer<Player, EffectRules.Desired> source) { sources.add(source); }

    void start() {
        // Listeners are registered on every call, but the null check keeps a single timer. It
        // first runs after 20 ticks and then every 20 ticks.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        if (task == null) task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    void stop() {
        // The timer is cancelled before clearing, and clear runs before sent.clear because clear
        // reads the sent map to know which icons to remove.
        if (task != null) { task.cancel(); task = null; }
        for (Player p : Bukkit.getOnlinePlayers()) clear(p);
        sent.clear();
    }

    private void tick() {
        for (Player p : Bukkit.getOnlinePlayers()) update(p);
    }

    EffectRules.Desired desired(Player p) {
        EffectRules.Desired d = new EffectRules.Desired();
        // When effects are off for this mode and pack state, the sources are never consulted and
        // the Desired stays empty.
        if (!EffectRules.showsEffects(mode.apply(p), packed.test(p))) return d;
        for (BiConsumer<Player, EffectRules.Desired> source : sources) {
            // A failing source is logged and skipped, so the remaining sources still contribute to
            // the same Desired.
            try { source.accept(p, d); }
            catch (RuntimeException e) { plugin.getLogger().warning("Tavern & Vine brewery: an effect icon source failed: " + e); }
        }
        return d;
    }

    void update(Player p) {
        if (p == null || !p.isOnline()) return;
        Map<EffectRules.Slot, EffectRules.Sent> mine =
                sent.computeIfAbsent(p.getUniqueId(), id -> new EnumMap<>(EffectRules.Slot.class));
        // Slots where the player really has the effect; passed to plan alongside what was last
        // sent.
        Set<EffectRules.Slot> real = EnumSet.noneOf(EffectRules.Slot.class);
        for (Map.Entry<EffectRules.Slot, PotionEffectType> e : types.entrySet()) {
            if (p.hasPotionEffect(e.getValue())) real.add(e.getKey());
        }
        long now = System.currentTimeMillis();
        Map<EffectRules.Slot, EffectRules.Want> want = new EnumMap<>(EffectRules.Slot.class);
        for (Map.Entry<EffectRules.Slot, EffectRules.Want> e : desired(p).wants().entrySet()) {
            if (types.containsKey(e.getKey())) want.put(e.getKey(), e.getValue());
        }
        EffectRules.Plan plan = EffectRules.plan(want, mine, real, now, 2000L);
        // forget drops the record without a packet, remove also sends a removal packet, and send
        // emits the packet and records what was sent together with the current time.
        for (EffectRules.Slot slot : plan.forget()) mine.remove(slot);
        for (EffectRules.Slot slot : plan.remove()) {
            mine.remove(slot);
            p.sendPotionEffectChangeRemove(p, types.get(slot));
        }
        for (Map.Entry<EffectRules.Slot, EffectRules.Want> e : plan.send().entrySet()) {
            EffectRules.Want w = e.getValue();
            // The flags mean not ambient, no particles, and icon shown. The duration is converted
            // from milliseconds by EffectRules.ticks.
            p.sendPotionEffectChange(p, new PotionEffect(types.get(e.getKey()), EffectRules.ticks(w.ms()),
                    w.amplifier(), false, false, true));
            mine.put(e.getKey(), new EffectRules.Sent(w.ms(), w.amplifier(), now));
        }
        // Drops an empty record, so the map holds only players with live icons.
        if (mine.isEmpty()) sent.remove(p.getUniqueId());
    }

    void clear(Player p) {
        // The record is removed even for offline players. Removal packets are skipped where the
        // player really has that effect, so the real icon stays on screen.
        Map<EffectRules.Slot, EffectRules.Sent> mine = sent.remove(p.getUniqueId());
        if (mine == null || !p.isOnline()) return;
        for (EffectRules.Slot slot : mine.keySet()) {
            PotionEffectType type = types.get(slot);
            if (type != null && !p.hasPotionEffect(type)) p.sendPotionEffectChangeRemove(p, type);
        }
    }

    void resend(Player p) {
        // The record is forgotten now and again one tick later, right before updating, so anything
        // recorded in between is discarded and every icon is sent fresh. The player is looked up
        // by id in case they left.
        sent.remove(p.getUniqueId());
        UUID id = p.getUniqueId();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player again = Bukkit.getPlayer(id);
            if (again != null) { sent.remove(id); update(again); }
        }, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR) public void onRespawn(PlayerRespawnEvent e) { resend(e.getPlayer()); }
    @EventHandler(priority = EventPriority.MONITOR) public void onWorld(PlayerChangedWorldEvent e) { resend(e.getPlayer()); }
    /**
     * Join and quit only drop the record; the next timer pass sends everything anew.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void onJoin(PlayerJoinEvent e) { sent.remove(e.getPlayer().getUniqueId()); }
    @EventHandler(priority = EventPriority.MONITOR) public void onQuit(PlayerQuitEvent e) { sent.remove(e.getPlayer().getUniqueId()); }

    /**
     * A loaded pack rebuilds the icons, and a lost pack clears them.
     */
    void packChanged(Player p, boolean loaded) { if (loaded) resend(p); else clear(p); }
}

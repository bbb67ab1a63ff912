/*
 * Runs timed drink powers for players: drink() records an Active entry (end time, uses, stars) in
 * a per-player EnumMap and applies the power's start action, and tick() runs every five server
 * ticks to expire entries through finish() and do each power's periodic work. A second per-tick
 * timer handles wall climbing. Event handlers use has() and activeOf() to change damage,
 * targeting, chat, fishing, spawning and jumping while a power is held. Cooldowns and schedules
 * live in per-UUID maps, and spawned helpers and modified players carry persistent-data tags so
 * leftovers can be recognised and removed on start, join or chunk load. start() must run before
 * any timer work happens, and stop() cancels the timers and reverts what it can.
 */
package dev.rennetro.drinks.brewery;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import dev.rennetro.drinks.host.DrinkHost;
import dev.rennetro.drinks.host.DrinkTown;
import dev.rennetro.drinks.text.DrinkMessages;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockReceiveGameEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class PowerManager implements Listener {

    private final DrinkHost host;
    private final JavaPlugin plugin;
    private final DrinkMessages messages;
    /**
     * A Supplier, so every read sees the current BrewSettings. Values are fetched on each use
     * rather than stored; only categoryOf caches anything, keyed on the RecipeBook instance.
     */
    private final Supplier<BrewSettings> settings;
    /**
     * These keys do two jobs: scaleKey and leadKey name the attribute modifiers this class adds,
     * and the others tag players or spawned entities in their persistent data container.
     */
    private final NamespacedKey scaleKey;
    private final NamespacedKey flightMark;
    private final NamespacedKey phantomKey;
    private final NamespacedKey leadKey;
    private final NamespacedKey rareKey;
    private final NamespacedKey gustKey;
    private final NamespacedKey festKey;
    private final NamespacedKey kegKey;
    private final BrewHud hud;
    private final BrewEffects effects;
    /**
     * May stay null; modeOf(Player) then falls back to EffectRules.Mode.EFFECTS.
     */
    private Function<Player, EffectRules.Mode> modeOf;

    /**
     * Per-power state for one player. end is wall-clock millis and is the only thing tick() checks
     * for expiry. uses counts charges, spawns or one-shot triggers, depending on the power.
     * ownsFlight is true only when this power itself turned on allowFlight. waitNoticed keeps the
     * "no room to grow back" message to one per wait. stars keeps the highest strength drunk.
     */
    private static final class Active {
        long end;
        boolean ownsFlight;
        boolean waitNoticed;
        int uses;
        long start;
        int stars = 1;

        Active(long end) {
            this.end = end;
        }
    }

    /**
     * Player UUID to that player's powers. Inner maps are EnumMaps, so iteration follows the
     * enum's declaration order. An empty inner map is dropped by tick() or cure(), and endAll
     * removes the whole entry.
     */
    private final Map<UUID, Map<Recipe.Power, Active>> active = new HashMap<>();
    /**
     * Millis until which onFall cancels fall damage. Expired values are pruned once a second in
     * tick().
     */
    private final Map<UUID, Long> fallGrace = new HashMap<>();
    /**
     * Time of the last flight-ceiling message, used to send at most one every 1.5 seconds.
     */
    private final Map<UUID, Long> ceilingWarned = new HashMap<>();
    /**
     * For TRUCE: the UUIDs of hostiles this player has hit. holdsBack() stops protecting against
     * those mobs.
     */
    private final Map<UUID, Set<UUID>> provoked = new HashMap<>();
    // Read from the async chat thread, hence concurrent.
    private final Map<UUID, Set<Recipe.Power>> chatty = new ConcurrentHashMap<>();

    /**
     * Wires the helpers but starts nothing. effects receives the hud's pack check and this class's
     * mode lookup, pack changes in the hud are forwarded to effects, and powerEffects is
     * registered as an effect source so active powers drive status effects.
     */
    public PowerManager(DrinkHost host, DrinkMessages messages, Supplier<BrewSettings> settings) {
        this.host = host;
        this.plugin = host.plugin();
        this.messages = messages;
        this.settings = settings;
        this.scaleKey = new NamespacedKey(plugin, "brew_scale");
        this.flightMark = new NamespacedKey(plugin, "brew_flight");
        this.phantomKey = new NamespacedKey(plugin, "brew_phantom");
        this.leadKey = new NamespacedKey(plugin, "brew_lead_feet");
        this.rareKey = new NamespacedKey(plugin, "brew_rare");
        this.gustKey = new NamespacedKey(plugin, "brew_gust");
        this.festKey = new NamespacedKey(plugin, "brew_firework");
        this.kegKey = new NamespacedKey(plugin, "brew_keg");
        this.hud = new BrewHud(plugin);
        this.effects = new BrewEffects(plugin, hud::hasPack, this::modeOf);
        hud.onChange(effects::packChanged);
        effects.addSource(this::powerEffects);
    }

    public void start() {
        // The guard keeps repeated start() calls from stacking a second per-tick climb timer.
        if (spiderTask == null) {
            spiderTask = Bukkit.getScheduler().runTaskTimer(plugin, this::spiderTick, 1L, 1L);
        }
        Bukkit.getPluginManager().registerEvents(hud, plugin);
        effects.start();
        hud.start();
        // Removes flight, gust, scale and lead-feet leftovers that persisted on players who stayed
        // online across a reload.
        for (Player player : Bukkit.getOnlinePlayers()) purge(player);
        // Any loaded entity tagged with phantomKey (fake delirium mobs, miner-eye glows, ghosts)
        // is a leftover from an earlier run, because this run's phantoms map is not populated yet.
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getPersistentDataContainer().has(phantomKey)) entity.remove();
            }
        }
        // PERIOD is five ticks, so tick() runs four times per second and every SLOW_PER_SECOND-th
        // run is treated as a once-a-second pass.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, PERIOD, PERIOD);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        effects.stop();
        hud.stop();
        if (spiderTask != null) {
            spiderTask.cancel();
            spiderTask = null;
        }
        // dying=false, so anyone this class lets fly gets slow falling instead of a hard drop.
        for (Player player : Bukkit.getOnlinePlayers()) {
            endAll(player, false);
        }
        // Keys are copied because entities are removed while the map is read. Entities that are
        // not loaded return null and are skipped, but their ids are cleared anyway.
        for (UUID id : new ArrayList<>(phantoms.keySet())) {
            Entity e = Bukkit.getEntity(id);
            if (e != null) {
                e.remove();
            }
        }
        phantoms.clear();
        for (UUID id : new ArrayList<>(breathClouds.keySet())) {
            Entity e = Bukkit.getEntity(id);
            if (e != null) {
                e.remove();
            }
        }
        breathClouds.clear();
        breathEnds.clear();
        active.clear();
        fallGrace.clear();
        provoked.clear();
    }

    /**
     * Shorthand for a one-star drink.
     */
    public boolean drink(final Player p, final Recipe.Power power, final int seconds) {
        return drink(p, power, seconds, 1);
    }

    /**
     * Returns false only when GIANT or TINY cannot start for lack of headroom. A power the player
     * already holds is extended, and a new one is recorded, started, announced and shown on the
     * HUD.
     */
    public boolean drink(final Player p, final Recipe.Power power, final int seconds, final int stars) {
        BrewSettings s = settings.get();
        long now = System.currentTimeMillis();
        // Seconds are clamped to at least 1 before converting, so 0 gives 1000 ms and 30 gives
        // 30000 ms.
        long span = Math.max(1, seconds) * 1000L;
        // Created even if the drink is refused below; an empty map left this way is removed by the
        // next tick().
        Map<Recipe.Power, Active> mine = active.computeIfAbsent(p.getUniqueId(), u -> new EnumMap<>(Recipe.Power.class));
        Active a = mine.get(power);

        // GIANT and TINY exclude each other. The size check and resize happen only on the first
        // drink; drinking the same size again just extends it, and the opposite size is dropped
        // only once resizing is allowed.
        if (power.scale()) {
            Recipe.Power other = power == Recipe.Power.GIANT ? Recipe.Power.TINY : Recipe.Power.GIANT;
            double target = power == Recipe.Power.GIANT ? s.powers().giantScale() : s.powers().tinyScale();
            if (a == null) {
                // WAIT means PowerRules judged there is not enough room above the player for the
                // new size, so the drink is refused and no Active entry is stored.
                var step = PowerRules.resize(currentScale(p), target, headroom(p));
                if (step == PowerRules.SizeStep.WAIT) {
                    p.sendMessage(line(msg(p, "brewery.power-no-room")));
                    return false;
                }
                // The opposite size is removed from the map directly, without finish(), because
                // setScale below replaces the same modifier anyway.
                if (mine.remove(other) != null) {
                    p.sendActionBar(line(msg(p, "brewery.power-replaced", Map.of(
                            "power", msg(p, other.nameKey())))));
                }
                setScale(p, target);
            }
        }

        // Repeat drink: POWER-category powers extend through PowerRules.extend with a percent cap,
        // and everything else stacks up to stackMaxMinutes (for example 10 minutes gives a 600000
        // ms cap). The highest stars seen are kept, and waitNoticed is reset so a new wait is
        // reported again.
        if (a != null) {
            a.end = categoryOf(power) == Recipe.Category.POWER
                    ? PowerRules.extend(now, a.end, span, s.powers().extendMaxPercent())
                    : PowerRules.stack(now, a.end, span, s.gifts().stackMaxMinutes() * 60_000L);
            a.waitNoticed = false;
            a.stars = Math.max(a.stars, stars);
            // ABYSS's potion effects carry their own duration, so they are reapplied with the new
            // remaining time.
            if (power == Recipe.Power.ABYSS) abyss(p, a.end - now);
            p.sendMessage(line(msg(p, "brewery.power-extended", Map.of(
                    "power", msg(p, power.nameKey()),
                    "seconds", Integer.toString(PowerRules.secondsLeft(now, a.end))))));
            return true;
        }

        // The firstEffect hook fires only for a newly started power, never for an extension.
        if (firstEffect != null) firstEffect.accept(p);

        a = new Active(now + span);
        a.start = now;
        a.stars = stars;
        mine.put(power, a);
        // Chat powers go into the concurrent chatty map because onChat reads it from the async
        // chat thread. GIANT_VOICE is added separately by giftStart.
        if (power == Recipe.Power.SHOUT || power == Recipe.Power.ECHO) {
            chatty.computeIfAbsent(p.getUniqueId(), u -> ConcurrentHashMap.newKeySet()).add(power);
        }
        switch (power) {
            case FLIGHT -> grantFlight(p, a);
            case TRUCE -> calmTargets(p);
            // Sets the player's freeze ticks just under the maximum the player can have.
            case FROST -> p.setFreezeTicks(Math.max(0, p.getMaxFreezeTicks() - 1));
            // 160 ticks is 8 seconds of Nausea, applied once at the start; the ongoing delirium
            // work is done by tick().
            case DELIRIUM -> p.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 160, 0, true, false, true));
            case LEAP -> refreshLeap(p);
            case WATCH -> glowAround(p);
            case ABYSS -> abyss(p, span);
            case PUMPKIN_HEAD -> pumpkinShow(p);
            case GUST -> gustArm(p);
            // giftStart acts only on LEAD_FEET and GIANT_VOICE; other powers have no start action.
            default -> giftStart(p, power);
        }
        p.sendMessage(line(msg(p, "brewery.power-start", Map.of(
                "power", msg(p, power.nameKey()),
                "seconds", Integer.toString(seconds)))));
        p.playSound(p.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.7f, 1.4f);
        // showHud also calls effects.update, so the new power's status effects apply right away.
        showHud(p, mine, now);
        return true;
    }

    /**
     * True while the entry exists, which can be slightly after its end time until the next tick()
     * removes it, and for as long as an expired TINY is waiting for room.
     */
    public boolean has(Player p, Recipe.Power power) {
        Map<Recipe.Power, Active> mine = active.get(p.getUniqueId());
        return mine != null && mine.containsKey(power);
    }


    /**
     * PERIOD is in server ticks (5 ticks is 250 ms at 20 ticks per second). WARN_SECONDS is the
     * window countdown() passes to PowerRules.countdown.
     */
    private static final long PERIOD = 5L;
    private static final int SLOW_PER_SECOND = 4;
    private static final int WARN_SECONDS = 5;

    private int runs;
    private BukkitTask task;

    /**
     * runs counts every call and is also used as a slow clock by fanfare and the rainbow trail.
     */
    private void tick() {
        runs++;
        boolean second = runs % SLOW_PER_SECOND == 0;
        long now = System.currentTimeMillis();
        // Iterates a copy of the key set because entries are removed inside the loop.
        for (UUID id : new HashSet<>(active.keySet())) {
            Player p = Bukkit.getPlayer(id);
            Map<Recipe.Power, Active> mine = active.get(id);
            // Offline players are dropped here without finish(); the quit handler normally calls
            // endAll first, so this is the fallback cleanup.
            if (p == null || !p.isOnline() || mine == null) {
                active.remove(id);
                hud.forget(id);
                continue;
            }
            // Iterates a copy so expired powers can be removed from mine during the loop.
            for (Map.Entry<Recipe.Power, Active> e : new HashMap<>(mine).entrySet()) {
                Recipe.Power power = e.getKey();
                Active a = e.getValue();
                if (now >= a.end) {
                    // finish() returns false only for a TINY that cannot grow back yet; that entry
                    // stays, with its end pushed three seconds ahead, and is retried then.
                    if (finish(p, power, a, now, false)) mine.remove(power);
                    continue;
                }
                switch (power) {
                    case FLIGHT -> holdCeiling(p, a, now);
                    case DELIRIUM -> delirium(p, now);
                    case LEAP -> { if (second) refreshLeap(p); }
                    case WATCH -> { if (second) glowAround(p); }
                    case PUMPKIN_HEAD -> { if (second) pumpkinShow(p); }
                    case GUST -> gustArm(p);
                    case MAGNET -> pullItems(p);
                    case FANFARE -> fanfare(p, second);
                    // These gift powers share one dispatcher, which decides per power whether to
                    // act every run or only on the once-a-second pass.
                    case ALERT, MINER_EYE, SLIPPERY, MAD_COMPASS, BLACK_CAT, CHICKEN_MAGNET ->
                            giftTick(p, power, a, now, second);
                    case HICCUP -> hiccup(p, now);
                    case COOP -> { if (second) coop(p, a, now); }
                    case LAVA -> { if (second) lava(p, now); }
                    case POWDER_KEG -> { if (second) keg(p, a, now); }
                    case FIREWORKS -> { if (second) fireworks(p, a, now); }
                    case CLOUD, RAINBOW -> trail(p, power);
                    default -> { }
                }
            }
            // The HUD is redrawn once a second, or right away when the last power ends, so the
            // list empties without waiting.
            if (second || mine.isEmpty()) showHud(p, mine, now);
            if (mine.isEmpty()) {
                active.remove(id);
                provoked.remove(id);
            }
        }
        if (second) {
            // Grace times already past are pruned; onFall also compares against the current time,
            // so stale entries would be harmless but would pile up.
            fallGrace.values().removeIf(until -> until < now);
            breathBeat(now);
        }
        // Phantom expiry is checked on every run (every 250 ms), not only on second passes,
        // because their lifetimes are only a few seconds.
        for (Map.Entry<UUID, Long> e : new HashMap<>(phantoms).entrySet()) {
            if (e.getValue() <= now) {
                Entity phantom = Bukkit.getEntity(e.getKey());
                if (phantom != null) phantom.remove();
                phantoms.remove(e.getKey());
            }
        }
    }

    /**
     * Finds the power ending first and, when PowerRules.countdown says it is within WARN_SECONDS,
     * shows its remaining seconds on the action bar. Because the comparison is strict, a tie goes
     * to the power earliest in enum order.
     */
    private void countdown(Player p, Map<Recipe.Power, Active> mine, long now) {
        Recipe.Power soonest = null;
        long end = Long.MAX_VALUE;
        for (Map.Entry<Recipe.Power, Active> e : mine.entrySet()) {
            if (e.getValue().end < end) {
                end = e.getValue().end;
                soonest = e.getKey();
            }
        }
        if (soonest != null && PowerRules.countdown(now, end, WARN_SECONDS)) {
            p.sendActionBar(line(msg(p, "brewery.power-ending", Map.of(
                    "power", msg(p, soonest.nameKey()),
                    "seconds", Integer.toString(PowerRules.secondsLeft(now, end))))));
        }
    }

    /**
     * Undoes one power's side effects. quiet suppresses the end message and sound (cure() uses
     * it). Returns false only when TINY has no room to return to normal size, and the caller must
     * then keep the entry.
     */
    private boolean finish(Player p, Recipe.Power power, Active a, long now, boolean quiet) {
        switch (power) {
            case FLIGHT -> takeFlight(p, a, true);
            case TRUCE -> provoked.remove(p.getUniqueId());
            case DELIRIUM -> clearPhantoms(p);
            // LEAP and SPIDER leave three seconds of fall grace, so landing from a jump or climb
            // that was in progress is not punished.
            case LEAP -> fallGrace.put(p.getUniqueId(), now + 3_000L);
            case ABYSS -> abyssEnd(p);
            case PUMPKIN_HEAD -> pumpkinHide(p);
            case GUST -> gustEnd(p);
            case ALERT, MINER_EYE, SLIPPERY, MAD_COMPASS, LEAD_FEET, GIANT_VOICE -> giftEnd(p, power);
            case COOP -> nextChick.remove(p.getUniqueId());
            // LAVA's end also puts out any fire it started.
            case LAVA -> { nextLava.remove(p.getUniqueId()); p.setFireTicks(0); }
            case POWDER_KEG -> nextKeg.remove(p.getUniqueId());
            case FIREWORKS -> nextRocket.remove(p.getUniqueId());
            case TINY -> {
                // Growing back to scale 1.0 needs room overhead. If there is none, the power is
                // kept three more seconds (end = now + 3000) and retried by tick(); the notice is
                // sent only once per wait and never when quiet.
                if (PowerRules.resize(currentScale(p), 1.0, headroom(p)) == PowerRules.SizeStep.WAIT) {
                    a.end = now + PowerRules.RESTORE_RETRY_SECONDS * 1_000L;
                    if (!a.waitNoticed && !quiet) {
                        a.waitNoticed = true;
                        p.sendActionBar(line(msg(p, "brewery.power-no-room-back")));
                    }
                    return false;
                }
                // clearScale removes only this class's modifier, so other scale modifiers stay.
                clearScale(p);
            }
            case GIANT -> clearScale(p);
            case SHOUT, ECHO -> dropChat(p, power);
            case SPIDER -> fallGrace.put(p.getUniqueId(), now + 3_000L);
            default -> { }
        }
        if (!quiet) {
            p.sendActionBar(line(msg(p, "brewery.power-ended", Map.of("power", msg(p, power.nameKey())))));
            p.playSound(p.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.6f, 1.4f);
        }
        return true;
    }

    /**
     * Drops every power at once, without messages. dying=true skips the slow-falling landing.
     * Cleanup after the map check runs even when the player had no entry, because gust, scale and
     * chat state can exist on their own.
     */
    private void endAll(Player p, boolean dying) {
        Map<Recipe.Power, Active> mine = active.remove(p.getUniqueId());
        if (mine != null) {
            Active flight = mine.get(Recipe.Power.FLIGHT);
            // softLanding is the opposite of dying: quitting players get slow falling, dead ones
            // do not.
            if (flight != null) takeFlight(p, flight, !dying);
            if (mine.containsKey(Recipe.Power.ABYSS)) abyssEnd(p);
            if (mine.containsKey(Recipe.Power.PUMPKIN_HEAD)) pumpkinHide(p);
        }
        gustEnd(p);
        clearScale(p);
        hud.clear(p);
        provoked.remove(p.getUniqueId());
        fallGrace.remove(p.getUniqueId());
        ceilingWarned.remove(p.getUniqueId());
        chatty.remove(p.getUniqueId());
        giftsEndAll(p);
        clearPhantoms(p);
        nextHiccup.remove(p.getUniqueId());
        lastSpot.remove(p.getUniqueId());
    }


    /**
     * Removes one chat power and drops the empty set, so onChat's null check returns early for
     * that player.
     */
    private void dropChat(Player p, Recipe.Power power) {
        Set<Recipe.Power> set = chatty.get(p.getUniqueId());
        if (set == null) return;
        set.remove(power);
        if (set.isEmpty()) chatty.remove(p.getUniqueId());
    }


    /**
     * Shared Random for effects on the main thread; the async chat handler does not use it, and
     * some methods use ThreadLocalRandom instead.
     */
    private final Random random = new Random();
    /**
     * A note particle every run. The tune plays only when runs is a multiple of 8 (implied by
     * second), which is every 8 runs or 2 seconds. Pitch is 0.5 + n/8 for n in 0..12, giving 0.5
     * to 2.0.
     */
    private void fanfare(Player p, boolean second) {
        org.bukkit.Location at = p.getLocation().add(0, 2.1, 0);
        p.getWorld().spawnParticle(org.bukkit.Particle.NOTE, at, 1, 0.5, 0.2, 0.5, random.nextDouble());
        if (second && runs % 8 == 0) {
            org.bukkit.Sound[] tones = {
                    org.bukkit.Sound.BLOCK_NOTE_BLOCK_HARP,
                    org.bukkit.Sound.BLOCK_NOTE_BLOCK_BELL,
                    org.bukkit.Sound.BLOCK_NOTE_BLOCK_FLUTE };
            p.getWorld().playSound(p.getLocation(), tones[random.nextInt(tones.length)],
                    0.5f, 0.5f + random.nextInt(13) / 8f);
        }
    }

    /**
     * The first call only schedules a time. After that, every 4 to 8 seconds the player gets a
     * small hop and a message.
     */
    private void hiccup(Player p, long now) {
        Long next = nextHiccup.get(p.getUniqueId());
        if (next == null) {
            nextHiccup.put(p.getUniqueId(), now + 4_000L + random.nextInt(4_000));
            return;
        }
        if (now < next) return;
        nextHiccup.put(p.getUniqueId(), now + 4_000L + random.nextInt(4_000));
        org.bukkit.util.Vector v = p.getVelocity();
        // Horizontal speed is kept, and the upward speed is at least 0.32, so a stronger upward
        // motion already in progress is not reduced.
        p.setVelocity(new org.bukkit.util.Vector(v.getX(), Math.max(v.getY(), 0.32), v.getZ()));
        p.sendActionBar(line(msg(p, "brewery.hiccup")));
    }

    private final Map<UUID, Long> nextHiccup = new HashMap<>();

    /**
     * lastSpot is updated on every call, so particles appear only for movement since the previous
     * run. Bukkit's distanceSquared throws for locations in different worlds, which is why a world
     * change is skipped.
     */
    private void trail(Player p, Recipe.Power power) {
        org.bukkit.Location here = p.getLocation();
        org.bukkit.Location before = lastSpot.put(p.getUniqueId(), here);
        if (before == null || before.getWorld() != here.getWorld()) return;
        // Moves of less than 0.1 block (0.01 squared) count as standing still and leave no trail.
        if (before.distanceSquared(here) < 0.01) return;
        org.bukkit.Location at = here.clone().add(0, 0.1, 0);
        if (power == Recipe.Power.CLOUD) {
            p.getWorld().spawnParticle(org.bukkit.Particle.CLOUD, at, 3, 0.2, 0.05, 0.2, 0.0);
        } else {
            // The hue steps through the whole color wheel every 40 runs, which is 10 seconds.
            float hue = (runs % 40) / 40f;
            java.awt.Color rgb = java.awt.Color.getHSBColor(hue, 0.9f, 1.0f);
            p.getWorld().spawnParticle(org.bukkit.Particle.DUST, at, 4, 0.2, 0.05, 0.2, 0.0,
                    new org.bukkit.Particle.DustOptions(org.bukkit.Color.fromRGB(
                            rgb.getRed(), rgb.getGreen(), rgb.getBlue()), 1.2f));
        }
    }

    private final Map<UUID, org.bukkit.Location> lastSpot = new HashMap<>();

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSneak(PlayerToggleSneakEvent event) {
        // Sounds only when sneaking starts, not when it stops.
        if (!event.isSneaking() || !has(event.getPlayer(), Recipe.Power.MERCHANT)) return;
        Player p = event.getPlayer();
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_VILLAGER_AMBIENT,
                0.8f, 0.9f + random.nextFloat() * 0.3f);
    }

    /**
     * Runs on the async chat thread and touches only the concurrent chatty map. SHOUT replaces the
     * message with its uppercased plain text, dropping formatting; GIANT_VOICE then bolds whatever
     * message is now set; ECHO broadcasts the plain text (uppercased if SHOUT applied) in gray
     * italics 40 ticks (2 seconds) later through the scheduler.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Set<Recipe.Power> jokes = chatty.get(event.getPlayer().getUniqueId());
        if (jokes == null || jokes.isEmpty()) return;
        String plain = PlainTextComponentSerializer.plainText().serialize(event.message());
        if (jokes.contains(Recipe.Power.SHOUT)) {
            plain = plain.toUpperCase(Locale.ROOT);
            event.message(Component.text(plain));
        }
        if (jokes.contains(Recipe.Power.GIANT_VOICE)) {
            event.message(event.message().decorate(TextDecoration.BOLD));
        }
        if (jokes.contains(Recipe.Power.ECHO)) {
            String words = plain;
            Bukkit.getScheduler().runTaskLater(plugin, () -> Bukkit.broadcast(
                    Component.text("... " + words + " ...", NamedTextColor.GRAY)
                            .decorate(TextDecoration.ITALIC)), 40L);
        }
    }

    /**
     * Creative and spectator modes give flight on their own, so flight powers never change flight
     * for these players.
     */
    private static boolean gameFlight(Player p) {
        return p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR;
    }

    /**
     * ownsFlight is set only when nothing else already grants flight, so ending the power never
     * takes away flight it did not give. flightMark persists on the player so purge() can take the
     * flight back after a restart.
     */
    private void grantFlight(Player p, Active a) {
        a.ownsFlight = !gameFlight(p) && !p.getAllowFlight();
        if (a.ownsFlight) {
            p.getPersistentDataContainer().set(flightMark, PersistentDataType.BYTE, (byte) 1);
            p.setAllowFlight(true);
        }
    }

    /**
     * flightMark is always removed, but allowFlight is revoked only if this power granted it and
     * the player's game mode does not grant flight now. Slow falling lasts 120 ticks, which is 6
     * seconds.
     */
    private void takeFlight(Player p, Active a, boolean softLanding) {
        p.getPersistentDataContainer().remove(flightMark);
        if (!a.ownsFlight) return;
        a.ownsFlight = false;
        if (gameFlight(p)) return;

        p.setFlying(false);
        p.setAllowFlight(false);
        if (softLanding) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 120, 0, true, false, true));
        }
    }

    /**
     * PowerRules.pushDown returns a negative value only when the player is above the configured
     * height over ground. Vertical speed is then capped at that value and horizontal speed kept,
     * so the player sinks but can still move.
     */
    private void holdCeiling(Player p, Active a, long now) {
        if (!a.ownsFlight || !p.isFlying()) return;
        int max = settings.get().powers().flightMaxHeight();
        double height = PowerRules.heightAboveGround(p.getLocation().getY(), groundTop(p));
        double push = PowerRules.pushDown(height, max);
        if (push >= 0.0) return;

        org.bukkit.util.Vector v = p.getVelocity();
        p.setVelocity(new org.bukkit.util.Vector(v.getX(), Math.min(v.getY(), push), v.getZ()));

        Long last = ceilingWarned.get(p.getUniqueId());
        if (last == null || now - last > 1_500L) {
            ceilingWarned.put(p.getUniqueId(), now);
            p.sendActionBar(line(msg(p, "brewery.flight-ceiling", Map.of("height", Integer.toString(max)))));
        }
    }

    /**
     * Scans down at most 65 blocks (i from 0 to 64) from the player's block and returns the top Y
     * of the first non-passable block that is not above the feet (0.001 tolerance), or NaN if none
     * is found. A zero-volume bounding box is treated as a full block (by + 1). Example: on a
     * bottom slab at block Y 64, the box's maxY is 64.5.
     */
    private static double groundTop(Player p) {
        org.bukkit.Location at = p.getLocation();
        org.bukkit.World world = at.getWorld();
        int x = at.getBlockX();
        int z = at.getBlockZ();
        int y = at.getBlockY();
        for (int i = 0; i <= PowerRules.GROUND_SCAN; i++) {
            int by = y - i;
            if (by < world.getMinHeight()) break;
            org.bukkit.block.Block b = world.getBlockAt(x, by, z);
            if (!b.isPassable()) {
                org.bukkit.util.BoundingBox box = b.getBoundingBox();
                double top = box.getVolume() > 0 ? box.getMaxY() : by + 1.0;
                if (top <= at.getY() + 0.001) return top;
            }
        }
        return Double.NaN;
    }

    /**
     * Looks up to five blocks above the feet block for the nearest non-passable block whose bottom
     * is strictly above the feet, and returns that bottom or NaN.
     */
    private static double ceilingBottom(Player p) {
        org.bukkit.Location at = p.getLocation();
        org.bukkit.World world = at.getWorld();
        int x = at.getBlockX();
        int z = at.getBlockZ();
        for (int i = 0; i <= 4; i++) {
            int by = at.getBlockY() + i;
            if (by >= world.getMaxHeight()) break;
            org.bukkit.block.Block b = world.getBlockAt(x, by, z);
            if (!b.isPassable()) {
                org.bukkit.util.BoundingBox box = b.getBoundingBox();
                double bottom = box.getVolume() > 0 ? box.getMinY() : by;
                if (bottom > at.getY() + 0.001) return bottom;
            }
        }
        return Double.NaN;
    }

    /**
     * A NaN ceiling (nothing overhead within five blocks) is passed to PowerRules.headroom
     * unchanged.
     */
    private static double headroom(Player p) {
        return PowerRules.headroom(p.getLocation().getY(), ceilingBottom(p));
    }


    /**
     * Returns the attribute's total value, including other modifiers; a player without the
     * attribute counts as 1.0.
     */
    private double currentScale(Player p) {
        AttributeInstance attr = p.getAttribute(Attribute.SCALE);
        return attr == null ? 1.0 : attr.getValue();
    }

    /**
     * ADD_SCALAR adds amount × base, so an amount of scale − 1 gives the target relative to base:
     * 2.0 adds +1.0 and 0.5 adds −0.5. The old modifier is removed first so the same key is never
     * added twice.
     */
    private void setScale(Player p, double scale) {
        AttributeInstance attr = p.getAttribute(Attribute.SCALE);
        if (attr == null) return;
        attr.removeModifier(scaleKey);
        attr.addTransientModifier(new AttributeModifier(scaleKey, scale - 1.0, AttributeModifier.Operation.ADD_SCALAR));
    }

    /**
     * Removes only the modifier keyed by scaleKey, and only if it is present.
     */
    private void clearScale(Player p) {
        AttributeInstance attr = p.getAttribute(Attribute.SCALE);
        if (attr != null && attr.getModifier(scaleKey) != null) attr.removeModifier(scaleKey);
    }

    /**
     * Per-player gift state: alerted holds the hostiles already reported; the others are next-run
     * times, cooldown deadlines, and the compass target to restore.
     */
    private final Map<UUID, Set<UUID>> alerted = new HashMap<>();
    private final Map<UUID, Long> nextMinerEye = new HashMap<>();
    private final Map<UUID, Long> burpReady = new HashMap<>();
    private final Map<UUID, Long> balloonReady = new HashMap<>();
    private final Map<UUID, Long> nextSlip = new HashMap<>();
    private final Map<UUID, org.bukkit.Location> compassBefore = new HashMap<>();
    /**
     * Eight arrows running clockwise from straight ahead; alert() picks one per 45-degree sector.
     */
    private static final String[] ARROWS = { "↑", "↗", "→", "↘", "↓", "↙", "←", "↖" };

    /**
     * Called on every run for its powers; each case decides whether it needs the once-a-second
     * pass.
     */
    private void giftTick(Player p, Recipe.Power power, Active a, long now, boolean second) {
        BrewSettings.Gifts g = settings.get().gifts();
        switch (power) {
            case ALERT -> { if (second) alert(p, g.alertRadius()); }
            case MINER_EYE -> {
                Long next = nextMinerEye.get(p.getUniqueId());
                // return leaves giftTick entirely, which is fine because each call handles a
                // single power.
                if (next != null && now < next) return;
                nextMinerEye.put(p.getUniqueId(), now + g.minerEyeSeconds() * 1_000L);
                minerEye(p, g.minerEyeRadius(), now);
            }
            case SLIPPERY -> {
                Long next = nextSlip.get(p.getUniqueId());
                if (next == null) { nextSlip.put(p.getUniqueId(), now + 4_000L + random.nextInt(4_000)); return; }
                if (now < next) return;
                nextSlip.put(p.getUniqueId(), now + 4_000L + random.nextInt(4_000));
                int slot = p.getInventory().getHeldItemSlot();
                // Adds 1 to 8 to the held slot modulo 9, so the new slot always differs from the
                // old one. Example: slot 8 plus 1 plus 7 is 16, and 16 mod 9 is slot 7.
                p.getInventory().setHeldItemSlot((slot + 1 + random.nextInt(8)) % 9);
                p.sendActionBar(line(msg(p, "brewery.slippery")));
            }
            case MAD_COMPASS -> {
                if (second) {
                    // putIfAbsent keeps the player's original target from the first spin, so
                    // giftEnd restores that target and not a random one.
                    compassBefore.putIfAbsent(p.getUniqueId(), p.getCompassTarget());
                    // The fake target is a random point up to 100 blocks away on each horizontal
                    // axis, re-rolled every second.
                    p.setCompassTarget(p.getLocation().add(random.nextInt(201) - 100, 0, random.nextInt(201) - 100));
                }
            }
            case BLACK_CAT -> { if (second) follow(p, g.followRadius(), true); }
            case CHICKEN_MAGNET -> { if (second) follow(p, g.followRadius(), false); }
            default -> { }
        }
    }

    /**
     * LEAD_FEET adds −1.0 × base jump strength, cancelling the base value; any old modifier is
     * removed first so it never stacks. GIANT_VOICE joins the chatty set so onChat bolds the
     * player's messages.
     */
    private void giftStart(Player p, Recipe.Power power) {
        if (power == Recipe.Power.LEAD_FEET) {
            AttributeInstance jump = p.getAttribute(Attribute.JUMP_STRENGTH);
            if (jump != null) {
                jump.removeModifier(leadKey);
                jump.addTransientModifier(new AttributeModifier(leadKey, -1.0,
                        AttributeModifier.Operation.ADD_SCALAR));
            }
        } else if (power == Recipe.Power.GIANT_VOICE) {
            chatty.computeIfAbsent(p.getUniqueId(), u -> ConcurrentHashMap.newKeySet()).add(power);
        }
    }

    /**
     * Reverses one gift's state. It is also called for gifts the player may not hold, so each case
     * must tolerate missing entries.
     */
    private void giftEnd(Player p, Recipe.Power power) {
        switch (power) {
            case ALERT -> alerted.remove(p.getUniqueId());
            case MINER_EYE -> nextMinerEye.remove(p.getUniqueId());
            case SLIPPERY -> nextSlip.remove(p.getUniqueId());
            case MAD_COMPASS -> {
                org.bukkit.Location before = compassBefore.remove(p.getUniqueId());
                if (before != null) p.setCompassTarget(before);
            }
            case LEAD_FEET -> clearLead(p);
            case GIANT_VOICE -> dropChat(p, power);
            default -> { }
        }
    }

    private void clearLead(Player p) {
        AttributeInstance jump = p.getAttribute(Attribute.JUMP_STRENGTH);
        if (jump != null && jump.getModifier(leadKey) != null) jump.removeModifier(leadKey);
    }

    /**
     * Runs every gift cleanup regardless of what is active, plus the jump and burp cooldowns, so
     * nothing remains after quit or death.
     */
    private void giftsEndAll(Player p) {
        for (Recipe.Power g : new Recipe.Power[]{Recipe.Power.LEAD_FEET, Recipe.Power.GIANT_VOICE,
                Recipe.Power.MAD_COMPASS, Recipe.Power.ALERT, Recipe.Power.MINER_EYE, Recipe.Power.SLIPPERY}) {
            giftEnd(p, g);
        }
        burpReady.remove(p.getUniqueId());
        balloonReady.remove(p.getUniqueId());
    }

    /**
     * Keeps the set of hostiles in range and reports only the first one that was not in the
     * previous set. The old set is replaced, so a mob that leaves and comes back is reported
     * again.
     */
    private void alert(Player p, int radius) {
        java.util.Set<java.util.UUID> before = alerted.computeIfAbsent(p.getUniqueId(), u -> new java.util.HashSet<>());
        java.util.Set<java.util.UUID> now = new java.util.HashSet<>();
        org.bukkit.entity.Entity fresh = null;
        for (org.bukkit.entity.Entity e : p.getNearbyEntities(radius, radius, radius)) {
            if (e instanceof org.bukkit.entity.Enemy) {
                now.add(e.getUniqueId());
                if (!before.contains(e.getUniqueId()) && fresh == null) fresh = e;
            }
        }
        alerted.put(p.getUniqueId(), now);
        if (fresh == null) return;

        org.bukkit.util.Vector to = fresh.getLocation().toVector().subtract(p.getLocation().toVector());
        // atan2(−x, z) gives a bearing on the same scale as Minecraft yaw, where 0 points to +Z
        // and 90 to −X. Subtracting the player's yaw and wrapping to 0..360 gives the angle
        // relative to the view. Example: mob due +X gives bearing −90; a player with yaw −90 gets
        // 0, which is "↑". 350 degrees rounds to sector 8, and mod 8 wraps it back to "↑".
        double bearing = Math.toDegrees(Math.atan2(-to.getX(), to.getZ()));
        double relative = (((bearing - p.getLocation().getYaw()) % 360) + 360) % 360;
        String arrow = ARROWS[(int) Math.round(relative / 45.0) % 8];
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.6f, 0.7f);
        p.sendActionBar(line(msg(p, "brewery.alert", Map.of(
                "arrow", arrow,
                "distance", Integer.toString((int) Math.round(to.length()))))));
    }

    /**
     * Scans a cube of side 2·radius+1 around the player for blocks whose type name ends in _ORE,
     * and for ancient debris, stopping after 40 hits. Each hit gets a glowing BlockDisplay copy
     * visible only to this player, tracked in phantoms so tick() removes it 2.5 s later; the
     * phantomKey tag lets start() and chunk loads remove strays.
     */
    private void minerEye(Player p, int radius, long now) {
        org.bukkit.Location at = p.getLocation();
        org.bukkit.World world = at.getWorld();
        int shown = 0;
        for (int dx = -radius; dx <= radius && shown < 40; dx++) {
            for (int dy = -radius; dy <= radius && shown < 40; dy++) {
                for (int dz = -radius; dz <= radius && shown < 40; dz++) {
                    org.bukkit.block.Block b = world.getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz);
                    String name = b.getType().name();
                    if (!name.endsWith("_ORE") && b.getType() != org.bukkit.Material.ANCIENT_DEBRIS) continue;
                    org.bukkit.block.data.BlockData data = b.getBlockData();
                    org.bukkit.entity.BlockDisplay glow = world.spawn(b.getLocation(), org.bukkit.entity.BlockDisplay.class, d -> {
                        d.setBlock(data);
                        // Hidden from everyone by default and then shown only to the drinker
                        // through showEntity below.
                        d.setVisibleByDefault(false);
                        d.setGlowing(true);
                        d.setGlowColorOverride(org.bukkit.Color.fromRGB(0xFFD24A));
                        d.setPersistent(false);
                        d.getPersistentDataContainer().set(phantomKey, PersistentDataType.BYTE, (byte) 1);
                    });
                    p.showEntity(plugin, glow);
                    phantoms.put(glow.getUniqueId(), now + 2_500L);
                    shown++;
                }
            }
        }
    }

    /**
     * Cats or ocelots (BLACK_CAT) or chickens (CHICKEN_MAGNET) that are Mobs and not sitting walk
     * toward the player at speed 1.15 once more than 3 blocks away (distance squared over 9).
     * Chickens also cluck with a 1-in-8 chance per check.
     */
    private void follow(Player p, int radius, boolean cats) {
        for (org.bukkit.entity.Entity e : p.getNearbyEntities(radius, radius, radius)) {
            boolean match = cats ? (e instanceof org.bukkit.entity.Cat || e instanceof org.bukkit.entity.Ocelot)
                    : (e instanceof org.bukkit.entity.Chicken);
            if (!match || !(e instanceof org.bukkit.entity.Mob mob)) continue;
            if (e instanceof org.bukkit.entity.Sittable sit && sit.isSitting()) continue;
            if (mob.getLocation().distanceSquared(p.getLocation()) > 9) mob.getPathfinder().moveTo(p, 1.15);
            if (!cats && random.nextInt(8) == 0) {
                mob.getWorld().playSound(mob.getLocation(), Sound.ENTITY_CHICKEN_AMBIENT, 0.8f, 1.0f);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGiftJump(PlayerJumpEvent event) {
        Player p = event.getPlayer();
        if (has(p, Recipe.Power.DANCE)) {
            // Pitch is 0.5 + n/16 for n in 0..24, giving 0.5 to 2.0.
            p.getWorld().playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_HARP, 0.8f, 0.5f + random.nextInt(25) / 16f);
            p.getWorld().spawnParticle(org.bukkit.Particle.NOTE, p.getLocation().add(0, 0.2, 0), 1, 0.2, 0.0, 0.2, random.nextDouble());
        }
        if (has(p, Recipe.Power.BALLOON)) {
            long now = System.currentTimeMillis();
            Long ready = balloonReady.get(p.getUniqueId());
            if (ready == null || now >= ready) {
                balloonReady.put(p.getUniqueId(), now + 1_500L);
                p.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 15, 0, true, false, true));
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 80, 0, true, false, true));
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onGiftUse(org.bukkit.event.player.PlayerInteractEvent event) {
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;
        Player p = event.getPlayer();

        if (event.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK
                && event.getClickedBlock() != null && has(p, Recipe.Power.GREEN_THUMB)
                && event.useInteractedBlock() != org.bukkit.event.Event.Result.DENY
                && event.getClickedBlock().getBlockData() instanceof org.bukkit.block.data.Ageable crop
                && crop.getAge() < crop.getMaximumAge()) {
            // has() has just confirmed both the player's map and this entry exist, so neither
            // lookup returns null here.
            Active a = active.get(p.getUniqueId()).get(Recipe.Power.GREEN_THUMB);
            // uses counts growth boosts for this drink; once it reaches greenThumbUses, further
            // clicks only show the spent message.
            if (a.uses >= settings.get().gifts().greenThumbUses()) {
                p.sendActionBar(line(msg(p, "brewery.green-thumb-spent")));
                return;
            }
            a.uses++;
            // Advances the crop one stage; the age < maximum check above keeps it in range.
            crop.setAge(crop.getAge() + 1);
            event.getClickedBlock().setBlockData(crop);
            p.getWorld().spawnParticle(org.bukkit.Particle.HAPPY_VILLAGER,
                    event.getClickedBlock().getLocation().add(0.5, 0.6, 0.5), 6, 0.3, 0.2, 0.3, 0.0);
            return;
        }

        // Needs sneak plus a right-click on air while not holding a potion, so drinking a potion
        // never triggers a burp.
        if (event.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_AIR && p.isSneaking()
                && has(p, Recipe.Power.DRAGON_BURP)
                && (event.getItem() == null || event.getItem().getType() != org.bukkit.Material.POTION)) {
            long now = System.currentTimeMillis();
            Long ready = burpReady.get(p.getUniqueId());
            if (ready != null && now < ready) return;
            burpReady.put(p.getUniqueId(), now + settings.get().gifts().burpCooldownSeconds() * 1_000L);
            org.bukkit.Location eye = p.getEyeLocation();
            org.bukkit.util.Vector dir = eye.getDirection().normalize();
            // Five bursts 1 to 5 blocks ahead, with spread 0.12·d and 4+d particles each, so the
            // flame widens and thickens with distance like a cone.
            for (int d = 1; d <= 5; d++) {
                org.bukkit.Location at = eye.clone().add(dir.clone().multiply(d));
                double spread = 0.12 * d;
                p.getWorld().spawnParticle(org.bukkit.Particle.FLAME, at, 4 + d, spread, spread, spread, 0.01);
            }
            p.getWorld().playSound(eye, Sound.ENTITY_BLAZE_SHOOT, 0.7f, 0.8f);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGiftBreak(org.bukkit.event.block.BlockBreakEvent event) {
        Player p = event.getPlayer();
        if (host.felling(p.getUniqueId())) return;
        if (!has(p, Recipe.Power.LUMBERJACK)) return;
        org.bukkit.Material axeType = p.getInventory().getItemInMainHand().getType();
        org.bukkit.block.Block base = event.getBlock();
        String wood = base.getType().name();
        if (!axeType.name().endsWith("_AXE") || !host.isNaturalLog(wood)) {
            return;
        }
        host.fellTree(p, base.getLocation(), wood, p.isSneaking(),
                settings.get().gifts().lumberjackMaxBlocks(),
                tool -> tool.getType() == axeType && has(p, Recipe.Power.LUMBERJACK));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGiftFish(org.bukkit.event.player.PlayerFishEvent event) {
        Player p = event.getPlayer();
        if (!has(p, Recipe.Power.ANGLER)) return;
        BrewSettings.Gifts g = settings.get().gifts();

        if (event.getState() == org.bukkit.event.player.PlayerFishEvent.State.FISHING) {
            org.bukkit.entity.FishHook hook = event.getHook();
            int min = Math.max(1, hook.getMinWaitTime() * g.anglerWaitPercent() / 100);
            int max = Math.max(min, hook.getMaxWaitTime() * g.anglerWaitPercent() / 100);
            hook.setWaitTime(min, max);
        } else if (event.getState() == org.bukkit.event.player.PlayerFishEvent.State.CAUGHT_FISH
                && event.getCaught() instanceof org.bukkit.entity.Item caught
                && random.nextInt(100) < g.anglerTreasurePercent()) {
            java.util.List<String> names = host.fishingTreasures(
                    java.util.List.of("NAME_TAG", "SADDLE", "NAUTILUS_SHELL", "BOW", "FISHING_ROD"));
            java.util.List<org.bukkit.Material> treasures = new java.util.ArrayList<>(names.size());
            for (String name : names) {
                org.bukkit.Material material = org.bukkit.Material.matchMaterial(name);
                if (material != null) treasures.add(material);
            }
            if (!treasures.isEmpty()) {
                caught.setItemStack(new org.bukkit.inventory.ItemStack(
                        treasures.get(random.nextInt(treasures.size()))));
            }
            p.sendActionBar(line(msg(p, "brewery.angler-treasure")));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGiftSpawn(org.bukkit.event.entity.CreatureSpawnEvent event) {
        if (event.getSpawnReason() != org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.NATURAL) return;
        if (!(event.getEntity() instanceof org.bukkit.entity.Enemy)) return;
        // Cheap exit when no player holds any power.
        if (active.isEmpty()) return;
        long time = event.getLocation().getWorld().getTime();
        if (time < 12_500 || time > 23_500) return;
        BrewSettings.Gifts g = settings.get().gifts();
        // Radius squared, compared against distanceSquared to avoid square roots.
        double r2 = (double) g.nightWardRadius() * g.nightWardRadius();
        for (Player player : event.getLocation().getWorld().getPlayers()) {
            // The first warded player in range makes one roll and the loop ends, so several warded
            // players nearby do not raise the cancel chance.
            if (has(player, Recipe.Power.NIGHT_WARD) && player.getLocation().distanceSquared(event.getLocation()) <= r2) {
                if (random.nextInt(100) < g.nightWardPercent()) event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGiftHurt(org.bukkit.event.entity.EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player p) || !has(p, Recipe.Power.SECOND_WIND)) return;
        Active a = active.get(p.getUniqueId()).get(Recipe.Power.SECOND_WIND);
        BrewSettings.Gifts g = settings.get().gifts();
        if (a.uses > 0) return;
        double after = p.getHealth() - event.getFinalDamage();
        if (after <= 0 || after >= g.secondWindBelowHearts() * 2.0) {
            return;
        }
        a.uses = 1;
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!p.isOnline() || p.isDead()) return;
            AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
            double cap = max == null ? 20.0 : max.getValue();
            p.setHealth(Math.min(cap, p.getHealth() + g.secondWindHearts() * 2.0));
            p.playSound(p.getLocation(), Sound.ITEM_TOTEM_USE, 0.4f, 1.6f);
            p.sendActionBar(line(msg(p, "brewery.second-wind")));
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGiftBlow(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player p) || !(event.getEntity() instanceof LivingEntity target)) return;
        if (!has(p, Recipe.Power.GRIP)) return;
        double extra = settings.get().gifts().gripKnockbackPercent() / 100.0 - 1.0;
        if (extra <= 0) return;
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!target.isValid()) return;
            org.bukkit.util.Vector push = target.getLocation().toVector()
                    .subtract(p.getLocation().toVector()).setY(0);
            // Attacker and target at the same horizontal spot would give a zero vector that cannot
            // be normalized.
            if (push.lengthSquared() < 1.0E-4) return;
            push.normalize().multiply(0.45 * extra).setY(0.12 * extra);
            target.setVelocity(target.getVelocity().add(push));
        });
    }


    /**
     * breathClouds maps cloud UUID to owner UUID and breathEnds maps cloud UUID to end millis;
     * both are cleared together in breathBeat. gustArmed holds players whose allowFlight was
     * turned on by GUST.
     */
    private final Map<UUID, UUID> breathClouds = new HashMap<>();
    private final Map<UUID, Long> breathEnds = new HashMap<>();
    private final Map<UUID, Long> ghastReady = new HashMap<>();
    private final Set<UUID> gustArmed = new HashSet<>();

    @EventHandler(priority = EventPriority.HIGH)
    public void onWisdom(org.bukkit.event.player.PlayerExpChangeEvent event) {
        Player p = event.getPlayer();
        Active a = activeOf(p, Recipe.Power.WISDOM);
        if (a == null || !(event.getSource() instanceof org.bukkit.entity.ExperienceOrb)) return;
        BrewSettings.Gifts g = settings.get().gifts();
        int percent = PowerRules.xpPercent(a.stars, g.wisdomMinPercent(), g.wisdomMaxPercent());
        event.setAmount(PowerRules.xpGain(event.getAmount(), percent, ThreadLocalRandom.current().nextDouble()));
    }

    /**
     * Null when the player has no powers or not this one.
     */
    private Active activeOf(Player p, Recipe.Power power) {
        Map<Recipe.Power, Active> mine = active.get(p.getUniqueId());
        return mine == null ? null : mine.get(power);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onRareUse(org.bukkit.event.player.PlayerInteractEvent event) {
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_AIR) return;
        if (!event.getPlayer().isSneaking()) return;
        Player p = event.getPlayer();
        if (event.getItem() != null && (event.getItem().getType().isEdible()
                || event.getItem().getType() == org.bukkit.Material.POTION)) return;
        BrewSettings.Gifts g = settings.get().gifts();

        // blink() always returns true once a charge has been spent, so a blocked blink still uses
        // the click (its charge is refunded inside blink).
        if (useCharge(p, Recipe.Power.BLINK, g.blinkCharges()) && blink(p, g.blinkDistance())) {
            return;
        }
        Active ghast = activeOf(p, Recipe.Power.GHAST);
        long now = System.currentTimeMillis();
        // The cooldown is checked before useCharge, so a click during the cooldown does not spend
        // a shot and falls through to the later powers.
        if (ghast != null && now >= ghastReady.getOrDefault(p.getUniqueId(), 0L)
                && useCharge(p, Recipe.Power.GHAST, g.ghastShots())) {
            ghastReady.put(p.getUniqueId(), now + g.ghastCooldownSeconds() * 1_000L);
            org.bukkit.entity.SmallFireball ball = p.launchProjectile(org.bukkit.entity.SmallFireball.class,
                    p.getEyeLocation().getDirection().normalize().multiply(1.2));
            // No fire and zero explosion yield; the rareKey tag lets onRareHurt, onRareBurn,
            // onRareIgnite and onRareBlocks cancel its effects on players and blocks.
            ball.setIsIncendiary(false);
            ball.setYield(0.0f);
            ball.getPersistentDataContainer().set(rareKey, PersistentDataType.BYTE, (byte) 1);
            p.getWorld().playSound(p.getLocation(), Sound.ENTITY_GHAST_SHOOT, 0.6f, 1.3f);
            return;
        }
        if (useCharge(p, Recipe.Power.DRAGON_BREATH, g.breathCharges())) {
            breathe(p, g);
            return;
        }
        if (activeOf(p, Recipe.Power.RALLY) != null) {
            rally(p, g);
        }
    }

    /**
     * Spends one charge. On the last one it sets end to now, so the next tick() ends the power.
     * Example with 3 charges: uses becomes 1 and 2 with the power kept, and at 3 it ends. Returns
     * false when the power is absent or already used up.
     */
    private boolean useCharge(Player p, Recipe.Power power, int charges) {
        Active a = activeOf(p, power);
        if (a == null || a.uses >= charges) return false;
        a.uses++;
        if (a.uses >= charges) a.end = System.currentTimeMillis();
        return true;
    }

    /**
     * Ray-traces blocks up to distance, ignoring fluids and passable blocks, and stops 0.7 short
     * of any hit. It then steps back 0.5 at a time, down to 1 block, looking for a spot where the
     * feet and head blocks are both passable and not liquid. Example: distance 8 with a hit at 5.2
     * gives reach 4.5, so it tries 4.5, 4.0 and so on down to 1.0.
     */
    private boolean blink(Player p, int distance) {
        org.bukkit.Location eye = p.getEyeLocation();
        org.bukkit.util.Vector dir = eye.getDirection().normalize();
        org.bukkit.util.RayTraceResult hit = p.getWorld().rayTraceBlocks(eye, dir, distance,
                org.bukkit.FluidCollisionMode.NEVER, true);
        double reach = hit == null ? distance : Math.max(0.0, hit.getHitPosition().distance(eye.toVector()) - 0.7);
        for (double d = reach; d >= 1.0; d -= 0.5) {
            // The candidate point is at eye level, so the eye height is subtracted to get where
            // the feet would land.
            org.bukkit.Location feet = eye.clone().add(dir.clone().multiply(d)).subtract(0, p.getEyeHeight(), 0);
            org.bukkit.block.Block legs = feet.getBlock();
            org.bukkit.block.Block head = legs.getRelative(org.bukkit.block.BlockFace.UP);
            if (legs.isPassable() && head.isPassable() && !legs.isLiquid() && !head.isLiquid()) {
                feet.setYaw(p.getLocation().getYaw());
                feet.setPitch(p.getLocation().getPitch());
                p.getWorld().spawnParticle(org.bukkit.Particle.PORTAL, p.getLocation().add(0, 1, 0), 30, 0.3, 0.6, 0.3);
                p.teleport(feet);
                // Three seconds of fall grace after teleporting, in case the landing spot is in
                // the air.
                fallGrace.put(p.getUniqueId(), System.currentTimeMillis() + 3_000L);
                p.getWorld().playSound(feet, Sound.ENTITY_ENDERMAN_TELEPORT, 0.7f, 1.2f);
                return true;
            }
        }
        // No spot found: the charge is refunded, and end is kept at least one second ahead,
        // because useCharge may already have set end to now for the last charge.
        p.sendActionBar(line(msg(p, "brewery.blink-blocked")));
        Active a = activeOf(p, Recipe.Power.BLINK);
        if (a != null && a.uses > 0) {
            a.uses--;
            a.end = Math.max(a.end, System.currentTimeMillis() + 1_000L);
        }
        return true;
    }

    /**
     * The cloud appears 3 blocks along the view and 1 block lower, but never below world minimum
     * height. Its radius stays fixed and it adds no potion effects; breathBeat applies its damage
     * and removes it. The rareKey tag keeps it from hurting players.
     */
    private void breathe(Player p, BrewSettings.Gifts g) {
        org.bukkit.Location at = p.getEyeLocation().add(p.getEyeLocation().getDirection().normalize().multiply(3.0));
        at.setY(Math.max(at.getWorld().getMinHeight(), at.getY() - 1.0));
        org.bukkit.entity.AreaEffectCloud cloud = p.getWorld()
                .spawn(at, org.bukkit.entity.AreaEffectCloud.class, c -> {
                    c.setRadius(g.breathRadius());
                    c.setRadiusPerTick(0.0f);
                    c.setRadiusOnUse(0.0f);
                    c.setWaitTime(0);
                    c.setDuration(g.breathSeconds() * 20);
                    c.setParticle(org.bukkit.Particle.WITCH);
                    c.setSource(p);
                    c.getPersistentDataContainer().set(rareKey, PersistentDataType.BYTE, (byte) 1);
                });
        breathClouds.put(cloud.getUniqueId(), p.getUniqueId());
        breathEnds.put(cloud.getUniqueId(), System.currentTimeMillis() + g.breathSeconds() * 1_000L);
        p.getWorld().playSound(at, Sound.ENTITY_ENDER_DRAGON_GROWL, 0.4f, 1.6f);
    }

    /**
     * Runs once a second. Clouds that are unloaded, invalid or past their end are removed and
     * forgotten. The rest damage every hostile living non-player within the radius horizontally
     * and 1.5 blocks vertically, credited to the owner while the owner is online.
     */
    private void breathBeat(long now) {
        BrewSettings.Gifts g = settings.get().gifts();
        for (Map.Entry<UUID, UUID> e : new HashMap<>(breathClouds).entrySet()) {
            org.bukkit.entity.Entity cloud = Bukkit.getEntity(e.getKey());
            Long end = breathEnds.get(e.getKey());
            if (cloud == null || !cloud.isValid() || end == null || end < now) {
                if (cloud != null) cloud.remove();
                breathClouds.remove(e.getKey());
                breathEnds.remove(e.getKey());
                continue;
            }
            Player owner = Bukkit.getPlayer(e.getValue());
            double r = g.breathRadius();
            for (org.bukkit.entity.Entity near : cloud.getNearbyEntities(r, 1.5, r)) {
                if (near instanceof org.bukkit.entity.Enemy && near instanceof LivingEntity mob && !(near instanceof Player)) {
                    if (owner != null) {
                        mob.damage(g.breathDamage(), owner);
                    } else {
                        mob.damage(g.breathDamage());
                    }
                }
            }
        }
    }

    private void rally(Player p, BrewSettings.Gifts g) {
        java.util.Set<Player> who = new java.util.HashSet<>();
        who.add(p);
        DrinkTown town = host.townOf(p.getUniqueId());
        for (Player other : p.getWorld().getPlayers()) {
            boolean mate;
            if (town != null) {
                DrinkTown theirs = host.townOf(other.getUniqueId());
                mate = theirs != null && theirs.id().equals(town.id());
            } else {
                mate = other.getLocation().distanceSquared(p.getLocation()) <= (double) g.rallyRadius() * g.rallyRadius();
            }
            if (mate) who.add(other);
        }
        int ticks = g.rallySeconds() * 20;
        for (Player mate : who) {
            mate.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, ticks, 0, true, true, true));
            mate.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, ticks, 0, true, true, true));
            mate.sendActionBar(line(msg(mate, "brewery.rally-heard", Map.of("player", p.getName()))));
        }
        p.getWorld().playSound(p.getLocation(), Sound.ITEM_GOAT_HORN_SOUND_0, 2.0f, 1.0f);
        Active a = activeOf(p, Recipe.Power.RALLY);
        if (a != null) a.end = System.currentTimeMillis();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRareHurt(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        if (ours(event.getDamager())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRareBurn(org.bukkit.event.entity.EntityCombustByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        if (ours(event.getCombuster())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRareIgnite(org.bukkit.event.block.BlockIgniteEvent event) {
        if (ours(event.getIgnitingEntity())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRareBlocks(org.bukkit.event.entity.EntityExplodeEvent event) {
        if (ours(event.getEntity())) event.blockList().clear();
    }

    /**
     * Null-safe because BlockIgniteEvent can have no igniting entity.
     */
    private boolean ours(org.bukkit.entity.Entity e) {
        return e != null && e.getPersistentDataContainer().has(rareKey);
    }


    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onShell(org.bukkit.event.entity.EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player p)) return;
        if (event.getFinalDamage() <= 0) return;
        switch (event.getCause()) {
            case VOID, KILL, SUICIDE, STARVATION -> { return; }
            default -> { }
        }
        Active a = activeOf(p, Recipe.Power.SHELL);
        if (a == null || a.uses > 0) return;
        a.uses = 1;
        a.end = System.currentTimeMillis();
        event.setCancelled(true);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_SHULKER_CLOSE, 1.0f, 1.0f);
        p.sendActionBar(line(msg(p, "brewery.shell-broke")));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWitherBlow(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player p) || !(event.getEntity() instanceof LivingEntity mob)) {
            return;
        }
        if (mob instanceof Player) return;
        if (!(mob instanceof org.bukkit.entity.Enemy)) return;
        if (event.getCause() != org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        if (activeOf(p, Recipe.Power.WITHER) == null) {
            return;
        }
        mob.addPotionEffect(new PotionEffect(PotionEffectType.WITHER,
                settings.get().gifts().witherSeconds() * 20, 0));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onStealthVibration(BlockReceiveGameEvent event) {
        if (!(event.getEntity() instanceof Player p)) return;
        if (activeOf(p, Recipe.Power.STEALTH) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTarget(org.bukkit.event.entity.EntityTargetEvent event) {
        if (!(event.getTarget() instanceof Player p) || !(event.getEntity() instanceof org.bukkit.entity.Enemy mob)) {
            return;
        }
        if (mob instanceof org.bukkit.entity.Creeper && has(p, Recipe.Power.BLACK_CAT)) {
            event.setCancelled(true);
            return;
        }
        if (mob instanceof org.bukkit.entity.Enderman && has(p, Recipe.Power.PUMPKIN_HEAD)
                && event.getReason() != org.bukkit.event.entity.EntityTargetEvent.TargetReason.TARGET_ATTACKED_ENTITY
                && event.getReason() != org.bukkit.event.entity.EntityTargetEvent.TargetReason.TARGET_ATTACKED_NEARBY_ENTITY) {
            event.setCancelled(true);
            return;
        }
        if (holdsBack(p, mob) || unseen(p, mob)) {
            event.setCancelled(true);
        }
    }


    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStrike(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        Player striker = null;
        if (event.getDamager() instanceof Player p) {
            striker = p;
        } else if (event.getDamager() instanceof org.bukkit.entity.Projectile proj
                && proj.getShooter() instanceof Player shooter) {
            striker = shooter;
        }
        if (striker == null || !(event.getEntity() instanceof org.bukkit.entity.Enemy)) return;
        if (has(striker, Recipe.Power.TRUCE)
                && provoked.computeIfAbsent(striker.getUniqueId(), u -> new java.util.HashSet<>())
                .add(event.getEntity().getUniqueId())) {
            striker.sendActionBar(line(msg(striker, "brewery.truce-broken")));
        }
    }

    /**
     * True only with TRUCE, when the mob has not been hit by this player, and, if
     * truceExcludeHorde is set, when the mob is neither a Boss nor a horde mob according to host.
     */
    private boolean holdsBack(Player p, LivingEntity mob) {
        if (!has(p, Recipe.Power.TRUCE)) return false;
        Set<UUID> struck = provoked.get(p.getUniqueId());
        if (struck != null && struck.contains(mob.getUniqueId())) return false;
        return !settings.get().powers().truceExcludeHorde() || !hordeOrBoss(mob);
    }

    private boolean hordeOrBoss(LivingEntity mob) {
        if (mob instanceof org.bukkit.entity.Boss) return true;
        return host.isHordeMob(mob);
    }

    /**
     * Targeting is allowed only inside a shortened sight range: follow range (16 if the attribute
     * is missing) × stealthPercent/100. Example: 32 at 50% means the mob can target only within 16
     * blocks.
     */
    private boolean unseen(Player p, org.bukkit.entity.Entity mob) {
        if (activeOf(p, Recipe.Power.STEALTH) == null || !(mob instanceof LivingEntity living)) return false;
        AttributeInstance range = living.getAttribute(Attribute.FOLLOW_RANGE);
        double sight = (range == null ? 16.0 : range.getValue()) * settings.get().gifts().stealthPercent() / 100.0;
        return mob.getLocation().distanceSquared(p.getLocation()) > sight * sight;
    }

    /**
     * Milliseconds to ticks at 50 ms per tick, capped so very long durations do not overflow the
     * int.
     */
    private void abyss(Player p, long durationMs) {
        int ticks = (int) Math.min(Integer.MAX_VALUE, durationMs / 50);
        p.addPotionEffect(new PotionEffect(PotionEffectType.CONDUIT_POWER, ticks, 0, true, false, true));
        p.addPotionEffect(new PotionEffect(PotionEffectType.DOLPHINS_GRACE, ticks, 0, true, false, true));
    }

    private void abyssEnd(Player p) {
        p.removePotionEffect(PotionEffectType.CONDUIT_POWER);
        p.removePotionEffect(PotionEffectType.DOLPHINS_GRACE);
    }


    /**
     * While GUST is held and the player is on the ground, allowFlight is turned on so a double
     * jump raises a toggle-flight event that onGustJump turns into a leap. It never acts alongside
     * FLIGHT or game-mode flight, nor when flight was granted by something else. Because it runs
     * every tick pass, the leap re-arms after each landing.
     */
    private void gustArm(Player p) {
        if (gameFlight(p) || has(p, Recipe.Power.FLIGHT)) return;
        if (p.getAllowFlight() && !gustArmed.contains(p.getUniqueId())) return;
        if (((Entity) p).isOnGround() && !p.getAllowFlight()) {
            p.setAllowFlight(true);
            p.getPersistentDataContainer().set(gustKey, PersistentDataType.BYTE, (byte) 1);
            gustArmed.add(p.getUniqueId());
        }
    }

    /**
     * gustKey is always removed, but flight is revoked only if GUST armed it, and never during
     * FLIGHT or game-mode flight.
     */
    private void gustEnd(Player p) {
        p.getPersistentDataContainer().remove(gustKey);
        if (gustArmed.remove(p.getUniqueId()) && !gameFlight(p) && !has(p, Recipe.Power.FLIGHT)) {
            p.setFlying(false);
            p.setAllowFlight(false);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGustJump(org.bukkit.event.player.PlayerToggleFlightEvent event) {
        Player p = event.getPlayer();
        if (!event.isFlying() || !gustArmed.contains(p.getUniqueId()) || has(p, Recipe.Power.FLIGHT) || gameFlight(p)) {
            return;
        }
        event.setCancelled(true);
        p.setAllowFlight(false);
        gustArmed.remove(p.getUniqueId());
        org.bukkit.util.Vector push = p.getLocation().getDirection().setY(0).normalize().multiply(0.35).setY(0.85);
        p.setVelocity(push);
        p.getWorld().spawnParticle(org.bukkit.Particle.CLOUD, p.getLocation(), 12, 0.3, 0.1, 0.3, 0.02);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_BREEZE_JUMP, 0.6f, 1.2f);
    }


    /**
     * Ends every power quietly. A TINY with no room to grow back stays, so the map may not be
     * empty afterwards. The HUD is then redrawn with whatever remains.
     */
    public void cure(Player p) {
        Map<Recipe.Power, Active> mine = active.get(p.getUniqueId());
        if (mine == null || mine.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (Map.Entry<Recipe.Power, Active> e : new HashMap<>(mine).entrySet()) {
            if (finish(p, e.getKey(), e.getValue(), now, true)) mine.remove(e.getKey());
        }
        if (mine.isEmpty()) {
            active.remove(p.getUniqueId());
            provoked.remove(p.getUniqueId());
        }
        clearPhantoms(p);
        showHud(p, mine, now);
    }


    private final Map<UUID, Long> nextChick = new HashMap<>();

    /**
     * The first call only schedules. Afterwards, every lo to hi seconds (both inclusive) a baby
     * chicken is spawned next to the player, up to coopChicks per drink. The spawn is skipped but
     * the schedule still advances when coopCrowd or more chickens are within 16×8×16 blocks.
     */
    private void coop(Player p, Active a, long now) {
        BrewSettings.Gifts g = settings.get().gifts();
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // min/max tolerates settings where the configured minimum and maximum are swapped.
        int lo = Math.min(g.coopMinSeconds(), g.coopMaxSeconds());
        int hi = Math.max(g.coopMinSeconds(), g.coopMaxSeconds());
        Long next = nextChick.get(p.getUniqueId());
        if (next == null) {
            nextChick.put(p.getUniqueId(), now + rnd.nextInt(lo, hi + 1) * 1000L);
            return;
        }
        if (now < next || a.uses >= g.coopChicks()) return;
        nextChick.put(p.getUniqueId(), now + rnd.nextInt(lo, hi + 1) * 1000L);
        int crowd = 0;
        for (org.bukkit.entity.Entity e : p.getNearbyEntities(16, 8, 16)) {
            if (e instanceof org.bukkit.entity.Chicken) crowd += 1;
        }
        if (crowd >= g.coopCrowd()) return;
        // Up to six random spots within 1.6 blocks, each needing a passable, non-liquid block with
        // a solid block below.
        for (int tries = 0; tries < 6; tries++) {
            org.bukkit.Location at = p.getLocation().add(rnd.nextDouble(-1.6, 1.6), 0, rnd.nextDouble(-1.6, 1.6));
            org.bukkit.block.Block feet = at.getBlock();
            if (!feet.isPassable() || feet.isLiquid()) continue;
            if (!feet.getRelative(org.bukkit.block.BlockFace.DOWN).getType().isSolid()) continue;
            org.bukkit.entity.Chicken chick = p.getWorld().spawn(feet.getLocation().add(0.5, 0, 0.5),
                    org.bukkit.entity.Chicken.class,
                    c -> c.setBaby());
            if (chick.isValid()) {
                a.uses++;
                p.getWorld().spawnParticle(org.bukkit.Particle.CLOUD, chick.getLocation().add(0, 0.3, 0), 8, 0.2, 0.2, 0.2, 0.01);
                p.getWorld().playSound(chick.getLocation(), Sound.ENTITY_CHICKEN_EGG, 0.8f, 1.2f);
            }
            // Returns after the first acceptable spot whether or not the spawn succeeded, and uses
            // counts only chickens that are valid.
            return;
        }
    }

    private final Map<UUID, Long> nextRocket = new HashMap<>();

    private static final org.bukkit.Color[] FESTIVE = {
            org.bukkit.Color.RED, org.bukkit.Color.ORANGE, org.bukkit.Color.YELLOW, org.bukkit.Color.LIME,
            org.bukkit.Color.AQUA, org.bukkit.Color.FUCHSIA, org.bukkit.Color.WHITE, org.bukkit.Color.PURPLE };

    /**
     * Same random-interval scheduling as coop, with the first call only scheduling. Launches at
     * most g.fireworks() rockets, each with a random type, two colors, a fade color, flicker and
     * trail, and power 1 or 2. The festKey tag lets onRocketHurt and onRocketFrame cancel any
     * harm.
     */
    private void fireworks(Player p, Active a, long now) {
        BrewSettings.Gifts g = settings.get().gifts();
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        int lo = Math.min(g.coopMinSeconds(), g.coopMaxSeconds());
        int hi = Math.max(g.coopMinSeconds(), g.coopMaxSeconds());
        Long next = nextRocket.get(p.getUniqueId());
        // The deadline is renewed whenever it comes due, before the limit check, so it keeps
        // moving even after the rocket limit is reached.
        if (next == null || now >= next) nextRocket.put(p.getUniqueId(), now + rnd.nextInt(lo, hi + 1) * 1000L);
        if (next == null || now < next || a.uses >= g.fireworks()) return;
        a.uses++;
        org.bukkit.Location at = p.getLocation().add(rnd.nextDouble(-1.5, 1.5), 0.5, rnd.nextDouble(-1.5, 1.5));
        org.bukkit.FireworkEffect.Type[] types = org.bukkit.FireworkEffect.Type.values();
        org.bukkit.FireworkEffect effect = org.bukkit.FireworkEffect.builder()
                .with(types[rnd.nextInt(types.length)])
                .withColor(FESTIVE[rnd.nextInt(FESTIVE.length)], FESTIVE[rnd.nextInt(FESTIVE.length)])
                .withFade(FESTIVE[rnd.nextInt(FESTIVE.length)])
                .flicker(rnd.nextBoolean()).trail(rnd.nextBoolean()).build();
        p.getWorld().spawn(at, org.bukkit.entity.Firework.class, fw -> {
            org.bukkit.inventory.meta.FireworkMeta meta = fw.getFireworkMeta();
            meta.addEffect(effect);
            meta.setPower(1 + rnd.nextInt(2));
            fw.setFireworkMeta(meta);
            fw.getPersistentDataContainer().set(festKey, PersistentDataType.BYTE, (byte) 1);
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRocketHurt(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (event.getDamager().getPersistentDataContainer().has(festKey)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRocketFrame(org.bukkit.event.hanging.HangingBreakByEntityEvent event) {
        if (event.getRemover() != null
                && event.getRemover().getPersistentDataContainer().has(festKey)) event.setCancelled(true);
    }

    /**
     * With the resource pack, a full-screen title glyph from BrewHud.FONT is refreshed every 2
     * seconds while each title lasts 3, so it never fades out. Other players within 64 blocks are
     * sent a fake carved pumpkin on this player's head; the real inventory is untouched.
     */
    private void pumpkinShow(Player p) {
        long now = System.currentTimeMillis();
        if (hud.hasPack(p) && now >= pumpkinOverlayAt.getOrDefault(p.getUniqueId(), 0L)) {
            pumpkinOverlayAt.put(p.getUniqueId(), now + 2_000L);
            p.showTitle(net.kyori.adventure.title.Title.title(
                    net.kyori.adventure.text.Component.text(String.valueOf((char) 0xE320)).font(BrewHud.FONT),
                    net.kyori.adventure.text.Component.empty(),
                    net.kyori.adventure.title.Title.Times.times(
                            java.time.Duration.ZERO, java.time.Duration.ofMillis(3_000), java.time.Duration.ofMillis(250))));
        }
        org.bukkit.inventory.ItemStack pumpkin = new org.bukkit.inventory.ItemStack(org.bukkit.Material.CARVED_PUMPKIN);
        for (Player other : p.getWorld().getPlayers()) {
            if (other.equals(p) || other.getLocation().distanceSquared(p.getLocation()) > 64.0 * 64.0) continue;
            other.sendEquipmentChange(p, org.bukkit.inventory.EquipmentSlot.HEAD, pumpkin);
        }
    }

    private final Map<UUID, Long> pumpkinOverlayAt = new HashMap<>();


    /**
     * The title is cleared only if an overlay was shown. Every other player in the world is sent
     * the real helmet, or air, to undo the fake pumpkin.
     */
    private void pumpkinHide(Player p) {
        if (pumpkinOverlayAt.remove(p.getUniqueId()) != null) p.clearTitle();
        org.bukkit.inventory.ItemStack helmet = p.getInventory().getHelmet();
        for (Player other : p.getWorld().getPlayers()) {
            if (other.equals(p)) continue;
            other.sendEquipmentChange(p, org.bukkit.inventory.EquipmentSlot.HEAD,
                    helmet == null ? new org.bukkit.inventory.ItemStack(
                            org.bukkit.Material.AIR) : helmet);
        }
    }

    private final Map<UUID, Long> nextLava = new HashMap<>();

    /**
     * The first call only schedules, through PowerRules.nextLava. When the time comes, the player
     * is set on fire if PowerRules.lavaIgnites allows it at their current health; existing fire is
     * never shortened.
     */
    private void lava(Player p, long now) {
        BrewSettings.Gifts g = settings.get().gifts();
        Long next = nextLava.get(p.getUniqueId());
        if (next == null || now >= next) {
            nextLava.put(p.getUniqueId(), PowerRules.nextLava(now, g.lavaMinSeconds(), g.lavaMaxSeconds(), random.nextDouble()));
        }
        if (next == null || now < next) return;
        if (PowerRules.lavaIgnites(p.getHealth())) {
            p.setFireTicks(Math.max(p.getFireTicks(), g.lavaBurnSeconds() * 20));
            p.getWorld().playSound(p.getLocation(), org.bukkit.Sound.ITEM_FIRECHARGE_USE, 0.6f, 0.9f);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLavaBurn(org.bukkit.event.entity.EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player p) || activeOf(p, Recipe.Power.LAVA) == null) return;
        org.bukkit.event.entity.EntityDamageEvent.DamageCause cause = event.getCause();
        if ((cause == org.bukkit.event.entity.EntityDamageEvent.DamageCause.FIRE_TICK
                || cause == org.bukkit.event.entity.EntityDamageEvent.DamageCause.FIRE)
                && PowerRules.lavaSpares(p.getHealth(), event.getFinalDamage())) {
            event.setCancelled(true);
            p.setFireTicks(0);
        }
    }

    private final Map<UUID, Long> nextKeg = new HashMap<>();
    /**
     * Same schedule pattern as coop, up to kegCount per drink. Up to six random passable,
     * non-liquid spots within 2 blocks are tried. Primed TNT with a 50-tick (2.5 s) fuse stores
     * the drinker's UUID as a string for onKegHurt. uses is counted before the spawn.
     */
    private void keg(Player p, Active a, long now) {
        BrewSettings.Gifts g = settings.get().gifts();
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        int lo = Math.min(g.coopMinSeconds(), g.coopMaxSeconds());
        int hi = Math.max(g.coopMinSeconds(), g.coopMaxSeconds());
        Long next = nextKeg.get(p.getUniqueId());
        if (next == null || now >= next) nextKeg.put(p.getUniqueId(), now + rnd.nextInt(lo, hi + 1) * 1000L);
        if (next == null || now < next || a.uses >= g.kegCount()) return;
        for (int tries = 0; tries < 6; tries++) {
            org.bukkit.Location at = p.getLocation().add(rnd.nextDouble(-2.0, 2.0), 0, rnd.nextDouble(-2.0, 2.0));
            org.bukkit.block.Block feet = at.getBlock();
            if (!feet.isPassable() || feet.isLiquid()) continue;
            a.uses++;
            p.getWorld().spawn(feet.getLocation().add(0.5, 0, 0.5), org.bukkit.entity.TNTPrimed.class, t -> {
                t.setFuseTicks(50);
                t.setSource(p);
                t.setIsIncendiary(false);
                t.getPersistentDataContainer().set(kegKey, PersistentDataType.BYTE, (byte) 1);
                t.getPersistentDataContainer().set(
                        new org.bukkit.NamespacedKey(plugin, "brew_keg_owner"),
                        PersistentDataType.STRING, p.getUniqueId().toString());
            });
            p.getWorld().playSound(at, org.bukkit.Sound.ENTITY_TNT_PRIMED, 1.0f, 1.0f);
            return;
        }
    }

    /**
     * True for TNT spawned by keg() above, identified by the kegKey tag.
     */
    private boolean isKeg(org.bukkit.entity.Entity e) {
        return e != null
                && e.getPersistentDataContainer().has(kegKey);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onKegBlocks(org.bukkit.event.entity.EntityExplodeEvent event) {
        if (!isKeg(event.getEntity())) return;
        event.blockList().clear();
        event.setYield(0f);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onKegHurt(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (!isKeg(event.getDamager())) return;
        String owner = event.getDamager().getPersistentDataContainer().get(
                new org.bukkit.NamespacedKey(plugin, "brew_keg_owner"), PersistentDataType.STRING);
        org.bukkit.entity.Entity victim = event.getEntity();
        boolean drinker = owner != null && owner.equals(victim.getUniqueId().toString());
        boolean enemy = victim instanceof org.bukkit.entity.Enemy && victim instanceof LivingEntity;
        if (!PowerRules.kegHurts(drinker, victim instanceof Player, enemy)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onKegFrame(org.bukkit.event.hanging.HangingBreakByEntityEvent event) {
        if (isKeg(event.getRemover())) event.setCancelled(true);
    }

    private org.bukkit.scheduler.BukkitTask spiderTask;

    /**
     * Runs every server tick for SPIDER holders who are not flying, gliding, riding or swimming. A
     * wall counts if the block 0.55 ahead in the cardinal direction nearest the horizontal view is
     * solid at feet or head height. A ceiling counts if the block 0.2 above the head is solid.
     * PowerRules.climb combines these with forward and sneak input. Both moves reset fall
     * distance.
     */
    private void spiderTick() {
        if (active.isEmpty()) return;
        double speed = settings.get().gifts().spiderClimbHundredths() / 100.0;
        for (Map.Entry<java.util.UUID, Map<Recipe.Power, Active>> e : active.entrySet()) {
            if (!e.getValue().containsKey(Recipe.Power.SPIDER)) continue;
            Player p = org.bukkit.Bukkit.getPlayer(e.getKey());
            if (p == null || p.isFlying() || p.isGliding() || p.isInsideVehicle() || p.isSwimming()) continue;
            org.bukkit.Location at = p.getLocation();
            org.bukkit.util.Vector look = at.getDirection().setY(0);
            // Looking straight up or down leaves no horizontal direction to climb toward.
            if (look.lengthSquared() < 1.0E-4) continue;
            look.normalize();
            // Picks the dominant axis: a look of (0.8, −0.6) in x and z gives EAST, and (0.3,
            // −0.9) gives NORTH.
            org.bukkit.block.BlockFace face = Math.abs(look.getX()) > Math.abs(look.getZ())
                    ? (look.getX() > 0 ? org.bukkit.block.BlockFace.EAST : org.bukkit.block.BlockFace.WEST)
                    : (look.getZ() > 0 ? org.bukkit.block.BlockFace.SOUTH : org.bukkit.block.BlockFace.NORTH);
            org.bukkit.Location reach = at.clone().add(face.getModX() * 0.55, 0, face.getModZ() * 0.55);
            org.bukkit.block.Block feet = reach.getBlock();
            boolean wall = feet.getType().isSolid() || feet.getRelative(org.bukkit.block.BlockFace.UP).getType().isSolid();
            boolean ceiling = at.clone().add(0, p.getHeight() + 0.2, 0).getBlock().getType().isSolid();
            Input input = p.getCurrentInput();
            switch (PowerRules.climb(wall, input.isForward(), input.isSneak(), ceiling)) {
                case CLIMB -> {
                    org.bukkit.util.Vector v = p.getVelocity();
                    // min(speed, max(vy, speed)) always comes out as speed, so climbing moves up
                    // at exactly spiderClimbHundredths/100 blocks per tick, for example 0.2 for a
                    // setting of 20.
                    p.setVelocity(v.setY(Math.min(speed, Math.max(v.getY(), speed))));
                    p.setFallDistance(0f);
                }
                case HOLD -> {
                    p.setVelocity(p.getVelocity().setY(0));
                    p.setFallDistance(0f);
                }
                default -> { }
            }
        }
    }


    /**
     * phantoms maps fake entity UUIDs (delirium mobs, miner-eye glows, ghosts) to their removal
     * time, which tick() enforces. nextPhantom is each player's next delirium spawn time.
     */
    private final Map<UUID, Long> phantoms = new HashMap<>();
    private final Map<UUID, Long> nextPhantom = new HashMap<>();

    /**
     * Acts on persistent markers. flightMark means flight granted by a previous run, so it is
     * revoked with a slow-fall landing. gustKey means gust-armed flight, so it is revoked without
     * one. The scale and lead-feet modifiers are always cleared.
     */
    private void purge(Player p) {
        if (p.getPersistentDataContainer().has(flightMark)) {
            p.getPersistentDataContainer().remove(flightMark);
            if (!gameFlight(p)) {
                p.setFlying(false);
                p.setAllowFlight(false);
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 120, 0, true, false, true));
            }
        }
        clearScale(p);
        clearLead(p);
        if (p.getPersistentDataContainer().has(gustKey)) {
            p.getPersistentDataContainer().remove(gustKey);
            if (!gameFlight(p)) {
                p.setFlying(false);
                p.setAllowFlight(false);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        purge(event.getPlayer());
    }

    /**
     * Each 250 ms run has a 1-in-6 chance of a mob sound from 3 blocks behind and a 1-in-3 chance
     * of witch particles near the eyes, shown only to this player. Every 4 to 8 seconds a frozen
     * fake mob appears to one side.
     */
    private void delirium(Player p, long now) {
        if (random.nextInt(6) == 0) {
            org.bukkit.Location behind = p.getLocation().add(p.getLocation().getDirection().multiply(-3));
            p.playSound(behind, DELIRIUM_SOUNDS[random.nextInt(DELIRIUM_SOUNDS.length)],
                    0.9f, 0.8f + random.nextFloat() * 0.4f);
        }
        if (random.nextInt(3) == 0) {
            org.bukkit.Location around = p.getEyeLocation().add(
                    random.nextGaussian() * 2.0, random.nextGaussian(), random.nextGaussian() * 2.0);
            p.spawnParticle(org.bukkit.Particle.WITCH, around, 4, 0.2, 0.2, 0.2, 0.0);
        }

        Long next = nextPhantom.get(p.getUniqueId());
        if (next != null && now < next) return;
        nextPhantom.put(p.getUniqueId(), now + 4_000L + random.nextInt(4_000));

        org.bukkit.Location here = p.getLocation();
        // yaw + 90 converts Minecraft yaw to a math angle for cos/sin on x/z. The mob is placed 60
        // to 99 degrees to the left or right of the view, 8 to 12 blocks away.
        double angle = Math.toRadians(here.getYaw() + 90 + (random.nextBoolean() ? 1 : -1) * (60 + random.nextInt(40)));
        double dist = 8 + random.nextInt(5);
        org.bukkit.Location at = here.clone().add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
        // The mob stands on the highest block at that column. If that is more than 6 blocks above
        // or below the player, as underground, the spawn is skipped.
        at.setY(at.getWorld().getHighestBlockYAt(at) + 1);
        if (Math.abs(at.getY() - here.getY()) > 6) return;

        Class<? extends LivingEntity> kind;
        switch (random.nextInt(3)) {
            case 0 -> kind = org.bukkit.entity.Zombie.class;
            case 1 -> kind = org.bukkit.entity.Skeleton.class;
            default -> kind = org.bukkit.entity.Creeper.class;
        }
        // Configured inside the spawn consumer, before the mob is added to the world: hidden from
        // everyone, no AI, invulnerable, silent, no collision, never saved, not burning in
        // daylight, and turned to face opposite the player's own yaw.
        LivingEntity phantom = at.getWorld().spawn(at, kind, e -> {
            e.setVisibleByDefault(false);
            e.setAI(false);
            e.setInvulnerable(true);
            e.setSilent(true);
            e.setCollidable(false);
            e.setPersistent(false);
            e.setRemoveWhenFarAway(true);
            e.setRotation(at.getYaw() + 180, 0f);
            if (e instanceof org.bukkit.entity.Zombie z) {
                z.setShouldBurnInDay(false);
            } else if (e instanceof org.bukkit.entity.AbstractSkeleton sk) {
                sk.setShouldBurnInDay(false);
            }
            e.getPersistentDataContainer().set(phantomKey, PersistentDataType.BYTE, (byte) 1);
        });
        if (!phantom.isValid()) return;
        p.showEntity(plugin, phantom);
        // Each fake mob lasts 2.5 to 4 seconds.
        phantoms.put(phantom.getUniqueId(), now + 2_500L + random.nextInt(1_500));
    }

    private static final org.bukkit.Sound[] DELIRIUM_SOUNDS = {
            org.bukkit.Sound.ENTITY_CREEPER_PRIMED,
            org.bukkit.Sound.ENTITY_ZOMBIE_STEP,
            org.bukkit.Sound.ENTITY_ARROW_SHOOT,
            org.bukkit.Sound.ENTITY_SKELETON_AMBIENT,
            org.bukkit.Sound.ENTITY_SPIDER_AMBIENT,
            org.bukkit.Sound.ENTITY_ZOMBIE_AMBIENT };

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPhantomHurt(org.bukkit.event.entity.EntityDamageEvent event) {
        if (event.getEntity().getPersistentDataContainer().has(phantomKey)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPhantomBlow(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (event.getDamager().getPersistentDataContainer().has(phantomKey)) event.setCancelled(true);
    }

    @EventHandler
    public void onPhantomChunk(org.bukkit.event.world.EntitiesLoadEvent event) {
        for (org.bukkit.entity.Entity e : event.getEntities()) {
            if (e.getPersistentDataContainer().has(phantomKey) && !phantoms.containsKey(e.getUniqueId())) e.remove();
        }
    }

    /**
     * Resets the delirium timer and removes tracked fakes this player can see. Ids whose entity is
     * no longer loaded are dropped from tracking.
     */
    private void clearPhantoms(Player p) {
        nextPhantom.remove(p.getUniqueId());
        for (UUID id : new ArrayList<>(phantoms.keySet())) {
            org.bukkit.entity.Entity e = Bukkit.getEntity(id);
            // Phantoms are only shown to the player they were spawned for; leave the others alone.
            if (e != null && !p.canSee(e)) continue;
            if (e != null) e.remove();
            phantoms.remove(id);
        }
    }

    /**
     * Glowing for 40 ticks, refreshed every second, so hostiles in range stay lit and fade about
     * two seconds after leaving it.
     */
    private void glowAround(Player p) {
        int r = settings.get().powers().watchRadius();
        for (org.bukkit.entity.Entity e : p.getNearbyEntities(r, r, r)) {
            if (e instanceof org.bukkit.entity.Enemy enemy && !enemy.isDead()) {
                enemy.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 40, 0, true, false, false));
            }
        }
    }

    /**
     * Pulls items that can be picked up, with a pickup delay of 40 ticks or less, owned by nobody
     * or by this player, and at least 1 block away, toward a point half a block above the feet.
     * Speed is 0.25 + 0.05·d, capped at 0.6: d=4 gives 0.45, and d=8 would give 0.65, which is
     * capped to 0.6.
     */
    private void pullItems(Player p) {
        int r = settings.get().powers().magnetRadius();
        org.bukkit.Location to = p.getLocation().add(0, 0.5, 0);
        for (org.bukkit.entity.Item item : p.getWorld().getNearbyEntitiesByType(org.bukkit.entity.Item.class, to, r)) {
            if (!item.canPlayerPickup() || item.getPickupDelay() > 40) continue;
            UUID owner = item.getOwner();
            if (owner != null && !owner.equals(p.getUniqueId())) continue;
            org.bukkit.util.Vector pull = to.toVector().subtract(item.getLocation().toVector());
            double d = pull.length();
            if (d < 1.0) continue;
            item.setVelocity(pull.multiply(Math.min(0.6, 0.25 + 0.05 * d) / d));
        }
    }

    /**
     * Amplifier is level − 1, so a setting of 2 gives Jump Boost II. It lasts 40 ticks and is
     * refreshed every second while LEAP is active.
     */
    private void refreshLeap(Player p) {
        int level = settings.get().powers().leapJumpLevel();
        p.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 40, level - 1, true, false, true));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFall(org.bukkit.event.entity.EntityDamageEvent event) {
        if (event.getCause() != org.bukkit.event.entity.EntityDamageEvent.DamageCause.FALL) return;
        if (!(event.getEntity() instanceof Player p)) return;
        Long grace = fallGrace.get(p.getUniqueId());
        if (has(p, Recipe.Power.LEAP) || has(p, Recipe.Power.GUST) || has(p, Recipe.Power.SPIDER)
                || (grace != null && grace >= System.currentTimeMillis())) {
            event.setCancelled(true);
        }
    }


    /**
     * When TRUCE starts, hostiles within watchRadius that are already targeting the player, and
     * that holdsBack covers, drop their target.
     */
    private void calmTargets(Player p) {
        int r = settings.get().powers().watchRadius();
        for (org.bukkit.entity.Entity e : p.getNearbyEntities(r, r, r)) {
            if (!(e instanceof org.bukkit.entity.Mob mob)) continue;
            if (e instanceof org.bukkit.entity.Enemy && p.equals(mob.getTarget())
                    && holdsBack(p, mob)) {
                mob.setTarget(null);
            }
        }
    }


    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        endAll(event.getPlayer(), false);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(org.bukkit.event.entity.PlayerDeathEvent event) {
        endAll(event.getEntity(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(org.bukkit.event.player.PlayerChangedWorldEvent event) {
        endFlight(event.getPlayer(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameMode(org.bukkit.event.player.PlayerGameModeChangeEvent event) {
        Player p = event.getPlayer();
        Map<Recipe.Power, Active> mine = active.get(p.getUniqueId());
        Active flight = mine == null ? null : mine.remove(Recipe.Power.FLIGHT);
        if (flight != null) {
            flight.ownsFlight = false;
            p.getPersistentDataContainer().remove(flightMark);
        }
    }

    /**
     * Removes FLIGHT from the map itself, because tick() will no longer see it.
     */
    private void endFlight(Player p, boolean softLanding) {
        Map<Recipe.Power, Active> mine = active.get(p.getUniqueId());
        Active flight = mine == null ? null : mine.remove(Recipe.Power.FLIGHT);
        if (flight != null) {
            takeFlight(p, flight, softLanding);
            p.sendActionBar(line(msg(p, "brewery.power-ended", Map.of("power", msg(p, Recipe.Power.FLIGHT.nameKey())))));
        }
    }


    private String msg(Player p, String key) {
        return messages.msg(p, key);
    }

    private String msg(Player p, String key, Map<String, String> vars) {
        return messages.msg(p, key, vars);
    }

    /**
     * Formatting is delegated so HUD and message lines share one style.
     */
    private static Component line(String raw) {
        return BrewItems.line(raw);
    }

    /**
     * Maps each power to the category of the first recipe that grants it, cached until the
     * settings return a different RecipeBook instance. Powers with no recipe count as SECRET when
     * cosmetic and POWER otherwise.
     */
    private Recipe.Category categoryOf(Recipe.Power power) {
        RecipeBook book = settings.get().book();
        if (book != categoriesOf) {
            Map<Recipe.Power, Recipe.Category> map = new EnumMap<>(Recipe.Power.class);
            for (Recipe r : book.recipes()) {
                if (r.hasPower()) map.putIfAbsent(r.power(), r.category());
            }
            categories = map;
            categoriesOf = book;
        }
        return categories.getOrDefault(power, power.cosmetic() ? Recipe.Category.SECRET : Recipe.Category.POWER);
    }

    /**
     * Only charge-based powers return a count above zero; showHud uses it to show charges left.
     */
    private int chargesOf(Recipe.Power power) {
        BrewSettings.Gifts g = settings.get().gifts();
        return switch (power) {
            case GHAST -> g.ghastShots();
            case DRAGON_BREATH -> g.breathCharges();
            case BLINK -> g.blinkCharges();
            default -> 0;
        };
    }

    private Map<Recipe.Power, Recipe.Category> categories = Map.of();
    private RecipeBook categoriesOf;

    /**
     * Optional extra HUD lines added after the power lines; each may return null to show nothing.
     */
    private Function<org.bukkit.entity.Player, BrewHud.Line> extraLine;
    private Function<org.bukkit.entity.Player, BrewHud.Line> prankLine;

    void setExtraLine(java.util.function.Function<org.bukkit.entity.Player, BrewHud.Line> line) {
        this.extraLine = line;
    }

    void setPrankLine(java.util.function.Function<org.bukkit.entity.Player, BrewHud.Line> line) {
        this.prankLine = line;
    }

    void refreshHud(Player p) {
        showHud(p, active.get(p.getUniqueId()), System.currentTimeMillis());
    }

    void setMode(Function<Player, EffectRules.Mode> mode) {
        this.modeOf = mode;
    }

    boolean hasPack(Player p) {
        return hud.hasPack(p);
    }

    /**
     * Never returns null: a missing function or a null result both mean EFFECTS.
     */
    EffectRules.Mode modeOf(Player p) {
        EffectRules.Mode m = modeOf == null ? null : modeOf.apply(p);
        return m == null ? EffectRules.Mode.EFFECTS : m;
    }

    void addEffectSource(java.util.function.BiConsumer<Player, EffectRules.Desired> source) {
        effects.addSource(source);
    }

    /**
     * Effect source called by effects: each active power adds its family with the remaining millis
     * at level 0. While a HUD test runs, fixed demo entries are added with the test's remaining
     * time on top of set offsets.
     */
    private void powerEffects(Player p, EffectRules.Desired d) {
        long now = System.currentTimeMillis();
        Long test = hudTest.get(p.getUniqueId());
        if (test != null && test > now) {
            long left = test - now;
            d.put(EffectRules.Slot.DRUNK, 83_000 + left, 2);
            d.put(EffectRules.Slot.VODKA, 45_000 + left, 0);
            d.put(EffectRules.Slot.MOBILITY, left, 0);
            d.put(EffectRules.Slot.WINE, 30_000 + left, 1);
        }
        Map<Recipe.Power, Active> mine = active.get(p.getUniqueId());
        if (mine == null) return;
        for (java.util.Map.Entry<Recipe.Power, Active> e : mine.entrySet()) {
            d.put(EffectRules.familyOf(e.getKey()), e.getValue().end - now, 0);
        }
    }

    /**
     * Flashes a frozen fake zombie or pig 2 blocks to one side (40 to 89 degrees off the view) for
     * one second, visible only to this player. It is skipped unless both blocks at that spot are
     * passable.
     */
    void ghost(Player p) {
        long now = System.currentTimeMillis();
        org.bukkit.Location here = p.getLocation();
        double angle = Math.toRadians(here.getYaw() + 90 + (random.nextBoolean() ? 1 : -1) * (40 + random.nextInt(50)));
        org.bukkit.Location at = here.clone().add(Math.cos(angle) * 2, 0, Math.sin(angle) * 2);
        if (!at.getBlock().isPassable() || !at.clone().add(0, 1, 0).getBlock().isPassable()) return;

        Class<? extends LivingEntity> kind = random.nextBoolean()
                ? org.bukkit.entity.Zombie.class : org.bukkit.entity.Pig.class;
        LivingEntity phantom = at.getWorld().spawn(at, kind, e -> {
            e.setVisibleByDefault(false);
            e.setAI(false);
            e.setInvulnerable(true);
            e.setSilent(true);
            e.setCollidable(false);
            e.setPersistent(false);
            e.setRemoveWhenFarAway(true);
            e.setRotation(here.getYaw(), 0);
            if (e instanceof org.bukkit.entity.Zombie z) z.setShouldBurnInDay(false);
            e.getPersistentDataContainer().set(phantomKey, PersistentDataType.BYTE, (byte) 1);
        });
        if (!phantom.isValid()) return;
        p.showEntity(plugin, phantom);
        phantoms.put(phantom.getUniqueId(), now + 1_000L);
    }

    private final Map<UUID, Long> hudTest = new HashMap<>();

    private Function<Player, BrewHud.Layout> layoutOf;
    private Consumer<Player> firstEffect;

    void setLayout(Function<Player, BrewHud.Layout> layout) {
        this.layoutOf = layout;
    }

    void setFirstEffect(Consumer<Player> first) {
        this.firstEffect = first;
    }

    /**
     * Shows demo HUD entries for the given seconds. Cleanup runs 2 ticks after expiry and removes
     * the test only if its time really has passed, so a newer, longer test is not cut short.
     */
    void testHud(Player p, int seconds) {
        hudTest.put(p.getUniqueId(), System.currentTimeMillis() + seconds * 1000L);
        refreshHud(p);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Long until = hudTest.get(p.getUniqueId());
            if (until != null && until <= System.currentTimeMillis()) {
                hudTest.remove(p.getUniqueId());
                if (p.isOnline()) refreshHud(p);
            }
        }, seconds * 20L + 2L);
    }

    /**
     * Fallback layout taken from the gift settings, used when no layout function is set or it
     * returns null.
     */
    BrewHud.Layout defaultLayout(Player p) {
        BrewSettings.Gifts g = settings.get().gifts();
        return new BrewHud.Layout(g.hudSide(), g.hudOffset(), g.hudTopOffset(), g.hudLines(),
                msg(p, "brewery.hud-header"), msg(p, "brewery.hud-title"));
    }

    /**
     * Builds the lines in order: test entries, one per active power (with remaining charges), then
     * the extra and prank lines. The list is emptied when the mode or pack state says no list
     * should show, but hud.show still runs so the old display is replaced. Effects are updated
     * each time.
     */
    private void showHud(Player p, Map<Recipe.Power, Active> mine, long now) {
        List<BrewHud.Line> lines = new ArrayList<>();
        Long test = hudTest.get(p.getUniqueId());
        if (test != null && test > now) {
            int left = PowerRules.secondsLeft(now, test);
            lines.add(new BrewHud.Line(new HudRules.Entry("test1",
                    msg(p, Recipe.Power.FLIGHT.nameKey()), 83 + left), Recipe.Category.POWER));
            lines.add(new BrewHud.Line(new HudRules.Entry("test2",
                    msg(p, Recipe.Power.FROST.nameKey()), 45 + left), Recipe.Category.NORMAL));
            lines.add(new BrewHud.Line(new HudRules.Entry("test3",
                    msg(p, Recipe.Power.LAVA.nameKey()), left), Recipe.Category.NEGATIVE));
        }
        if (mine != null) for (Map.Entry<Recipe.Power, Active> e : mine.entrySet()) {
            Recipe.Power power = e.getKey();
            String name = msg(p, power.nameKey());
            int charges = chargesOf(power);
            if (charges > 0) {
                // Example: 3 blink charges with 1 used gives the suffix " x2"; the max with 0
                // keeps it from going negative.
                name += " x" + Math.max(0, charges - e.getValue().uses);
            }
            lines.add(new BrewHud.Line(
                    new HudRules.Entry(power.id(), name, PowerRules.secondsLeft(now, e.getValue().end)),
                    categoryOf(power)));
        }
        if (extraLine != null) {
            BrewHud.Line extra = extraLine.apply(p);
            if (extra != null) lines.add(extra);
        }
        if (prankLine != null) {
            BrewHud.Line prank = prankLine.apply(p);
            if (prank != null) lines.add(prank);
        }
        BrewHud.Layout layout = layoutOf == null ? null : layoutOf.apply(p);
        if (!EffectRules.showsList(modeOf(p), hud.hasPack(p))) lines.clear();
        hud.show(p, lines, layout != null ? layout : defaultLayout(p));
        effects.update(p);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFreeze(org.bukkit.event.entity.EntityDamageEvent event) {
        if (event.getCause() != org.bukkit.event.entity.EntityDamageEvent.DamageCause.FREEZE) {
            return;
        }
        if (!(event.getEntity() instanceof Player p) || !has(p, Recipe.Power.FROST)) {
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFrostBlow(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player p) || !(event.getEntity() instanceof LivingEntity target)) {
            return;
        }
        if (!has(p, Recipe.Power.FROST)) {
            return;
        }
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1, true, true, false));
        target.setFreezeTicks(Math.max(target.getFreezeTicks(), target.getMaxFreezeTicks() - 1));
        org.bukkit.Location frostAt = target.getLocation().add(0, 1, 0);
        if (!host.freezing(target.getWorld(), frostAt, 8, 0.3, 0.5, 0.3, 0.02)) {
            target.getWorld().spawnParticle(org.bukkit.Particle.SNOWFLAKE, frostAt, 8, 0.3, 0.5, 0.3, 0.02);
        }
        host.iceHit(target.getWorld(), frostAt, 0.7f, 1.0f);
    }
}

/*
 * Tracks each player's wine drinking on a Paper server and applies what a drink does. Drinking a
 * wine item is cancelled and replaced by a sip: helper rules produce a new Tasting, tipsiness is
 * added, and the bottle in hand is rewritten with fewer sips. Right-clicking another player with
 * wine starts a hand-over that a 2-tick timer watches until the target takes the sip. A
 * half-second pass applies running effects and defects, announces endings, thaws frozen mobs and
 * drops idle players. Other handlers adjust combat, drops, hunger and chat, and keep wine out of
 * brewing stands, cauldrons and dispensers; start() must run before any of this, and shutdown()
 * undoes it.
 */
package dev.rennetro.drinks.vineyard;

import dev.rennetro.drinks.brewery.DrinkMarks;
import dev.rennetro.drinks.host.DrinkHost;
import dev.rennetro.drinks.text.DrinkMessages;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExhaustionEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The drinking: sips, passing a bottle by hand, the running wine's effect and
 * defect, tipsiness — and keeping wine out of brewing stands, cauldrons and
 * dispensers.
 */
public final class WineDrinkers implements Listener {

    /**
     * The pass timer's first delay and its period; at the normal 20 ticks a second it runs every
     * half second.
     */
    private static final long PASS_TICKS = 10L;
    /**
     * Period of the sway timer, which is started on demand by startSway and stops itself when
     * nobody is tipsy.
     */
    private static final long SWAY_TICKS = 4L;
    /**
     * Floor for a frozen mob's freeze ticks; frost and thaw raise the value back to at least this
     * with Math.max on every pass while the freeze lasts.
     */
    private static final int FULL_FREEZE = 140;

    /**
     * Everything the class needs comes through the host and the vineyard manager given to the
     * constructor.
     */
    private final JavaPlugin plugin;
    private final DrinkHost host;
    private final DrinkMarks marks;
    private final DrinkMessages messages;
    private final VineyardManager vineyard;

    /**
     * Keys for the two transient defect modifiers, so modifier() can find and remove exactly its
     * own; silhouetteKey tags silhouette displays so onDeath can recognise them among a mob's
     * passengers.
     */
    private final NamespacedKey speedKey;
    private final NamespacedKey attackKey;
    private final NamespacedKey silhouetteKey;

    /**
     * Used only on the main thread; the async chat handler makes its own Random.
     */
    private final Random random = new Random();

    /**
     * Main-thread state per player, created lazily by drinker() and removed by the pass once idle
     * or offline, by forget, or on shutdown.
     */
    private final Map<UUID, Drinker> drinkers = new HashMap<>();
    /** Concurrent because the chat listener reads it off the main thread. */
    private final Map<UUID, Tipsy> tipsy = new ConcurrentHashMap<>();
    /** Mobs frozen by ICE, with when they thaw. */
    private final Map<UUID, Long> frozen = new HashMap<>();
    /**
     * Both timers are null while not running; the null checks in startSway and shutdown depend on
     * that.
     */
    private BukkitTask passTask;
    private BukkitTask swayTask;

    /**
     * Read from the vineyard manager on every use instead of being held in a field.
     */
    private VineyardSettings settings() {
        return vineyard.settings();
    }

    private VineyardItems items() {
        return vineyard.items();
    }

    /** Per-player drinking state. */
    private static final class Drinker {
        /**
         * Starts as Tasting.none() so the field is never null and active(now) can always be asked.
         */
        Tasting tasting = Tasting.none();
        /**
         * -1 means the player has never sipped; Sips.ready receives it as is.
         */
        long lastSip = -1L;
        /** What was last eaten, and when, for pairings. */
        String food;
        /**
         * -1 means nothing eaten; the pass checks eatenAt >= 0 before counting a meal as recent.
         */
        long eatenAt = -1L;
        /**
         * Reset on every new meal, so the pairing message and journal entry come at most once per
         * meal.
         */
        boolean mealAnnounced;
        /** When this player last dealt or took a hit; a recent hit steadies the sway. */
        volatile long lastHit = -1L;
        /** Announced the end of a running drink and of its defect, once each. */
        boolean endSaid = true;
        /**
         * Both flags start true so a fresh Drinker announces no ending; sip() sets endSaid false
         * on every sip and defectSaid false when a defect was started.
         */
        boolean defectSaid = true;
        /** Whether the player was tipsy when last seen, so the change is told once. */
        boolean wasTipsy;

        /** WHITE: whether the player is standing still. */
        final Stillness stillness = new Stillness();
        /** WHITE: mob id to the id of the silhouette shown on it. */
        final Map<UUID, UUID> silhouettes = new LinkedHashMap<>();
        /** When the nearby mobs were last scanned. */
        long lastScan;

        /** ICE: the trail behind the player. */
        final FrostTrail trail = new FrostTrail();

        /**
         * Millisecond time before which no paranoia sound plays; set when a sip starts a defect
         * and again after each sound.
         */
        long nextParanoia;
        /**
         * Time of the last wet-burn damage; starting at 0 lets the first check in water or rain
         * pass at once.
         */
        long lastWetBurn;

        /** The extra yaw already applied, so the sway turns by the <i>change</i>. */
        double swayApplied;
    }

    /**
     * Builds its own DrinkMarks over the host and creates the three keys in the plugin's
     * namespace.
     */
    WineDrinkers(DrinkHost host, DrinkMessages messages, VineyardManager vineyard) {
        this.host = host;
        this.plugin = host.plugin();
        this.marks = new DrinkMarks(host);
        this.messages = messages;
        this.vineyard = vineyard;
        this.speedKey = new NamespacedKey(plugin, "wine_defect_speed");
        this.attackKey = new NamespacedKey(plugin, "wine_defect_attack");
        this.silhouetteKey = new NamespacedKey(plugin, "wine_silhouette");
    }

    /**
     * Registers the handlers and the pass timer; the giving and sway timers are only started when
     * needed.
     */
    void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        passTask = Bukkit.getScheduler().runTaskTimer(plugin, this::pass, PASS_TICKS, PASS_TICKS);
        // Players already online may carry defect modifiers with these keys, so they are stripped
        // before any drinking is tracked.
        for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) clearModifiers(p);
    }

    void shutdown() {
        // Unregistering first means no event can add state while the rest is torn down.
        HandlerList.unregisterAll(this);
        if (passTask != null) { passTask.cancel(); passTask = null; }
        if (givingTask != null) { givingTask.cancel(); givingTask = null; }
        givings.clear();
        justGave.clear();
        if (swayTask != null) { swayTask.cancel(); swayTask = null; }
        // Copies the keys because forget removes entries from drinkers; each call removes
        // silhouettes and the trail and clears modifiers.
        for (UUID id : new ArrayList<>(drinkers.keySet())) forget(id);
        // Thaw whatever is still frozen.
        for (Map.Entry<UUID, Long> e : frozen.entrySet()) {
            // Only mobs that are still loaded are thawed; the rest are just dropped with the map.
            org.bukkit.entity.Entity mob = Bukkit.getEntity(e.getKey());
            if (mob != null) mob.setFreezeTicks(0);
        }
        frozen.clear();
        tipsy.clear();
    }

    /** {@code null} when nothing is running. */
    public WineKind active(Player p, long now) {
        // Null both for a player with no Drinker and for one whose drink has ended.
        Drinker d = drinkers.get(p.getUniqueId());
        return d == null ? null : d.tasting.active(now);
    }

    /** One player's drink and their tipsiness, read together. */
    public record Shown(WineKind wine, int tier, long wineMs, WineKind.Defect defect, long defectMs,
                        int tipsyPoints, long tipsyMs) {}

    public Shown shown(java.util.UUID id, long now) {
        // A player without a Drinker reads as Tasting.none(), so every field comes out empty or
        // zero instead of failing.
        Drinker d = drinkers.get(id);
        Tasting t = d == null ? Tasting.none() : d.tasting;
        WineKind wine = t.active(now);
        // Remaining time is clamped at zero; with until() at now + 30500 this gives 30500 ms.
        long wineMs = wine == null ? 0L : Math.max(0L, t.until() - now);
        WineKind.Defect defect = t.defect(now);
        long defectMs = defect == null ? 0L : Math.max(0L, t.defectUntil() - now);
        Tipsy tp = tipsy.get(id);
        VineyardSettings s = settings();
        // Tipsiness is first moved forward to now with at(), so the points shown are the current
        // ones, not those stored at the last sip.
        int points = tp == null ? 0 : tp.at(now, s).points();
        long tipsyMs = tp == null ? 0L : tp.msStillTipsy(now, s);
        return new Shown(wine, t.tier(), wineMs, defect, defectMs, points, tipsyMs);
    }

    /**
     * At HIGH priority any wine consumption is cancelled, so vanilla never uses up the bottle; the
     * handler rewrites the item in hand itself. Any other edible item is recorded as the player's
     * meal, by its Material name, for later pairing checks.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        ItemStack item = event.getItem();
        if (!items().isWine(item)) {
            // Anything else edible counts as the meal.
            if (item.getType().isEdible()) {
                // Eating creates a Drinker too, so the pass keeps the player tracked while the
                // meal is still recent enough to pair.
                Drinker d = drinker(event.getPlayer());
                d.food = item.getType().name();
                d.eatenAt = System.currentTimeMillis();
                d.mealAnnounced = false;
            }
            return;
        }

        // Cancelled before all the early returns, so even a refused or unreadable bottle is never
        // consumed by vanilla.
        event.setCancelled(true);
        Player p = event.getPlayer();
        // A giver does not drink the bottle while handing it over, or just after.
        if (givings.containsKey(p.getUniqueId()) || justGaveRecently(p.getUniqueId(), System.currentTimeMillis())) return;
        Pressing.Bottle b = items().readBottle(item);
        // A wine item whose bottle data cannot be read is left unchanged.
        if (b == null) return;

        long now = System.currentTimeMillis();
        VineyardSettings s = settings();
        Drinker d = drinker(p);

        if (!Sips.ready(d.lastSip, now, s)) {
            // Rounds up to whole seconds: a 1200 ms wait shows (1200 + 999) / 1000 = 2, and 1000
            // ms shows 1, so a positive wait never shows 0.
            long wait = (Sips.waitMs(d.lastSip, now, s) + 999) / 1000;
            p.sendActionBar(VineyardItems.line(messages.msg(p, "vineyard.drink.wait", Map.of("seconds", Long.toString(wait)))));
            return;
        }

        // The event's hand can be null; the main hand is assumed then.
        EquipmentSlot hand = event.getHand() == null ? EquipmentSlot.HAND : event.getHand();
        // Already empty: only the glass is left.
        if (b.sips() <= 0) {
            p.getInventory().setItem(hand, new ItemStack(Material.GLASS_BOTTLE));
            return;
        }

        // The origin mark is read from the event's item, the bottle as it was before the sip, and
        // copied onto the rewritten bottle.
        int left = sip(p, b, true, now);
        // The bottle keeps its origin mark.
        p.getInventory().setItem(hand, left == 0
                ? new ItemStack(Material.GLASS_BOTTLE)
                : marks.marked(items().withSips(b, left, p), marks.originOf(item)));
    }

    /** One sip, by whoever drinks — from their own bottle, or one handed over. */
    private int sip(Player p, Pressing.Bottle b, boolean own, long now) {
        // Shared by onConsume (own = true) and give (own = false); it updates the drinker's
        // Tasting, modifiers, messages, journals and tipsiness and returns the sips left, which
        // the caller writes back onto the bottle.
        VineyardSettings s = settings();
        Drinker d = drinker(p);

        // Sips.consumes may decide this sip costs nothing; then Sips.left gets consumed = false
        // and the "free" message below is sent.
        boolean consumed = Sips.consumes(b.terroir(), random);
        int left = Sips.left(b.sips(), consumed);
        // Only a sip that was consumed can finish the bottle.
        boolean last = consumed && left == 0;

        Vintage.Age age = Vintage.age(b.aged(), s);
        boolean paired = Pairings.paired(b.kind(), d.food, d.eatenAt, now, s);
        // The wine running before this sip is noted here, before the Tasting is replaced, for the
        // "replaced" message.
        WineKind before = d.tasting.active(now);

        // Tasting.sip returns the new state plus the tier, duration, defect duration and whether a
        // different wine was replaced.
        Tasting.Sip sip = Tasting.sip(d.tasting, b.kind(), b.terroir(), b.stars(),
                age, paired, last, now, s);
        d.tasting = sip.after();
        d.lastSip = now;
        d.endSaid = false;

        if (sip.defectSeconds() > 0) {
            d.defectSaid = false;
            // A new defect re-arms its end message and schedules the first paranoia sound.
            d.nextParanoia = WineRules.nextParanoia(now, random);
        }
        // Silhouettes stay only for a continued WHITE, the trail only for ICE.
        if (sip.replaced() || b.kind() != WineKind.WHITE) clearSilhouettes(d);
        if (b.kind() != WineKind.ICE) d.trail.clear();

        // Applied now so a defect's slowness or numb hands start at once instead of on the next
        // pass.
        syncModifiers(p, d, now);
        p.playSound(p.getLocation(), Sound.ENTITY_GENERIC_DRINK, SoundCategory.PLAYERS, 0.6f, 1.2f);

        String wine = items().wineName(p, b.kind(), b.terroir());
        if (sip.replaced() && before != null) {
            p.sendMessage(VineyardItems.line(messages.msg(p, "vineyard.drink.replaced",
                    Map.of("wine", wine, "old", items().wineName(p, before)))));
        }
        // The "max" placeholder is a fixed 4, whatever the bottle.
        p.sendActionBar(VineyardItems.line(messages.msg(p, "vineyard.drink.sip", Map.of(
                "wine", wine,
                "tier", Integer.toString(sip.tier()),
                "time", clock(sip.seconds() * 1000L),
                "left", Integer.toString(left),
                "max", Integer.toString(Sips.PER_BOTTLE)))));

        if (!consumed) {
            p.sendMessage(VineyardItems.line(messages.msg(p, "vineyard.drink.free")));
        }
        // A pairing counts only for the drinker's own bottle and is announced once per meal.
        if (own && paired && !d.mealAnnounced) {
            d.mealAnnounced = true;
            // Translatable, so each client names the dish in its own language.
            Material food = Material.matchMaterial(d.food);
            // d.food came from a Material name in onConsume, so matchMaterial normally resolves
            // it; the plain-text fallback covers a name that no longer matches.
            Component dish = food == null
                    ? Component.text(VineyardItems.pretty(d.food))
                    : Component.translatable(food.translationKey());
            p.sendMessage(messages.component(p, "vineyard.drink.pairing",
                    Map.of("wine", wine), "food", dish));
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, SoundCategory.PLAYERS, 0.5f, 1.6f);
            vineyard.journals().pairing(p.getUniqueId(), b.kind(), d.food);
        }
        // The finishing message names the defect and its length when the last sip started one,
        // else the clean version.
        if (last) {
            if (sip.defectSeconds() > 0) {
                p.sendMessage(VineyardItems.line(messages.msg(p, "vineyard.drink.finished", Map.of(
                        "defect", defectName(p, b.kind().defect()),
                        "time", clock(sip.defectSeconds() * 1000L)))));
            } else {
                p.sendMessage(VineyardItems.line(messages.msg(p, "vineyard.drink.finished-clean")));
            }
        }
        // Only a drink from one's own bottle counts as tasted; a handed one is just seen.
        if (own) vineyard.journals().tasted(p.getUniqueId(), b.kind(), b.stars(), age, b.terroir());
        else vineyard.journals().seen(p.getUniqueId(), b.kind());

        // Tipsiness goes to whoever drank.
        Tipsy t = tipsyOf(p.getUniqueId(), now).sip(now, s);
        // Stored even when below the tipsy threshold; the pass removes the entry once its points
        // reach zero.
        tipsy.put(p.getUniqueId(), t);
        // wasTipsy makes the "tipsy-on" message fire once per bout; startSway does nothing if the
        // timer already runs or sway is off.
        if (t.tipsy(s) && !d.wasTipsy) {
            d.wasTipsy = true;
            p.sendMessage(VineyardItems.line(messages.msg(p, "vineyard.drink.tipsy-on")));
            startSway();
        }

        return left;
    }

    // --------------------------------------------------------------- handing over

    /** A running hand-over, keyed by the giver. */
    private static final class Giving {
        /**
         * The target is the player whose UUID was right-clicked; bottle is a one-item copy of the
         * giver's stack at the start, compared with isSimilar on every tick.
         */
        final UUID target;
        final GiveWine state;
        final ItemStack bottle;

        Giving(UUID target, GiveWine state, ItemStack bottle) {
            this.target = target;
            this.state = state;
            this.bottle = bottle;
        }
    }

    /**
     * Keyed by giver, so a giver has at most one hand-over; the busy check in onOffer also keeps
     * each target to one.
     */
    private final Map<UUID, Giving> givings = new HashMap<>();
    /** When each giver's last hand-over ended, so the same use does not also drink the bottle. */
    private final Map<UUID, Long> justGave = new HashMap<>();
    /**
     * Started by the first hand-over and cancelled by tickGivings once none are left.
     */
    private BukkitTask givingTask;

    /** How long after a hand-over the giver cannot drink the bottle. */
    private static final long GIVE_GUARD_MS = 1_800L;

    private boolean justGaveRecently(UUID giver, long now) {
        // Guard check: after a hand-over ends at 10000, a drink at 11700 is blocked (1700 < 1800)
        // and one at 11800 is allowed.
        Long at = justGave.get(giver);
        return at != null && now - at < GIVE_GUARD_MS;
    }

    /**
     * Fires for each hand, so only the main hand is handled. Once the giver holds wine the event
     * is cancelled, so no vanilla interaction with the target happens. Right-clicking a different
     * target while a hand-over runs passes the checks below and replaces the running one with put.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onOffer(PlayerInteractEntityEvent event) {
        if (!settings().enabled()) return;
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!(event.getRightClicked() instanceof Player target)) return;

        Player giver = event.getPlayer();
        ItemStack hand = giver.getInventory().getItemInMainHand();
        if (!items().isWine(hand)) return;
        event.setCancelled(true);

        long now = System.currentTimeMillis();
        Giving running = givings.get(giver.getUniqueId());
        // The click keeps arriving for as long as it is held; each one vouches for it.
        if (running != null && running.target.equals(target.getUniqueId())) {
            // A repeated click on the same target only refreshes the running GiveWine with the
            // current time.
            running.state.touch(now);
            return;
        }
        // Self, and spectators on either side, get no hand-over.
        if (target.equals(giver) || target.getGameMode() == GameMode.SPECTATOR
                || giver.getGameMode() == GameMode.SPECTATOR) return;

        // The target is drinking, or someone else is already handing them a bottle.
        boolean busy = target.isHandRaised();
        // Folds every running hand-over into one flag; any giver already aiming at this target
        // makes it busy.
        for (Giving g : givings.values()) busy |= g.target.equals(target.getUniqueId());
        if (busy) {
            giver.sendActionBar(VineyardItems.line(messages.msg(giver, "vineyard.drink.give-busy", Map.of("player", target.getName()))));
            return;
        }

        // GiveWine starts now and runs for the configured giveDrinkMillis.
        givings.put(giver.getUniqueId(), new Giving(target.getUniqueId(),
                new GiveWine(now, settings().giveDrinkMillis()), hand.asOne()));
        if (givingTask == null) {
            // First run after 2 ticks, then every 2 ticks.
            givingTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickGivings, 2L, 2L);
        }
    }

    /** While handing over, right-clicking with wine does not raise the bottle. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRaiseWhileGiving(org.bukkit.event.player.PlayerInteractEvent event) {
        // Not filtered by ignoreCancelled, so it applies even to events already cancelled by other
        // handlers. Only using the item is denied; clicked blocks are unaffected.
        if (event.getHand() != EquipmentSlot.HAND) return;
        // Cheap exit when nothing is being handed over.
        if (givings.isEmpty()) return;
        if (!givings.containsKey(event.getPlayer().getUniqueId())) return;
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        if (!items().isWine(event.getItem())) return;
        event.setUseItemInHand(Event.Result.DENY);
    }

    /**
     * Checks every running hand-over, passes whether it is still valid to GiveWine.tick, and acts
     * on the state that comes back. Iterates over a copy because finished entries are removed
     * inside the loop.
     */
    private void tickGivings() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Giving> e : new ArrayList<>(givings.entrySet())) {
            Player giver = Bukkit.getPlayer(e.getKey());
            Giving g = e.getValue();
            Player target = Bukkit.getPlayer(g.target);

            // The null and online checks come first so the later calls never touch a missing
            // player.
            boolean ok = giver != null && target != null && giver.isOnline() && target.isOnline()
                    && GiveWine.inReach(giver.getWorld().equals(target.getWorld()),
                            giver.getWorld().equals(target.getWorld())
                                    ? giver.getLocation().distanceSquared(target.getLocation()) : Double.MAX_VALUE)
                    // The same bottle must stay in hand.
                    && g.bottle.isSimilar(giver.getInventory().getItemInMainHand().asOne())
                    // And the giver must keep looking at the target.
                    && target.equals(giver.getTargetEntity(GiveWine.LOOK_RANGE));

            // RUNNING shows both sides a 12-character gauge and continues; any other state ends
            // the hand-over.
            GiveWine.State state = g.state.tick(now, ok);
            if (state == GiveWine.State.RUNNING) {
                // The "&a" prefix is a legacy colour code in front of the gauge characters.
                String bar = "&a" + GiveWine.gauge(g.state.progress(now), 12);
                giver.sendActionBar(VineyardItems.line(messages.msg(giver, "vineyard.drink.give-progress",
                        Map.of("player", target.getName(), "bar", bar))));
                target.sendActionBar(VineyardItems.line(messages.msg(target, "vineyard.drink.give-progress-target",
                        Map.of("player", giver.getName(), "bar", bar))));
                continue;
            }
            givings.remove(e.getKey());
            // Stamped whether the hand-over finished or was cancelled, so the same held click
            // cannot turn into a drink straight after.
            justGave.put(e.getKey(), now);
            if (state == GiveWine.State.DONE) give(giver, target, now);
            else if (giver != null) {
                giver.sendActionBar(VineyardItems.line(messages.msg(giver, "vineyard.drink.give-cancelled")));
            }
        }
        // Drops stamps older than the guard; at exactly 1800 ms the stamp is kept, but
        // justGaveRecently already treats it as expired.
        justGave.values().removeIf(at -> now - at > GIVE_GUARD_MS);
        // The timer stops itself once nothing is left to watch.
        if (givings.isEmpty() && givingTask != null) { givingTask.cancel(); givingTask = null; }
    }

    /** A finished hand-over: the target takes one sip from the giver's bottle. */
    private void give(Player giver, Player target, long now) {
        // Reads the bottle again from the giver's current main hand, not the stored copy, so the
        // sip count is current. An empty bottle becomes glass, and a target still between sips
        // refuses without changing the bottle.
        ItemStack hand = giver.getInventory().getItemInMainHand();
        Pressing.Bottle b = items().readBottle(hand);
        if (b == null) return;
        if (b.sips() <= 0) {
            giver.getInventory().setItemInMainHand(new ItemStack(Material.GLASS_BOTTLE));
            return;
        }
        Drinker d = drinker(target);
        // The target is still between sips.
        if (!Sips.ready(d.lastSip, now, settings())) {
            giver.sendMessage(VineyardItems.line(messages.msg(giver, "vineyard.drink.give-refused", Map.of("player", target.getName()))));
            return;
        }
        // The mark is read before the hand is overwritten, then copied onto the rewritten bottle.
        byte mark = marks.originOf(hand);
        // Effects, tipsiness and the "seen" journal entry go to the target; only the bottle in the
        // giver's hand loses the sip.
        int left = sip(target, b, false, now);
        giver.getInventory().setItemInMainHand(left == 0
                ? new ItemStack(Material.GLASS_BOTTLE)
                : marks.marked(items().withSips(b, left, giver), mark));
        String stars = Pressing.stars(b.stars());
        target.sendMessage(VineyardItems.line(messages.msg(target, "vineyard.drink.give-target",
                Map.of("player", giver.getName(),
                        "wine", items().wineName(target, b.kind(), b.terroir()),
                        "stars", stars))));
        giver.sendMessage(VineyardItems.line(messages.msg(giver, "vineyard.drink.give-giver",
                Map.of("player", target.getName(),
                        "wine", items().wineName(giver, b.kind(), b.terroir()),
                        "stars", stars))));
    }

    private Drinker drinker(Player p) {
        // Any caller creates an entry, and the pass keeps tracking the player until there is
        // nothing left to track.
        return drinkers.computeIfAbsent(p.getUniqueId(), id -> new Drinker());
    }

    /** Current tipsiness, sober when none is kept. */
    private Tipsy tipsyOf(UUID id, long now) {
        Tipsy t = tipsy.get(id);
        // Moves the stored tipsiness forward to now; a player with no entry counts as sober.
        return t == null ? Tipsy.sober() : t.at(now, settings());
    }

    private boolean isTipsy(UUID id, long now) {
        // Reads without creating an entry, unlike tipsyOf.
        Tipsy t = tipsy.get(id);
        return t != null && t.at(now, settings()).tipsy(settings());
    }

    /** The drinker, when {@code kind} is the wine they are running. */
    private Drinker running(Entity entity, WineKind kind, long now) {
        // Returns the Drinker only for a player whose running wine is kind; a null entity fails
        // instanceof, which onDeath relies on when there is no killer.
        if (!(entity instanceof Player) || drinkers.isEmpty()) return null;
        Drinker d = drinkers.get(entity.getUniqueId());
        return d != null && d.tasting.active(now) == kind ? d : null;
    }

    private Drinker defected(Entity entity, WineKind.Defect defect, long now) {
        // The same test as running(), but against the defect now in force.
        if (!(entity instanceof Player) || drinkers.isEmpty()) return null;
        Drinker d = drinkers.get(entity.getUniqueId());
        return d != null && d.tasting.defect(now) == defect ? d : null;
    }

    // ------------------------------------------------------------------ effects

    /** RED: less knockback from monsters. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onKnockback(io.papermc.paper.event.entity.EntityPushedByEntityAttackEvent event) {
        // Paper's push event carries the knockback as a vector, which is scaled whole: a factor of
        // 0.6 turns (0.4, 0.4, 0) into (0.24, 0.24, 0).
        long now = System.currentTimeMillis();
        Drinker d = running(event.getEntity(), WineKind.RED, now);
        if (d == null) return;
        // Only pushes from monsters or their projectiles are softened.
        if (!monsterBehind(event.getPushedBy())) return;
        double factor = WineRules.knockbackFactor(d.tasting.effect());
        event.setKnockback(event.getKnockback().multiply(factor));
    }

    /**
     * A source counts as a monster when it implements Enemy, or is a projectile whose shooter
     * does; a projectile with no shooter or a non-monster shooter does not count.
     */
    private static boolean monsterBehind(Entity source) {
        if (source instanceof org.bukkit.entity.Enemy) return true;
        if (source instanceof org.bukkit.entity.Projectile p) {
            return p.getShooter() instanceof org.bukkit.entity.Enemy;
        }
        return false;
    }

    /** Both ends of a fight: a drinker being hit, and a drinker hitting a monster. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Any hit on a tracked player steadies their sway, whoever the damager. Only a tracked
        // player hitting an Enemy goes further, and only melee causes get courage and NETHER fire.
        if (drinkers.isEmpty()) return; // nobody is tracked
        Drinker hurt = event.getEntity() instanceof Player
                ? drinkers.get(event.getEntity().getUniqueId()) : null;
        long now = System.currentTimeMillis();
        if (hurt != null) {
            // Being hit steadies the sway.
            hurt.lastHit = now;
        }

        if (!(event.getDamager() instanceof Player p) || !(event.getEntity() instanceof org.bukkit.entity.Enemy)) {
            return;
        }
        Drinker d = drinkers.get(p.getUniqueId());
        if (d == null) return;
        d.lastHit = now;

        if (!WineRules.melee(event.getCause().name())) return;
        // Tipsy courage scales melee damage by the drinker's health.
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        // Without a max-health attribute 20.0 is assumed; a courage of exactly 1.0 leaves the
        // damage untouched.
        double courage = Tipsy.courage(p.getHealth(), max == null ? 20.0 : max.getValue(),
                isTipsy(p.getUniqueId(), now));
        if (courage != 1.0) event.setDamage(event.getDamage() * courage);

        if (d.tasting.active(now) == WineKind.NETHER) {
            int ticks = WineRules.fireTicks(d.tasting.effect());
            // Math.max never shortens fire the mob already has.
            event.getEntity().setFireTicks(Math.max(event.getEntity().getFireTicks(), ticks));
        }
    }

    /** RAISIN: after the hit has landed, part of the final damage heals the drinker. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHitLanded(EntityDamageByEntityEvent event) {
        // At MONITOR the final damage already includes every other handler's change, courage from
        // onHit among them. The cast below holds because running() only returns a Drinker for a
        // player.
        long now = System.currentTimeMillis();
        Drinker d = running(event.getDamager(), WineKind.RAISIN, now);
        if (d == null || !(event.getEntity() instanceof org.bukkit.entity.Enemy)
                || !WineRules.melee(event.getCause().name())) return;

        Player p = (Player) event.getDamager();
        double heal = WineRules.lifeSteal(d.tasting.effect(), event.getFinalDamage());
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        // Never heal a dead player.
        if (heal > 0 && max != null && !p.isDead()) {
            // Healing is capped at max health: with max 20, health 18 and heal 3 the player ends
            // at 20.
            p.setHealth(Math.min(max.getValue(), p.getHealth() + heal));
        }
    }

    /**
     * With NETHER running, shielded fire causes get reduced damage from WineRules; a result of
     * zero or less cancels the hit.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFire(EntityDamageEvent event) {
        long now = System.currentTimeMillis();
        Drinker d = running(event.getEntity(), WineKind.NETHER, now);
        if (d == null || !WineRules.shieldedFire(event.getCause().name())) return;

        double damage = WineRules.fireDamage(d.tasting.effect(), event.getDamage());
        if (damage <= 0) {
            event.setCancelled(true);
            event.getEntity().setFireTicks(0); // out, not just unhurt
        } else {
            event.setDamage(damage);
        }
    }

    /**
     * Cleans up for any dying entity: its frozen entry and every silhouette riding it, whoever the
     * viewer. A Drinker that still lists a removed silhouette drops it on its next rescan in
     * watch().
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(EntityDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // A dead mob is no longer frozen, and its silhouettes go with it.
        if (!frozen.isEmpty()) frozen.remove(dead.getUniqueId());
        for (org.bukkit.entity.Entity passenger : dead.getPassengers()) {
            if (passenger.getPersistentDataContainer().has(silhouetteKey)) passenger.remove();
        }

        Player killer = dead.getKiller();
        long now = System.currentTimeMillis();
        // getKiller() is null for a death without a killing player; running() then returns null.
        Drinker d = running(killer, WineKind.ROSE, now);
        if (d == null || !(dead instanceof org.bukkit.entity.Enemy)) return;
        if (WineRules.emerald(d.tasting.effect(), random.nextDouble())) {
            event.getDrops().add(new ItemStack(Material.EMERALD));
        }
    }

    /**
     * ROSE may add one extra item when a player breaks an ore, unless the ore dropped itself.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onOre(BlockDropItemEvent event) {
        long now = System.currentTimeMillis();
        Drinker d = running(event.getPlayer(), WineKind.ROSE, now);
        if (d == null) return;
        BlockState state = event.getBlockState();
        // Ore is recognised by material name; a break with no drops is skipped.
        if (!WineRules.ore(state.getType().name()) || event.getItems().isEmpty()) return;

        // Not when the ore drops itself.
        ItemStack base = event.getItems().get(0).getItemStack();
        if (base.getType() == state.getType()) return;
        if (!WineRules.extraOre(d.tasting.effect(), random.nextDouble())) return;

        ItemStack extra = base.clone();
        extra.setAmount(1);
        // Marked like the block's own drop.
        extra = host.markLikeDropOf(event.getBlock(), extra);
        // At the ore's own centre.
        Location at = state.getLocation().add(0.5, 0.5, 0.5);
        at.getWorld().dropItemNaturally(at, extra);
        at.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, at, 6, 0.3, 0.3, 0.3, 0.0);
    }

    /**
     * With the HUNGER defect, exhaustion is scaled by the factor WineRules gives for ROSE.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExhaustion(EntityExhaustionEvent event) {
        if (defected(event.getEntity(), WineKind.Defect.HUNGER, System.currentTimeMillis()) == null) return;
        event.setExhaustion(event.getExhaustion() * WineRules.hungerFactor(WineKind.ROSE));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent event) {
        // getItem() is null when the food change does not come from eating, so only eaten food is
        // altered. With QUEASY, WineRules picks the new level from the old and the proposed one.
        if (event.getItem() == null || !(event.getEntity() instanceof Player p)) return;
        if (defected(p, WineKind.Defect.QUEASY, System.currentTimeMillis()) == null) return;
        event.setFoodLevel(WineRules.queasyLevel(p.getFoodLevel(), event.getFoodLevel(), WineKind.RAISIN));
    }

    /** Scrambles what a tipsy player says. Runs off the main thread, so only the message is touched. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // The tipsy map is concurrent and settings() is read here too, so this runs safely next to
        // the main thread. The message is serialised to plain text, so a scrambled message loses
        // its formatting. It is only replaced when scrambling changed something.
        Tipsy t = tipsy.get(event.getPlayer().getUniqueId());
        VineyardSettings s = settings();
        if (t == null || !t.at(System.currentTimeMillis(), s).tipsy(s)) return;
        String plain = PlainTextComponentSerializer.plainText().serialize(event.message());
        String mixed = Tipsy.scramble(plain, new Random());
        if (!mixed.equals(plain)) {
            event.message(Component.text(mixed));
        }
    }

    // ------------------------------------------------------------------ brewing

    /** Wine never goes into a brewing stand: not by click, drag, hopper or brewing. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBrewClick(InventoryClickEvent event) {
        // Catches the three ways a click moves wine into the stand: placing the cursor in the top
        // inventory, shift-clicking from below, and a hotbar number key into the top.
        // getHotbarButton() is -1 when no number key was used.
        if (!(event.getView().getTopInventory() instanceof BrewerInventory)) return;
        boolean intoTop = event.getClickedInventory() instanceof BrewerInventory;
        boolean wineMoving = (intoTop && items().isWine(event.getCursor()))
                || (event.isShiftClick() && !intoTop && items().isWine(event.getCurrentItem()))
                || (intoTop && event.getHotbarButton() >= 0
                && items().isWine(event.getWhoClicked().getInventory().getItem(event.getHotbarButton())));
        if (wineMoving) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBrewDrag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory() instanceof BrewerInventory)) return;
        if (!items().isWine(event.getOldCursor())) return;
        // Raw slots below the top inventory's size belong to the stand; one such slot is enough to
        // cancel the whole drag.
        int top = event.getView().getTopInventory().getSize();
        for (int raw : event.getRawSlots()) {
            if (raw < top) { event.setCancelled(true); return; }
        }
    }

    /** Hoppers do not click. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBrewHopper(InventoryMoveItemEvent event) {
        if (event.getDestination() instanceof BrewerInventory && items().isWine(event.getItem())) {
            event.setCancelled(true);
        }
    }

    /** What is already in there, when there was no click to catch. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBrew(BrewEvent event) {
        // Cancels the whole brew when any slot in the stand holds wine.
        for (ItemStack stack : event.getContents().getContents()) {
            if (items().isWine(stack)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /** Keeps wine from being used on a cauldron. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCauldron(PlayerInteractEvent event) {
        // The name suffix covers every cauldron type. Only the block use is denied, not item use.
        Block block = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null) return;
        if (!block.getType().name().endsWith("CAULDRON")) return;
        if (!items().isWine(event.getItem())) return;
        event.setUseInteractedBlock(Event.Result.DENY);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        if (items().isWine(event.getItem())) event.setCancelled(true);
    }

    /**
     * At MONITOR, after every other handler. Ends hand-overs by or to the leaving player and
     * forgets all of their state.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Hand-overs by or to the leaving player end.
        givings.remove(id);
        givings.values().removeIf(g -> g.target.equals(id));
        justGave.remove(id);
        forget(event.getPlayer().getUniqueId());
        tipsy.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Death ends the drink and tipsiness but leaves hand-overs; tickGivings ends those once their
     * checks fail.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Death ends the drink and the tipsiness.
        forget(event.getEntity().getUniqueId());
        tipsy.remove(event.getEntity().getUniqueId());
    }

    /** Ends everything for this player at once: hand-overs, drink, tipsiness and modifiers. */
    public void soberUp(Player p) {
        // Does everything onQuit does, then clears modifiers directly on the given player.
        if (p == null) return;
        UUID id = p.getUniqueId();
        givings.remove(id);
        givings.values().removeIf(g -> g.target.equals(id));
        justGave.remove(id);
        forget(id);
        tipsy.remove(id);
        clearModifiers(p);
    }

    /** Clears defect modifiers that may be left over from an earlier session. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Transient modifiers are not saved with the player, so this only matters if one somehow
        // remains.
        clearModifiers(event.getPlayer());
    }

    /**
     * Removes the Drinker with its silhouettes and trail, and strips modifiers if the player is
     * online. Tipsiness and hand-overs are left to the caller.
     */
    void forget(UUID id) {
        Drinker d = drinkers.remove(id);
        if (d != null) { clearSilhouettes(d); d.trail.clear(); }
        Player p = Bukkit.getPlayer(id);
        if (p != null) clearModifiers(p);
    }

    // ------------------------------------------------------------------ the pass

    private void pass() {
        // Runs every PASS_TICKS over all Drinkers with an explicit iterator so entries can be
        // removed mid-loop, then thaws frozen mobs.
        long now = System.currentTimeMillis();
        VineyardSettings s = settings();

        Iterator<Map.Entry<UUID, Drinker>> it = drinkers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Drinker> e = it.next();
            Player p = Bukkit.getPlayer(e.getKey());
            Drinker d = e.getValue();
            // An offline player's silhouettes are removed and the entry dropped at once.
            if (p == null || !p.isOnline()) {
                clearSilhouettes(d);
                it.remove();
                continue;
            }
            Tasting t = d.tasting;
            WineKind active = t.active(now);

            if (active == null) {
                // The t.kind() check skips a Tasting that never held a wine.
                if (!d.endSaid && t.kind() != null) {
                    d.endSaid = true;
                    p.sendActionBar(VineyardItems.line(messages.msg(p, "vineyard.drink.over",
                            Map.of("wine", items().wineName(p, t.kind())))));
                }
                clearSilhouettes(d);
                d.trail.clear();
            } else {
                long left = t.secondsLeft(now);
                // Warn during the last five seconds.
                if (left <= WineRules.COUNTDOWN_SECONDS) {
                    p.sendActionBar(VineyardItems.line(messages.msg(p, "vineyard.drink.ending",
                            Map.of("wine", items().wineName(p, active), "seconds", Long.toString(left)))));
                }

                if (active == WineKind.WHITE) watch(p, d, now);
                else if (active == WineKind.ICE) frost(p, d, now);
            }

            // Runs whether or not a wine is running, since a defect can outlast its wine.
            defects(p, d, now);

            // Tell when tipsiness wears off.
            boolean tipsyNow = isTipsy(e.getKey(), now);
            if (d.wasTipsy && !tipsyNow) {
                d.wasTipsy = false;
                p.sendActionBar(VineyardItems.line(messages.msg(p, "vineyard.drink.tipsy-off")));
            }
            // A tipsy with nothing left behind it is dead weight.
            Tipsy tp = tipsy.get(e.getKey());
            // Fully worn-off tipsiness is removed so the idle check below can drop the player.
            if (tp != null && tp.at(now, s).points() == 0) tipsy.remove(e.getKey());

            // Drop the player once there is nothing left to track.
            boolean eating = d.eatenAt >= 0 && now - d.eatenAt <= s.pairingSeconds() * 1000L;
            if (t.idle(now) && !eating && !tipsy.containsKey(e.getKey())) {
                clearModifiers(p);
                it.remove();
            }
        }

        thaw(now);
    }

    // -------------------------------------------------------------------- defects

    private void defects(Player p, Drinker d, long now) {
        // Syncing on every pass adds or removes the defect modifiers as a defect starts or ends.
        syncModifiers(p, d, now);
        WineKind.Defect defect = d.tasting.defect(now);

        if (defect == null) {
            if (!d.defectSaid) {
                d.defectSaid = true;
                p.sendMessage(VineyardItems.line(messages.msg(p, "vineyard.drink.defect-over")));
            }
            return;
        }

        if (defect == WineKind.Defect.PARANOIA && now >= d.nextParanoia) {
            d.nextParanoia = WineRules.nextParanoia(now, random);
            // A monster sound a few blocks behind the player.
            Location ear = p.getLocation();
            // Puts the sound 3 to 7 blocks behind the player on the horizontal plane; a random
            // value of 0.5 gives 5 blocks.
            Vector behind = ear.getDirection().setY(0).normalize().multiply(-(3 + random.nextDouble() * 4));
            // Looking straight up or down leaves no horizontal direction to normalize.
            if (Double.isFinite(behind.getX())) ear.add(behind);
            Sound sound = random.nextBoolean() ? Sound.ENTITY_ZOMBIE_AMBIENT : Sound.ENTITY_SKELETON_AMBIENT;
            p.playSound(ear, sound, SoundCategory.HOSTILE, 0.9f, 0.9f + random.nextFloat() * 0.2f);
        } else if (defect == WineKind.Defect.WET_BURN
                && (p.isInWater() || p.isInRain())
                && now - d.lastWetBurn >= WineRules.wetBurnMs(WineKind.NETHER)) {
            d.lastWetBurn = now;
            p.damage(1.0);
        }
    }

    /**
     * The scalar sizes are looked up by the wine each defect belongs to.
     */
    private void syncModifiers(Player p, Drinker d, long now) {
        WineKind.Defect defect = d.tasting.defect(now);
        modifier(p, Attribute.MOVEMENT_SPEED, speedKey, defect == WineKind.Defect.SLOWNESS,
                WineRules.slownessScalar(WineKind.RED));
        modifier(p, Attribute.ATTACK_SPEED, attackKey, defect == WineKind.Defect.NUMB_HANDS,
                WineRules.numbScalar(WineKind.ICE));
    }

    /**
     * Adds the modifier only when absent and removes it only when present, so repeated calls
     * change nothing. MULTIPLY_SCALAR_1 multiplies the value by 1 + amount, so an amount of -0.3
     * gives 0.7 times the speed. The modifier is transient and is not saved with the player.
     */
    private static void modifier(Player p, Attribute attribute, NamespacedKey key, boolean on, double amount) {
        AttributeInstance inst = p.getAttribute(attribute);
        if (inst == null) return;
        boolean has = inst.getModifier(key) != null;
        if (on && !has) {
            inst.addTransientModifier(new AttributeModifier(key, amount, AttributeModifier.Operation.MULTIPLY_SCALAR_1));
        } else if (!on && has) {
            inst.removeModifier(key);
        }
    }

    private void clearModifiers(Player p) {
        // Passing on = false removes each keyed modifier if present; the 0.0 amount is unused
        // then.
        modifier(p, Attribute.MOVEMENT_SPEED, speedKey, false, 0.0);
        modifier(p, Attribute.ATTACK_SPEED, attackKey, false, 0.0);
    }

    // ---------------------------------------------------------------------- WHITE

    /**
     * WHITE: while the player stands still, the nearest monsters get silhouettes
     * that only this player sees.
     */
    private void watch(Player p, Drinker d, long now) {
        // Moving clears every silhouette; standing still scans for the nearest monsters and keeps
        // only their silhouettes.
        Location at = p.getLocation();
        boolean still = d.stillness.update(p.isSneaking(), at.getWorld().getName(),
                at.getX(), at.getY(), at.getZ(), now);
        if (!still) {
            clearSilhouettes(d);
            return;
        }
        // Rescan at most once a second while silhouettes are shown.
        if (now - d.lastScan < 1_000 && !d.silhouettes.isEmpty()) return;
        // True whenever nothing was shown before this scan, which drives the message and chime
        // below.
        boolean first = d.silhouettes.isEmpty();
        d.lastScan = now;

        double r = WineRules.whiteRadius(d.tasting.effect());

        // The twelve nearest living monsters within the radius.
        List<LivingEntity> near = new ArrayList<>();
        for (org.bukkit.entity.Entity e : p.getNearbyEntities(r, r, r)) {
            if (!(e instanceof org.bukkit.entity.Enemy) || !(e instanceof LivingEntity mob)) continue;
            // getNearbyEntities searches a box, so the squared distance test makes it a sphere:
            // with r = 16, a mob offset (10, 10, 10) has 300 > 256 and is left out.
            if (mob.isDead() || e.getLocation().distanceSquared(at) > r * r) continue;
            near.add(mob);
        }
        near.sort(Comparator.comparingDouble(m -> m.getLocation().distanceSquared(at)));
        if (near.size() > WineRules.WHITE_MAX_SILHOUETTES) near = near.subList(0, WineRules.WHITE_MAX_SILHOUETTES);

        // Keep silhouettes that are still wanted and still riding their mob; drop the rest.
        LinkedHashMap<UUID, LivingEntity> wanted = new LinkedHashMap<>();
        for (LivingEntity mob : near) wanted.put(mob.getUniqueId(), mob);

        // A silhouette is kept only if its mob is still wanted and the display is valid and still
        // riding; otherwise the display is removed.
        java.util.Iterator<Map.Entry<UUID, UUID>> it = d.silhouettes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, UUID> e = it.next();
            org.bukkit.entity.Entity shown = Bukkit.getEntity(e.getValue());
            boolean keep = wanted.containsKey(e.getKey()) && shown != null && shown.isValid()
                    && shown.getVehicle() != null;
            if (keep) continue;
            if (shown != null) shown.remove();
            it.remove();
        }
        // Wanted mobs without a silhouette get one; a null from silhouette() means it could not
        // ride and adds nothing.
        for (LivingEntity mob : wanted.values()) {
            if (!d.silhouettes.containsKey(mob.getUniqueId())) {
                BlockDisplay shown = silhouette(p, mob);
                if (shown != null) d.silhouettes.put(mob.getUniqueId(), shown.getUniqueId());
            }
        }

        if (first) {
            p.sendActionBar(VineyardItems.line(messages.msg(p, "vineyard.drink.watching",
                    Map.of("count", Integer.toString(d.silhouettes.size())))));
            p.playSound(at, Sound.BLOCK_AMETHYST_BLOCK_CHIME, SoundCategory.PLAYERS, 0.6f, 1.4f);
        }
    }

    /**
     * A glowing block display sized to the mob and riding it, shown to nobody but
     * the viewer. Not persistent, so it never survives a restart.
     */
    private BlockDisplay silhouette(Player viewer, LivingEntity mob) {
        // The spawn callback sets everything before the display enters the world. It is hidden by
        // default, shown only to the viewer, and tagged with silhouetteKey for onDeath. A block
        // display's block spans 0 to 1 on each axis, so scaling by (w, h, w) and translating by
        // (-w/2, -h, -w/2) centres it and hangs it below its anchor. A mob 0.6 wide and 1.95 tall
        // gives translation (-0.3, -1.95, -0.3).
        float w = (float) Math.max(0.3, mob.getWidth());
        float h = (float) Math.max(0.3, mob.getHeight());
        BlockDisplay display = mob.getWorld().spawn(mob.getLocation(), BlockDisplay.class, d -> {
            d.setVisibleByDefault(false);
            d.setPersistent(false);
            d.setBlock(Material.WHITE_STAINED_GLASS.createBlockData());
            // Centred on the rider's position and hanging down over the mob's body.
            d.setTransformation(new Transformation(
                    new Vector3f(-w / 2f, -h, -w / 2f), new Quaternionf(),
                    new Vector3f(w, h, w), new Quaternionf()));
            d.setGlowing(true);
            d.setBrightness(new org.bukkit.entity.Display.Brightness(15, 15));
            d.setGlowColorOverride(org.bukkit.Color.fromRGB(0xFFF2A0));
            d.getPersistentDataContainer().set(silhouetteKey, org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1);
        });
        viewer.showEntity(plugin, display);
        // A silhouette that cannot ride the mob is removed again.
        if (!mob.addPassenger(display)) { display.remove(); return null; }
        return display;
    }

    /**
     * Removes the displays still loaded; those not found are only forgotten.
     */
    private static void clearSilhouettes(Drinker d) {
        for (UUID id : d.silhouettes.values()) {
            org.bukkit.entity.Entity e = Bukkit.getEntity(id);
            if (e != null) e.remove();
        }
        d.silhouettes.clear();
    }

    // ----------------------------------------------------------------------- ICE

    private void frost(Player p, Drinker d, long now) {
        // Extends the trail, shows it, and freezes every monster standing on it until now plus
        // freezeMs.
        WineKind.Effect effect = d.tasting.effect();
        Location at = p.getLocation();
        World world = at.getWorld();

        d.trail.step(world.getName(), at.getX(), at.getY(), at.getZ(), now, WineRules.trailMs(effect));
        double[] b = d.trail.bounds();
        // Null bounds mean the trail has nothing to cover yet.
        if (b == null) return;

        // Show the trail.
        for (FrostTrail.Point point : d.trail.points()) {
            world.spawnParticle(Particle.SNOWFLAKE, point.x(), point.y() + 0.1, point.z(), 2, 0.25, 0.02, 0.25, 0.0);
        }
        long until = now + WineRules.freezeMs(effect);
        for (org.bukkit.entity.Entity e : world.getNearbyEntities(
                new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]),
                x -> x instanceof org.bukkit.entity.Enemy && x instanceof LivingEntity)) {
            Location m = e.getLocation();
            // The box only narrows the search; the trail decides who stands on it.
            if (!d.trail.touches(world.getName(), m.getX(), m.getY(), m.getZ())) continue;

            Long was = frozen.get(e.getUniqueId());
            // The burst plays once, on the moment of freezing.
            if (was == null) {
                // m is a fresh Location from getLocation(), so adding to it changes nothing else.
                Location frostAt = m.add(0, e.getHeight() / 2, 0);
                // When host.freezing returns false, plain snowflake particles are spawned instead.
                if (!host.freezing(world, frostAt, 12, 0.3, 0.4, 0.3, 0.01))
                    world.spawnParticle(Particle.SNOWFLAKE, frostAt, 12, 0.3, 0.4, 0.3, 0.01);
                host.iceHit(world, frostAt, 0.70f, 1.0f);
            }
            // Keeps the later end time: if the mob was frozen until 5000 and this pass gives 4000,
            // 5000 stays.
            frozen.put(e.getUniqueId(), Math.max(was == null ? 0 : was, until));
            e.setFreezeTicks(Math.max(e.getFreezeTicks(), FULL_FREEZE));
        }
    }

    /**
     * Unloaded or invalid mobs leave the map without being thawed, since they cannot be reached.
     */
    private void thaw(long now) {
        if (frozen.isEmpty()) return;
        Iterator<Map.Entry<UUID, Long>> it = frozen.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            // Cleared at once when the freeze runs out, kept topped up until then.
            org.bukkit.entity.Entity mob = Bukkit.getEntity(e.getKey());
            if (mob == null || !mob.isValid()) {
                it.remove();
            } else if (now >= e.getValue()) {
                mob.setFreezeTicks(0);
                it.remove();
            } else {
                // Topped up on each pass so the freeze holds until its end time.
                mob.setFreezeTicks(Math.max(mob.getFreezeTicks(), FULL_FREEZE));
            }
        }
    }

    // --------------------------------------------------------------------- tipsy

    private void startSway() {
        // One timer serves every tipsy player; nothing starts when sway is off in the settings.
        if (swayTask != null || !settings().tipsySway()) return;
        swayTask = Bukkit.getScheduler().runTaskTimer(plugin, this::sway, SWAY_TICKS, SWAY_TICKS);
    }

    private void stopSway() {
        if (swayTask != null) { swayTask.cancel(); swayTask = null; }
    }

    /**
     * Sways a tipsy player's view: the yaw is turned by the change in sway since
     * the last pass, so the player's own turning keeps working.
     */
    private void sway() {
        // Each run aims each player's yaw at the current sway and turns only by the difference
        // from what was applied before.
        VineyardSettings s = settings();
        long now = System.currentTimeMillis();
        long tick = Bukkit.getCurrentTick();
        boolean anyone = false;

        for (Map.Entry<UUID, Drinker> e : drinkers.entrySet()) {
            Drinker d = e.getValue();
            boolean on = s.tipsySway() && isTipsy(e.getKey(), now);
            // A recent hit steadies the sway.
            double target = on ? Tipsy.sway(tick, d.lastHit, now, s) : 0.0;
            double delta = target - d.swayApplied;
            if (on) anyone = true;
            // Changes under 0.01 degrees are skipped and stay pending.
            if (Math.abs(delta) < 0.01) continue;
            Player p = Bukkit.getPlayer(e.getKey());
            // A skipped player keeps swayApplied unchanged, so the turn is tried again on the next
            // run.
            if (p == null || p.isDead() || p.isInsideVehicle()) continue;
            Location loc = p.getLocation();
            p.setRotation(loc.getYaw() + (float) delta, loc.getPitch());
            d.swayApplied = target;
        }
        // Stops only after the loop, so in this last run every player already got their sway wound
        // back to zero, except those skipped.
        if (!anyone) stopSway();
    }

    // -------------------------------------------------------------------- niceties

    private String defectName(Player p, WineKind.Defect defect) {
        // A switch expression over the enum with no default, so a new Defect constant will not
        // compile until it has a message key here.
        String key = switch (defect) {
            case SLOWNESS -> "vineyard.defect.slowness";
            case PARANOIA -> "vineyard.defect.paranoia";
            case HUNGER -> "vineyard.defect.hunger";
            case NUMB_HANDS -> "vineyard.defect.numb-hands";
            case QUEASY -> "vineyard.defect.queasy";
            case WET_BURN -> "vineyard.defect.wet-burn";
        };
        return messages.msg(p, key);
    }

    /** Minutes and seconds, rounded up to the second. */
    static String clock(long ms) {
        // Rounds up to whole seconds: 61500 ms gives (61500 + 999) / 1000 = 62, shown as 1:02.
        // Large negative values clamp to 0:00; Locale.ROOT keeps the digits ASCII.
        long s = Math.max(0, (ms + 999) / 1000);
        return String.format(java.util.Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }
}

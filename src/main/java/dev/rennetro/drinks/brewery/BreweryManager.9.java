/*
 * Runs the tavern and drinking side of the brewery for online players, keeping per-player
 * drunkenness, discovery journals and hangover end times in memory. Tavern code builds the
 * daily-beer slot, sells it for emeralds and renders rumour and ranking text from the current
 * recipe book. Once startDrunkTask has scheduled it, a repeating task decays drunkenness, caches
 * each player's tier in chatTiers and applies random drunk effects. Event handlers then use that
 * state: chat is garbled from the cached tier, melee can miss, and hungover players are blinded by
 * nearby blasts, bells or damage.
 */
package dev.rennetro.drinks.brewery;
import dev.rennetro.drinks.host.DrinkHost;
import dev.rennetro.drinks.vineyard.VineyardManager;
import dev.rennetro.drinks.vineyard.WineDrinkers;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * The brewery and tavern: discovery journals, the daily beer, rumours, drunkenness and hangovers.
 *
 * <p>Threading: the {@code chatTiers} map is read off the server thread by the async chat
 * listener, hence the concurrent map.
 */
public final class BreweryManager implements Listener {

    private final JavaPlugin plugin;
    private final DrinkHost host;
    private final DrinkMarks marks;
    private final BrewItems items;
    private final PowerManager powers;
    /**
     * Not final, so methods read the current settings on each call; only the daily-beer memo keeps
     * a copy, and it notices a new recipe book by identity.
     */
    private BrewSettings settings = BrewSettings.defaults();

    /** Drunkenness per player. */
    private final Map<UUID, Drunkenness> drunk = new HashMap<>();
    /** Discovery journals per player; {@code journalsDirty} marks unsaved changes. */
    private final Map<UUID, Journal> journals = new HashMap<>();
    /**
     * Set to true by buyDaily and hudTip right after they change a journal, so the change can be
     * told apart from saved state.
     */
    private boolean journalsDirty;

    /** Chat prank hook; read from the async chat thread, hence volatile. */
    private volatile BiFunction<UUID, String, String> chatPrank;

    /** Daily-beer memo, keyed by day and recipe book so a new book rebuilds it. */
    private LocalDate dailyDay;
    /**
     * Compared with != against settings.book(), so any new book object forces a rebuild even if
     * its recipes are the same.
     */
    private RecipeBook dailyBook;
    private Recipe dailyRecipe;

    /** Today's daily beer from the configured pool, deterministic per first world's seed and day. */
    private Recipe dailyBeer() {
        BrewSettings.Tavern t = settings.tavern();
        LocalDate day = t.today();
        // On the first call dailyDay is null, so equals fails and the pick is always computed
        // once.
        if (!day.equals(dailyDay) || settings.book() != dailyBook) {
            // The seed comes from the first loaded world, or 0 when none is loaded. The same day,
            // seed and pool always give the same recipe, which may be null when the pool is empty.
            long seed = (Bukkit.getWorlds().isEmpty() ? 0 : Bukkit.getWorlds().get(0).getSeed());
            dailyRecipe = TavernRules.dailyBeer(day, seed,
                    TavernRules.pool(settings.book().recipes(), t.dailyCategories()));
            dailyDay = day;
            dailyBook = settings.book();
        }
        return dailyRecipe;
    }

    /** Daily slot: today's specialty, with the price and remaining purchases on the icon. */
    private void drawDaily(Inventory inv, Player p) {
        BrewSettings.Tavern t = settings.tavern();
        Recipe beer = dailyBeer();
        String day = t.today().toString();
        // Purchases are counted per day in the journal under the date string, so the count starts
        // fresh on a new day.
        int left = TavernRules.dailyLeft(t.dailyLimit(), journal(p.getUniqueId()).dailyOn(day));
        // A price of 0 counts as affordable through the second test. Math.max keeps the emerald
        // check at one or more, so a price of 0 never asks containsAtLeast about zero items.
        boolean money = p.getInventory().containsAtLeast(new ItemStack(Material.EMERALD),
                Math.max(1, t.dailyPrice())) || t.dailyPrice() == 0;

        // A beer the journal does not know yet keeps its name hidden, so buying it does not give
        // the recipe away.
        String name = beer == null
                ? msg(p, "brewery.tavern-daily-none")
                : (journal(p.getUniqueId()).knowsBeer(beer)
                ? msg(p, "brewery.tavern-daily", Map.of("beer", colourOf(beer) + msg(p, beer.nameKey())))
                : msg(p, "brewery.tavern-daily-unknown"));
        // Only shown on the disabled button. The first failing reason wins, in this order: no
        // beer, limit reached, not enough emeralds.
        String reason = beer == null ? msg(p, "brewery.tavern-daily-none")
                : left <= 0 ? msg(p, "brewery.tavern-daily-limit")
                : msg(p, "brewery.tavern-no-money", Map.of("price", Integer.toString(t.dailyPrice())));
        List<Component> lore = List.of(
                line(msg(p, "brewery.tavern-daily-lore",
                        Map.of("price", Integer.toString(t.dailyPrice()),
                                "stars", BrewRules.starBar(t.dailyQuality())))),
                line(msg(p, "brewery.tavern-daily-left",
                        Map.of("left", Integer.toString(left), "max", Integer.toString(t.dailyLimit())))));
        // All three must hold. For example, with limit 3 and 3 already bought today, left is 0 and
        // the slot stays disabled even with emeralds in hand.
        boolean ok = beer != null && left > 0 && money;
        ItemStack daily = button(ok, Material.HONEY_BOTTLE, name, lore, reason);
        // When the beer can be bought, the plain honey-bottle button is swapped for a glinting mug
        // in the beer's colour.
        if (ok) {
            boolean known = journal(p.getUniqueId()).knowsBeer(beer);
            daily = decorate(mugIcon(beer.rgb(), known), line("&a&l" + name), lore);
            ItemMeta meta = daily.getItemMeta();
            meta.setEnchantmentGlintOverride(true);
            daily.setItemMeta(meta);
        }
        inv.setItem(12, daily);
    }

    /** Buy today's daily beer: the daily limit, the emerald price, then a mug of the daily quality. */
    private void buyDaily(Player p) {
        BrewSettings.Tavern t = settings.tavern();
        Recipe beer = dailyBeer();
        String day = t.today().toString();
        Journal j = journal(p.getUniqueId());
        // The recipe and the limit are checked again at purchase time, since the inventory may
        // have been open across a day change.
        if (beer == null || TavernRules.dailyLeft(t.dailyLimit(), j.dailyOn(day)) <= 0) {
            p.sendMessage(line(msg(p, beer == null ? "brewery.tavern-daily-none" : "brewery.tavern-daily-limit")));
            deny(p);
            return;
        }
        // Lacking the price is denied with no chat message, unlike the limit case above.
        if (t.dailyPrice() > 0 && !p.getInventory().containsAtLeast(new ItemStack(Material.EMERALD), t.dailyPrice())) {
            deny(p);
            return;
        }
        // Emeralds are taken only after every check has passed, so a denied purchase never costs
        // anything.
        if (t.dailyPrice() > 0) {
            p.getInventory().removeItem(new ItemStack(Material.EMERALD, t.dailyPrice()));
        }
        BrewItems.Wort wort = new BrewItems.Wort(beer.combo(), t.dailyQuality(), 1, null, 0, false);
        ItemStack mug = marks.marked(items.mug(p, look(p, beer.combo()), wort, settings, true), (byte) 2);
        giveOrDrop(p, mug);
        // Records one purchase for today, so the next drawDaily or buyDaily sees one fewer left.
        j.recordDaily(day, 1);
        journalsDirty = true;
        p.sendMessage(line(msg(p, "brewery.tavern-daily-sold",
                Map.of("price", Integer.toString(t.dailyPrice())))));
        p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_YES, 0.8F, 1.0F);
    }

    /** One rumour group icon: a mug in the beer's colour, named only once the beer is known. */
    private ItemStack rumorEntry(Player p, Journal j, Journal.RumorGroup group) {
        Recipe r = settings.book().byId(group.recipeId());
        StringBuilder combo = new StringBuilder();
        // Aromas are joined with " + " and an unknown (null) aroma shows as "?". For example, a
        // known aroma followed by null gives its pretty name, then " + ?".
        for (String aroma : group.aromas()) {
            if (combo.length() > 0) combo.append(" + ");
            combo.append(aroma == null ? "?" : BrewItems.pretty(aroma));
        }
        // The name needs both a recipe that still exists in the current book and a journal that
        // knows it.
        boolean named = r != null && j.knowsBeer(r);
        String beer = named ? colourOf(r) + msg(p, r.nameKey()) : msg(p, "brewery.unknown-liquid");
        String family = r == null ? "" : msg(p, r.category().rumorKey());
        // When the rumour's recipe id is no longer in the book, the mug uses a fixed fallback
        // colour and the family line is empty.
        ItemStack item = decorate(mugIcon(r == null ? 0x8C7A5B : r.rgb(), named),
                line(msg(p, group.complete() ? "brewery.journal-rumor-full" : "brewery.journal-rumor")),
                ink(List.of(
                        line(msg(p, "brewery.journal-rumor-beer",
                                Map.of("beer", beer, "aromas", combo.toString()))),
                        line("&8" + family))));
        return item;
    }

    /** A single tavern rumour: the beer's family and one aroma, without naming the beer. */
    private String rumorText(Player p, Journal.Rumor rumor) {
        Recipe r = settings.book().byId(rumor.recipeId());
        // A rumour whose recipe has left the book keeps its aroma but loses its family.
        String family = r == null ? "" : msg(p, r.category().rumorKey());
        return msg(p, "brewery.rumor", Map.of("family", family, "aroma", BrewItems.pretty(rumor.aroma())));
    }

    /** The top ten journals: most known beers first, great beers found as tie-break. */
    public List<String> top(Player reader) {
        record Score(UUID id, int known, int great) {
        }
        List<Score> scores = new ArrayList<>();
        for (Map.Entry<UUID, Journal> e : journals.entrySet()) {
            int known = e.getValue().publicKnown(settings.book());
            // Journals with no public beers known are left out entirely, so they neither rank nor
            // count against the empty message.
            if (known > 0) {
                scores.add(new Score(e.getKey(), known, e.getValue().greatFound(settings.book())));
            }
        }
        // Sorted by known count descending, then great count descending. For example, A(5,1),
        // B(5,3), C(7,0) gives C, B, A. Full ties keep the map's iteration order.
        scores.sort((a, b) -> a.known() != b.known()
                ? Integer.compare(b.known(), a.known())
                : Integer.compare(b.great(), a.great()));
        List<String> lines = new ArrayList<>();
        lines.add(msg(reader, "brewery.top-title",
                Map.of("total", Integer.toString(settings.book().publicSize()))));
        // Caps the list at ten lines after the title, which is always present.
        for (int i = 0; i < Math.min(10, scores.size()); i++) {
            Score s = scores.get(i);
            lines.add(msg(reader, "brewery.top-line", Map.of(
                    "rank", Integer.toString(i + 1),
                    "player", BrewItems.nameOf(s.id().toString()),
                    "known", Integer.toString(s.known()),
                    "great", Integer.toString(s.great()))));
        }
        if (scores.isEmpty()) {
            lines.add(msg(reader, "brewery.top-empty"));
        }
        return lines;
    }

    // ------------------------------------------------------------------ drunkenness

    /** Last known tier per player; written by the drunk task, read by the async chat listener. */
    private final Map<UUID, DrunkRules.Tier> chatTiers = new ConcurrentHashMap<>();
    /** Hangover end times (epoch ms). */
    private final Map<UUID, Long> hangoverEnds = new HashMap<>();
    private final java.util.Random drunkRandom = new java.util.Random();
    private BukkitTask drunkTask;
    private int drunkRuns;
    /** The player's drunkenness tier; {@code SOBER} when not drunk or drunkenness is disabled. */
    DrunkRules.Tier tierOf(Player p) {
        Drunkenness d = drunk.get(p.getUniqueId());
        // Disabling drunkenness in settings reports SOBER even for players who still have a stored
        // level.
        return d != null && settings.drunk().enabled()
                ? DrunkRules.tier(d.level(), settings.drunk().thresholds())
                : DrunkRules.Tier.SOBER;
    }

    /** Default effect display mode; a journal's own mode overrides it. */
    private EffectRules.Mode hudMode = EffectRules.Mode.EFFECTS;

    EffectRules.Mode effectMode(Player p) {
        Journal j = journals.get(p.getUniqueId());
        // A null journal or a journal without its own mode falls back to the default through
        // modeFor.
        return EffectRules.modeFor(j == null ? null : j.hudMode(), hudMode);
    }

    /** Adds the drunkenness, hangover and wine effect slots the player should show. */
    private void drinkEffects(Player p, EffectRules.Desired d) {
        long now = System.currentTimeMillis();
        Drunkenness drunkness = drunk.get(p.getUniqueId());
        if (drunkness != null && settings.drunk().enabled() && drunkness.level() > 0) {
            // The slot lasts until the level decays to sober and grows stronger with the level.
            d.put(EffectRules.Slot.DRUNK, drunkness.msUntilSober(now, settings.drunkDecayMs()),
                    EffectRules.drunkAmplifier(drunkness.level()));
        }
        Long hangover = hangoverEnds.get(p.getUniqueId());
        if (hangover != null) {
            // The remaining time is taken from the stored end. An entry past its end is only
            // purged on the next tick, so this can be zero or negative.
            d.put(EffectRules.Slot.HANGOVER, hangover - now, 0);
        }
        VineyardManager vineyard = host.vineyard();
        // Without a vineyard or its drinker tracking, only the beer-side slots are added.
        if (vineyard == null || vineyard.drinkers() == null) {
            return;
        }
        WineDrinkers.Shown wine = vineyard.drinkers().shown(p.getUniqueId(), now);
        if (wine.wine() != null) {
            // The wine tier is shifted down by one to an amplifier, so tier 1 gives amplifier 0.
            d.put(EffectRules.wineSlot(wine.wine()), wine.wineMs(),
                    wine.tier() - 1);
        }
        if (wine.defect() != null) {
            d.put(EffectRules.defectSlot(wine.defect()), wine.defectMs(), 0);
        }
        if (wine.tipsyMs() > 0) {
            // Wine tipsiness reuses the DRUNK slot and its amplifier rule, fed with tipsy points
            // instead of beer drunkenness.
            d.put(EffectRules.Slot.DRUNK, wine.tipsyMs(),
                    EffectRules.drunkAmplifier(wine.tipsyPoints()));
        }
    }

    /** The HUD line showing the drunk tier, level and seconds until sober; null when sober. */
    BrewHud.Line drunkLine(Player p) {
        Drunkenness d = drunk.get(p.getUniqueId());
        DrunkRules.Tier tier = tierOf(p);
        // Also null when drunkenness is disabled, because tierOf then returns SOBER.
        if (d == null || tier == DrunkRules.Tier.SOBER) {
            return null;
        }
        long left = d.msUntilSober(System.currentTimeMillis(), settings.drunkDecayMs());
        return new BrewHud.Line(new HudRules.Entry("drunk",
                msg(p, tier.nameKey()) + " " + d.level(),
                (int) Math.min(Integer.MAX_VALUE, left / 1000)), null);
    }

    private void startDrunkTask() {
        // The null check keeps repeated calls from scheduling a second timer. A 10-tick delay and
        // period is twice a second at 20 ticks per second.
        if (drunkTask == null) {
            drunkTask = Bukkit.getScheduler().runTaskTimer(plugin, this::drunkTick, 10L, 10L);
        }
    }

    /** Twice a second: hangover expiry, decay, tier caching and drunk effects; the HUD every other run. */
    private void drunkTick() {
        drunkRuns++;
        // True on every other run, so the HUD is refreshed about once a second.
        boolean second = drunkRuns % 2 == 0;
        long now = System.currentTimeMillis();
        // Expired hangovers are purged on every run, before the early return, even when nobody is
        // drunk.
        hangoverEnds.values().removeIf(end -> end < now);
        // With no drunk players, the cache is cleared so async chat stops garbling, and the
        // per-player work is skipped.
        if (drunk.isEmpty()) {
            chatTiers.clear();
            return;
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            Drunkenness d = drunk.get(p.getUniqueId());
            if (d == null) {
                // A player with no entry drops any leftover cached tier. The HUD is refreshed only
                // when something was actually removed, so this happens once rather than every run.
                if (chatTiers.remove(p.getUniqueId()) != null) powers.refreshHud(p);
                continue;
            }
            // Decay runs before the tier is read, so the cached tier and the effects match the
            // current level.
            d.decay(now, settings.drunkDecayMs());
            DrunkRules.Tier tier = tierOf(p);
            // SOBER is cached too, so the chat listener sees players sober up.
            chatTiers.put(p.getUniqueId(), tier);
            if (second) {
                powers.refreshHud(p);
            }
            // Dead players and spectators keep their cached tier but get no physical effects.
            if (tier == DrunkRules.Tier.SOBER || p.isDead() || p.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            tierEffects(p, tier);
        }
    }

    private void tierEffects(Player p, DrunkRules.Tier tier) {
        java.util.Random r = drunkRandom;
        // Every roll below happens on each run, twice a second. For example, 1 in 50 is about one
        // nausea burst every 25 seconds.
        if (r.nextInt(50) == 0) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 50, 0, true, false, false));
        }
        if (r.nextInt(40) == 0 && p.isOnGround()) {
            p.setVelocity(p.getVelocity().setY(0.25));
            p.sendActionBar(line(msg(p, "brewery.hic")));
            p.getWorld().playSound(p.getLocation(), Sound.ENTITY_PLAYER_BURP, 0.5F, 1.8F);
        }
        // A sideways slide to the right or left, only where the landing check allows it.
        double drift = DrunkRules.drift(tier);
        if (drift > 0 && r.nextInt(3) == 0 && p.isOnGround() && !p.isFlying()) {
            org.bukkit.util.Vector side = p.getLocation().getDirection().setY(0);
            // Looking almost straight up or down leaves a near-zero horizontal vector, so the
            // drift is skipped rather than normalising nothing.
            if (side.lengthSquared() > 1.0E-4) {
                // (-z, 0, x) is perpendicular to the view on the ground plane, and the random sign
                // picks right or left. For example, facing (1,0,0) gives (0,0,1).
                side = new org.bukkit.util.Vector(-side.getZ(), 0, side.getX())
                        .normalize().multiply(r.nextBoolean() ? 1 : -1);
                org.bukkit.block.Block to = p.getLocation().add(side).getBlock();
                int drop = airBelow(to, 4);
                // Lava is looked for in the target block itself and in the block min(drop+1, 5)
                // beneath it.
                boolean lava = to.getRelative(org.bukkit.block.BlockFace.DOWN, Math.min(drop + 1, 5))
                        .getType() == Material.LAVA || to.getType() == Material.LAVA;
                if (DrunkRules.pushAllowed(drop, lava)) {
                    p.setVelocity(p.getVelocity().add(side.multiply(drift)));
                }
            }
        }
        if (tier.atLeast(DrunkRules.Tier.TOASTED) && r.nextInt(25) == 0) {
            powers.ghost(p);
        }
        // Refreshed every run with 40 ticks against a 10-tick period, so resistance stays on while
        // the player is at least DRUNK.
        if (tier.atLeast(DrunkRules.Tier.DRUNK)) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 40, 0, true, false, true));
        }
        if (tier == DrunkRules.Tier.WASTED) {
            if (r.nextInt(12) == 0) {
                p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 25, 0, true, false, false));
            }
            // The sleep roll only applies where sleepAllowed accepts the player's footing, lava
            // and deep-water state. Slowness at amplifier 9 for 60 ticks all but roots the player.
            if (r.nextInt(70) == 0 && DrunkRules.sleepAllowed(p.isOnGround(),
                    p.getLocation().getBlock().getType() == Material.LAVA, deepWater(p))) {
                p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 70, 0, true, false, false));
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 9, true, false, false));
                p.sendActionBar(line(msg(p, "brewery.drunk-sleep")));
            }
            if (r.nextInt(90) == 0) {
                dropHeld(p);
            }
        }
    }

    /** Open air straight below from {@code from}, capped at {@code max} passable blocks. */
    private static int airBelow(org.bukkit.block.Block from, int max) {
        int n = 0;
        org.bukkit.block.Block b = from;
        // Counting starts at from itself. For example, air, air, then stone gives 2, while a solid
        // or liquid from gives 0, and the result never exceeds max.
        while (n < max && b.isPassable() && !b.isLiquid()) {
            n++;
            b = b.getRelative(org.bukkit.block.BlockFace.DOWN);
        }
        return n;
    }

    /** True when the player's block and the one below it are both water. */
    private static boolean deepWater(Player p) {
        org.bukkit.block.Block b = p.getLocation().getBlock();
        // Two stacked water blocks count; a single water block over a floor does not.
        return b.getType() == Material.WATER
                && b.getRelative(org.bukkit.block.BlockFace.DOWN).getType() == Material.WATER;
    }

    /**
     * Drop the held item just ahead of the player (2 s pickup delay, the player as owner), only
     * where the landing check allows it.
     */
    private void dropHeld(Player p) {
        ItemStack held = p.getInventory().getItemInMainHand();
        if (held.getType().isAir()) return;
        org.bukkit.util.Vector ahead = p.getLocation().getDirection().setY(0);
        // A near-vertical view has no usable forward direction, so nothing is dropped.
        if (ahead.lengthSquared() < 1.0E-4) return;
        Location at = p.getLocation().add(ahead.normalize().multiply(1.2));
        org.bukkit.block.Block spot = at.getBlock();
        // Requiring a passable, non-liquid spot guarantees airBelow is at least 1, so flat is
        // never negative.
        if (!spot.isPassable() || spot.isLiquid()) return;
        int flat = airBelow(spot, 4) - 1;
        // The landing is the first block under the air column below spot. For example, spot air
        // with stone right beneath gives flat 0 and landing on that stone.
        org.bukkit.block.Block landing = spot.getRelative(org.bukkit.block.BlockFace.DOWN, flat + 1);
        boolean lava = landing.getType() == Material.LAVA || spot.getType() == Material.LAVA;
        if (!DrunkRules.dropAllowed(landing.getType().isSolid(), flat, lava)) return;
        // The hand is emptied before the drop so the stack is never in both places.
        p.getInventory().setItemInMainHand(null);
        org.bukkit.entity.Item item = p.getWorld().dropItem(spot.getLocation().add(0.5, 0.2, 0.5), held);
        // 40 ticks is the 2-second pickup delay.
        item.setPickupDelay(40);
        item.setOwner(p.getUniqueId());
        p.sendActionBar(line(msg(p, "brewery.drunk-drop")));
    }

    /** Slurred chat from the TOASTED tier on, and the hook the chat prank plugs into. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrunkChat(AsyncChatEvent event) {
        java.util.UUID id = event.getPlayer().getUniqueId();
        // The cached tier is read instead of the drunk map, which belongs to the server thread.
        // The value can lag by up to one task run.
        DrunkRules.Tier tier = chatTiers.get(id);
        boolean garble = tier != null && tier.atLeast(DrunkRules.Tier.TOASTED);
        // The volatile field is read once, so the null check and the call use the same hook.
        BiFunction<UUID, String, String> prank = chatPrank;
        if (!garble && prank == null) {
            return;
        }
        // Rewriting goes through plain text, so a replaced message loses its formatting and click
        // events.
        String plain = PlainTextComponentSerializer.plainText().serialize(event.message());
        String out = prank == null ? plain : prank.apply(id, plain);
        if (out == null) {
            out = plain; // a prank returning null keeps the original message.
        }
        if (garble) {
            // A new Random is made per message rather than sharing drunkRandom with the
            // server-thread task.
            out = dev.rennetro.drinks.brewery.DrunkRules.garble(out, new java.util.Random());
        }
        // An untouched message is left as the original component, keeping its formatting.
        if (garble || !out.equals(plain)) {
            event.message(net.kyori.adventure.text.Component.text(out));
        }
    }

    /** Drunk whiffs: melee hits may miss; the cancelled hit deals nothing and plays the no-damage sound. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrunkBlow(EntityDamageByEntityEvent event) {
        // Only direct melee (ENTITY_ATTACK) can whiff. DrunkRules.misses weighs the tier and
        // configured percent against a roll in [0, 1).
        if (event.getDamager() instanceof Player p
                && event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && DrunkRules.misses(tierOf(p), settings.drunk().missPercent(), drunkRandom.nextDouble())) {
            event.setCancelled(true);
            p.getWorld().playSound(p.getLocation(), Sound.ENTITY_PLAYER_ATTACK_NODAMAGE, 0.8F, 1.0F);
        }
    }

    private void dazzle(Player p) {
        Long end = hangoverEnds.get(p.getUniqueId());
        // The end time is checked because an expired entry lingers until the next tick purges it.
        // Each shock gives 1 second (20 ticks) of blindness.
        if (end != null && end >= System.currentTimeMillis()) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 20, 0, true, false, false));
        }
    }

    /** The hangover "shock": an explosion within 24 blocks dazzles. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHangoverBoom(EntityExplodeEvent event) {
        // No hangovers means no per-player distance checks at all.
        if (hangoverEnds.isEmpty()) return;
        for (Player p : event.getLocation().getWorld().getPlayers()) {
            // Squared distance against 24 * 24 = 576 avoids a square root. Only players in the
            // explosion's world are checked.
            if (p.getLocation().distanceSquared(event.getLocation()) <= 24 * 24) dazzle(p);
        }
    }

    /** The hangover "shock": a bell rung within 24 blocks dazzles. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHangoverBell(org.bukkit.event.block.BellRingEvent event) {
        if (hangoverEnds.isEmpty()) return;
        org.bukkit.Location at = event.getBlock().getLocation();
        for (Player p : at.getWorld().getPlayers()) {
            if (p.getLocation().distanceSquared(at) <= 24 * 24) dazzle(p);
        }
    }

    /** The hangover "shock": taking damage dazzles. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHangoverHit(EntityDamageEvent event) {
        // MONITOR with ignoreCancelled means cancelled damage never dazzles.
        if (!hangoverEnds.isEmpty() && event.getEntity() instanceof Player p) dazzle(p);
    }

    /** The player's HUD anchoring: the default layout, then the journal's own overrides. */
    private BrewHud.Layout hudLayout(Player p) {
        BrewHud.Layout base = powers.defaultLayout(p);
        Journal j = journals.get(p.getUniqueId());
        if (j == null) {
            return base;
        }
        // Side, offset and top come from the journal when it sets them; the size limit, header and
        // board title always come from the default.
        return new BrewHud.Layout(HudRules.sideFor(j.hudSide(), base.side()),
                j.hudOffset() == null ? base.offset() : j.hudOffset(),
                j.hudTop() == null ? base.topOffset() : j.hudTop(),
                base.max(), base.header(), base.boardTitle());
    }

    /** Send the one-time clickable HUD tip, unless the HUD is centred. */
    private void hudTip(Player p) {
        if (hudLayout(p).side() == HudRules.Side.CENTER) {
            return;
        }
        // takeHudTip reports whether the tip was still pending, so each journal gets the tip only
        // once.
        if (!journal(p.getUniqueId()).takeHudTip()) {
            return;
        }
        // Marked dirty because taking the tip changed the journal, even though nothing else did.
        journalsDirty = true;
        p.sendMessage(line(msg(p, "brewery.hud-tip"))
                .clickEvent(ClickEvent.runCommand("/ht brew hud test"))
                .hoverEvent(HoverEvent.showText(line(msg(p, "brewery.hud-tip-hover")))));
    }

}

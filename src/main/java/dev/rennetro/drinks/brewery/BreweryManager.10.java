/*
 * Runs the brewing side of the game as a Bukkit listener. Per-vessel state (worts, casks, locks,
 * gauge entities) is keyed by a world:x:y:z spot string, and per-player state (drunkenness,
 * journals, hangover end times, chat tiers, wheat-hint times) is keyed by UUID. Commands and event
 * handlers read the current BrewSettings and change these maps. Journal edits only set
 * journalsDirty, and cask edits call changed(). Player-facing text goes through msg, which looks
 * up a key for the reading player, and then through line, which turns it into a Component.
 */
package dev.rennetro.drinks.brewery;
import dev.rennetro.drinks.host.DrinkHost;
import dev.rennetro.drinks.host.DrinkTown;
import dev.rennetro.drinks.text.DrinkMessages;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class BreweryManager implements Listener {
    private final JavaPlugin plugin;
    private final DrinkHost host;
    private final DrinkMessages messages;
    private final BrewItems items;
    private final PowerManager powers;
    private final VodkaManager vodka;
    /**
     * Starts from the defaults so handlers work before anything else is loaded; the field is not
     * final, so it can be replaced later.
     */
    private BrewSettings settings = BrewSettings.defaults();
    /**
     * Keyed by spot string; LinkedHashMap keeps the order in which entries were added when the map
     * is iterated.
     */
    private final Map<String, BrewItems.Wort> worts = new LinkedHashMap<>();
    private final Map<String, Cask> casks = new LinkedHashMap<>();
    /**
     * Maps a spot to the UUID holding it; closeViewers drops the entry after closing every
     * viewer's inventory.
     */
    private final Map<String, UUID> locks = new HashMap<>();
    private final Map<UUID, Drunkenness> drunk = new HashMap<>();
    private final Map<UUID, Journal> journals = new HashMap<>();
    /**
     * Wall-clock milliseconds of each player's last held-wheat hint, kept only in memory and used
     * by onHoldWheat to throttle the hint.
     */
    private final Map<UUID, Long> wheatHinted = new HashMap<>();
    /**
     * Maps a spot to a gauge entity's UUID; forget(spot) removes the entry and passes that UUID to
     * removeEntity.
     */
    private final Map<String, UUID> gauges = new HashMap<>();
    /**
     * Set to true after every journal change in this class; nothing here clears it.
     */
    private boolean journalsDirty;

    /** Current drunk tier per player. */
    private final Map<UUID, DrunkRules.Tier> chatTiers = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Wall-clock millisecond at which each player's hangover ends; milk moves it earlier and
     * soberUp removes it.
     */
    private final Map<UUID, Long> hangoverEnds = new HashMap<>();


    // ================================================================
    // Soberness, milk, and gifts
    // ================================================================

    /**
     * The HUD subcommands: panel side, offset, top lines, display mode and
     * resource pack checks. Settings are kept in the player's journal.
     */
    public void hudCommand(Player p, String[] args) {
        // The journal is fetched once so every branch below edits the same object.
        Journal j = journal(p.getUniqueId());
        // A missing subcommand becomes the empty string, which matches no case and falls to the
        // usage message.
        String sub = args.length < 2 ? "" : args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "centre", "center", "centro" -> {
                j.setHudSide(HudRules.Side.CENTER);
                p.sendMessage(line(msg(p, "brewery.hud-set-center")));
            }
            case "droite", "right", "destra" -> {
                // The boolean overload means left when true, so right passes false.
                j.setHudSide(false);
                p.sendMessage(line(msg(p, "brewery.hud-set-right")));
            }
            case "gauche", "left", "sinistra" -> {
                j.setHudSide(true);
                p.sendMessage(line(msg(p, "brewery.hud-set-left")));
            }
            case "decalage", "décalage", "offset" -> {
                // A missing or non-numeric value gives null, which prints the usage and returns
                // before the journal is marked dirty.
                Integer n = args.length < 3 ? null : intOf(args[2]);
                if (n == null) {
                    p.sendMessage(line(msg(p, "brewery.hud-usage")));
                    return;
                }
                j.setHudOffset(n);
                // Echoes j.hudOffset() read back after the set, so the message shows the value the
                // journal stored rather than the raw argument.
                p.sendMessage(line(msg(p, "brewery.hud-set-offset",
                        Map.of("offset", Integer.toString(j.hudOffset())))));
            }
            case "haut", "top", "alto" -> {
                Integer n = args.length < 3 ? null : intOf(args[2]);
                if (n == null) {
                    p.sendMessage(line(msg(p, "brewery.hud-usage")));
                    return;
                }
                j.setHudTop(n);
                p.sendMessage(line(msg(p, "brewery.hud-set-top",
                        Map.of("lines", Integer.toString(j.hudTop())))));
            }
            case "reset" -> {
                j.resetHud();
                p.sendMessage(line(msg(p, "brewery.hud-reset")));
            }
            // offset computed from the GUI scale (1 to 4)
            case "auto" -> {
                Integer scale = args.length < 3 ? null : intOf(args[2]);
                // Only GUI scales 1 to 4 are accepted; for example, "auto 5" or "auto x" only
                // shows the help.
                if (scale == null || scale < 1 || scale > 4) {
                    p.sendMessage(line(msg(p, "brewery.hud-auto-help")));
                    return;
                }
                // A centered panel has no side offset, so auto is refused there and nothing is
                // saved.
                if (hudLayout(p).side() == HudRules.Side.CENTER) {
                    p.sendMessage(line(msg(p, "brewery.hud-auto-center")));
                    return;
                }
                int offset = HudRules.autoOffset(scale, 1_920, 4);
                // Stored exactly like a manual offset, so a later offset or reset command replaces
                // it.
                j.setHudOffset(offset);
                p.sendMessage(line(msg(p, "brewery.hud-auto-set",
                        Map.of("scale", Integer.toString(scale),
                               "offset", Integer.toString(offset)))));
            }
            case "effets", "effects", "effetti", "liste", "list", "lista",
                 "les-deux", "both", "entrambi" -> {
                // Nine aliases collapse into three modes; the switch expression below has no
                // default, so a new Mode constant will not compile until it gets a message key.
                EffectRules.Mode mode = EffectRules.Mode.parse(sub);
                j.setHudMode(mode);
                p.sendMessage(line(msg(p, switch (mode) {
                    case EFFECTS -> "brewery.hud-mode-effects";
                    case LIST -> "brewery.hud-mode-list";
                    case BOTH -> "brewery.hud-mode-both";
                })));
                // Only a warning: the chosen mode is still saved even when the player has no
                // resource pack.
                if (mode != EffectRules.Mode.LIST && !powers.hasPack(p)) {
                    // the effect display needs the resource pack
                    p.sendMessage(line(msg(p, "brewery.hud-mode-no-pack")));
                }
            }
            case "test" -> {
                // Test and state change nothing in the journal, so they return early and skip the
                // dirty flag and the HUD refresh.
                powers.testHud(p, 20);
                p.sendMessage(line(msg(p, "brewery.hud-test")));
                p.sendMessage(line(msg(p, powers.hasPack(p)
                        ? "brewery.hud-pack-seen"
                        : "brewery.hud-pack-unseen")));
                return;
            }
            case "etat", "state", "stato" -> {
                p.sendMessage(line(msg(p, powers.hasPack(p)
                        ? "brewery.hud-pack-seen"
                        : "brewery.hud-pack-unseen")));
                return;
            }
            default -> {
                p.sendMessage(line(msg(p, "brewery.hud-usage")));
                return;
            }
        }
        // Reached only by branches that changed the journal: marks it for saving and redraws the
        // HUD so the change shows at once.
        journalsDirty = true;
        powers.refreshHud(p);
    }

    private static Integer intOf(String s) {
        try {
            // Surrounding spaces are trimmed first, so " 12 " gives 12; non-numbers and values
            // outside the int range such as 99999999999 throw and give null.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Clears all drunkenness, hangover and potion effects of a player,
     * including those of the vodka and vineyard drinks.
     */
    public void soberUp(Player p) {
        powers.cure(p);
        // Clears this class's drunkenness, hangover end and chat tier for the player after
        // powers.cure.
        drunk.remove(p.getUniqueId());
        hangoverEnds.remove(p.getUniqueId());
        chatTiers.remove(p.getUniqueId());
        // Loops over a copy of the effects, so removing one never changes the collection being
        // read; every potion effect goes, not only those from drinks.
        for (org.bukkit.potion.PotionEffect effect : new ArrayList<>(p.getActivePotionEffects())) {
            p.removePotionEffect(effect.getType());
        }
        vodka.soberUp(p);
        var vineyard = host.vineyard();
        // The vineyard and its drinkers are optional, so both are null-checked before its drinkers
        // are sobered up.
        if (vineyard != null && vineyard.drinkers() != null) {
            vineyard.drinkers().soberUp(p);
        }
        // Redrawn last so the HUD reflects the fully cleared state.
        powers.refreshHud(p);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeathSoberUp(PlayerDeathEvent event) {
        // death clears all drink effects when configured
        if (settings.gifts().resetOnDeath()) {
            // Runs at MONITOR priority, after other listeners, and only when resetOnDeath is
            // configured.
            soberUp(event.getEntity());
        }
    }

    /**
     * Drinking milk takes the configured number of seconds off the current
     * drunkenness and off the remaining hangover.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMilk(org.bukkit.event.player.PlayerItemConsumeEvent event) {
        if (event.getItem().getType() != Material.MILK_BUCKET) return;
        Player p = event.getPlayer();
        // powers.cure runs on every milk bucket, even when the player is neither drunk nor hung
        // over.
        powers.cure(p);
        // The 1000L keeps the multiplication in long arithmetic.
        long milkMs = settings.drunk().milkSeconds() * 1000L;
        boolean helped = false;
        // cut the drunkenness
        Drunkenness d = drunk.get(p.getUniqueId());
        if (d != null && d.level() > 0) {
            // Moves the drunkenness forward by the milk time, as if that much time had passed.
            d.advance(milkMs);
            helped = true;
        }
        // cut the hangover's remaining time
        Long end = hangoverEnds.get(p.getUniqueId());
        long now = System.currentTimeMillis();
        if (end != null && end > now) {
            // Example: 90 s of hangover left and 30 s of milk give left = 60000 ms, so 1200 ticks;
            // if the milk time exceeds what is left, left is 0 and the hangover ends now.
            long left = Math.max(0, end - now - milkMs);
            hangoverEnds.put(p.getUniqueId(), now + left);
            // 50 ms per server tick.
            int ticks = (int) (left / 50);
            helped = true;
            // the milk clears all effects, so the shortened hangover is reapplied next tick
            if (ticks > 0) {
                // Scheduled for the next tick because the milk clears effects when it is drunk; an
                // offline player is skipped, and both effects use amplifier 0.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!p.isOnline()) return;
                    p.addPotionEffect(new org.bukkit.potion.PotionEffect(
                            org.bukkit.potion.PotionEffectType.MINING_FATIGUE, ticks, 0));
                    p.addPotionEffect(new org.bukkit.potion.PotionEffect(
                            org.bukkit.potion.PotionEffectType.SLOWNESS, ticks, 0));
                });
            }
        }
        // The message is sent only when drunkenness or a hangover was actually shortened.
        if (helped) p.sendActionBar(line(msg(p, "brewery.milk-cured",
                Map.of("seconds", Integer.toString(settings.drunk().milkSeconds())))));
    }

    // ================================================================
    // Gifts
    // ================================================================

    /**
     * Shows a hint when a player holds plain wheat, at most once per the
     * configured number of minutes.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHoldWheat(org.bukkit.event.player.PlayerItemHeldEvent event) {
        Player p = event.getPlayer();
        // Reads the item in the new slot straight from the inventory.
        ItemStack held = p.getInventory().getItem(event.getNewSlot());
        int minutes = settings.gifts().wheatHintMinutes();
        // The hint is off when brewing is disabled or the interval is zero or negative.
        if (!settings.enabled() || minutes <= 0) return;
        // Malt is also a wheat item, so it is excluded through items.isMalt.
        if (held == null || held.getType() != Material.WHEAT || items.isMalt(held)) return;
        long now = System.currentTimeMillis();
        Long last = wheatHinted.get(p.getUniqueId());
        // Example: with 5 minutes the window is 300000 ms, so holding wheat again within that time
        // shows nothing.
        if (last != null && now - last < minutes * 60_000L) return;
        wheatHinted.put(p.getUniqueId(), now);
        p.sendActionBar(line(msg(p, "brewery.wheat-hint")));
    }

    /**
     * The first time a player picks up plain wheat, tells them once; the
     * journal records that the hint was given.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickWheat(org.bukkit.event.entity.EntityPickupItemEvent event) {
        if (!settings.enabled()) return;
        if (!(event.getEntity() instanceof Player p)) return;
        ItemStack stack = event.getItem().getItemStack();
        if (stack.getType() != Material.WHEAT || items.isMalt(stack)) return;
        // Goes on only when takeWheatHint returns true; that call changed the journal, hence the
        // dirty flag.
        if (!journal(p.getUniqueId()).takeWheatHint()) return;
        journalsDirty = true;
        p.sendMessage(line(msg(p, "brewery.wheat-first")));
    }

    // ================================================================
    // The book, the stick, the brewmaster's kit
    // ================================================================

    /** Everything a brewer needs to start. */
    public void giveKit(Player p) {
        // The whole kit is built first and then handed out piece by piece; anything that does not
        // fit is dropped at the player's feet.
        List<ItemStack> kit = new ArrayList<>();
        kit.add(items.malt(12));
        kit.add(new ItemStack(Material.SUGAR, 4));
        kit.add(new ItemStack(Material.HONEYCOMB, 2));
        kit.add(new ItemStack(Material.BROWN_MUSHROOM, 4));
        kit.add(new ItemStack(Material.BUCKET, 3));
        kit.add(new ItemStack(Material.GLASS_BOTTLE, 16));
        kit.add(items.emptyMug(6));
        kit.add(items.emptyBigTankard(p, 1, settings.extras().bigTankardPortions()));
        kit.add(new ItemStack(Material.CAULDRON, 1));
        kit.add(new ItemStack(Material.CAMPFIRE, 1));
        kit.add(new ItemStack(Material.BARREL, 3));
        kit.add(new ItemStack(Material.WATER_BUCKET, 1));
        for (ItemStack stack : kit) giveOrDrop(p, stack);
    }

    /** Gives two of each aroma item in the book; returns how many kinds were given. */
    public int giveAromas(Player p) {
        int given = 0;
        for (String aroma : settings.book().aromas()) {
            Material m = Material.matchMaterial(aroma);
            // Book names that match no material, or match a material that is not an item, are
            // skipped and not counted.
            if (m == null || !m.isItem()) continue;
            // Capped by the max stack size, so an item that stacks to 1 gives just one.
            giveOrDrop(p, new ItemStack(m, Math.min(m.getMaxStackSize(), 2)));
            given++;
        }
        return given;
    }

    /**
     * Admin stick on a cask: ends the fermentation, or the ageing when the
     * brew is already fermented. Anything else is refused.
     */
    private void hurry(Player p, Block block, String spot, Cask cask) {
        // Admins only; others get the denial message and the bass sound, and the cask is left
        // untouched.
        if (!p.hasPermission("tavernvine.admin")) {
            p.sendMessage(line(msg(p, "brewery.stick-denied")));
            deny(p);
            return;
        }
        long now = System.currentTimeMillis();
        // Durations come from this block through fermentOf and ageOf, and both are passed to
        // phase.
        long ferment = fermentOf(block, cask);
        long age = ageOf(block);
        // A fermenting cask finishes fermenting; a ready cask skips its ageing; any other phase is
        // refused without calling changed().
        switch (cask.phase(now, ferment, age)) {
            case FERMENTING -> {
                cask.finishFermentation(now, ferment);
                p.sendMessage(line(msg(p, "brewery.stick-ready")));
            }
            case READY -> {
                cask.skip(now, ferment, age);
                p.sendMessage(line(msg(p, "brewery.stick-aged")));
            }
            default -> {
                // nothing left to hurry
                p.sendMessage(line(msg(p, "brewery.stick-nothing")));
                deny(p);
                return;
            }
        }
        // After either change, the cask is marked changed, then its label and gauge are rebuilt
        // before the sound and particles play.
        changed();
        label(spot, block, barrelLabel(block, cask, now));
        gauge(spot, block, cask);
        block.getWorld().playSound(block.getLocation(),
                org.bukkit.Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.2f);
        // The 0.5, 1.1, 0.5 offset puts the particles just above the centre of the block's top
        // face.
        block.getWorld().spawnParticle(org.bukkit.Particle.HAPPY_VILLAGER,
                block.getLocation().add(0.5, 1.1, 0.5), 12, 0.35, 0.25, 0.35, 0);
    }

    /** Gives the admin master stick. */
    public void giveStick(Player p) {
        giveOrDrop(p, items.masterStick(p));
    }

    /** Skips fermentation and ageing of the cask the player is looking at. */
    public boolean skipTargeted(Player p) {
        // Looks up to 6 blocks away; returns false when no block is targeted or no cask, or only
        // an empty one, is there.
        Block block = p.getTargetBlockExact(6);
        if (block == null) return false;
        Cask cask = casks.get(spotOf(block));
        if (cask == null || cask.empty()) return false;
        // Durations come straight from settings rather than from the block, and the skip runs
        // whatever phase the cask is in.
        cask.skip(System.currentTimeMillis(), settings.fermentMs(cask.brew()),
                settings.ageMs());
        changed();
        return true;
    }

    /**
     * Teaches one recipe, or the whole book when the id is null or
     * {@code all}. Returns how many were newly added, -1 for an unknown
     * recipe.
     */
    public int discover(UUID player, String recipeId) {
        Journal j = journal(player);
        int added;
        // A null id or "all" (in any case) teaches the whole book; any other id is lowercased
        // before the lookup.
        if (recipeId != null && !recipeId.equalsIgnoreCase("all")) {
            Recipe r = settings.book().byId(recipeId.toLowerCase(Locale.ROOT));
            // An unknown id returns -1 before the journal is marked dirty.
            if (r == null) return -1;
            boolean knew = j.knowsBeer(r);
            j.learn(r);
            // learn is called even for a known recipe; the result is 1 only if it was new.
            added = knew ? 0 : 1;
        } else {
            added = j.learnAll(settings.book());
        }
        // Marked dirty even when nothing new was learned.
        journalsDirty = true;
        return added;
    }

    /** Clears a player's journal. */
    public void forget(UUID player) {
        // Uses get rather than journal(...), so a player with no loaded journal is left alone.
        Journal j = journals.get(player);
        if (j == null) return;
        j.clear();
        journalsDirty = true;
    }

    public List<String> recipeIds() {
        List<String> ids = new ArrayList<>();
        // Ids come back in the book's order.
        for (Recipe r : settings.book().recipes()) ids.add(r.id());
        return ids;
    }

    /** An online player by exact name, else a cached one who has played before. */
    public static OfflinePlayer findPlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        // An online exact match wins; otherwise only a cached player who has played before counts,
        // and anyone else gives null.
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        return cached != null && cached.hasPlayedBefore() ? cached : null;
    }

    // ================================================================
    // Ingredient maths, handed down to the pure rules
    // ================================================================

    /** The held amount of one ingredient slot, 0 when empty. */
    private static int count(CauldronMenu menu, int index) {
        ItemStack stack = menu.ingredients[index];
        return stack == null ? 0 : stack.getAmount();
    }

    private static boolean isHoney(ItemStack stack) {
        // Decided by BrewRules from the material name; null is never honey.
        return stack != null && BrewRules.isHoney(stack.getType().name());
    }

    /** Takes up to n items from a slot, clearing the slot when it runs out. */
    private static ItemStack take(CauldronMenu menu, int index, int n) {
        ItemStack stack = menu.ingredients[index];
        // The slot must hold a stack. Example: 5 items and n = 3 take 3 and leave 2; 2 items and n
        // = 3 take 2 and empty the slot.
        ItemStack taken = stack.clone();
        taken.setAmount(Math.min(n, stack.getAmount()));
        if (stack.getAmount() <= n) {
            menu.ingredients[index] = null;
        } else {
            stack.setAmount(stack.getAmount() - n);
        }
        return taken;
    }

    private static boolean hasFire(Block cauldron) {
        Block below = cauldron.getRelative(BlockFace.DOWN);
        // Only a campfire or soul campfire directly below counts, and it must also be lit.
        if (below.getType() != Material.CAMPFIRE && below.getType() != Material.SOUL_CAMPFIRE) {
            return false;
        }
        org.bukkit.block.data.BlockData data = below.getBlockData();
        return data instanceof org.bukkit.block.data.Lightable lightable && lightable.isLit();
    }

    /** Whether the cauldron holds water at its full level. */
    private static boolean fullWater(Block cauldron) {
        if (cauldron.getType() != Material.WATER_CAULDRON) return false;
        org.bukkit.block.data.BlockData data = cauldron.getBlockData();
        // A partly filled water cauldron is not enough; the level must reach its maximum.
        return data instanceof org.bukkit.block.data.Levelled levelled
                && levelled.getLevel() >= levelled.getMaximumLevel();
    }

    // ================================================================
    // Barrel access
    // ================================================================

    private int capacityOf(Block barrel) {
        // The block is not consulted, so every barrel gets the same configured capacity.
        return settings.barrelCapacity();
    }

    /** Whether the claim at the block refuses this player, as the host decides. */
    private boolean claimRefuses(Player player, Block block) {
        return host.claimRefuses(player, block);
    }

    private boolean claimAllows(Player player, Block block) {
        return host.claimAllows(player, block);
    }

    /** You brewed it, you are an admin, or you share a town. */
    private boolean mayUse(Player player, String brewer) {
        // A null brewer counts as owned by anyone; otherwise the player's UUID string must match
        // exactly.
        boolean owner = brewer == null || player.getUniqueId().toString().equals(brewer);
        // Town ids are null for townless players or unreadable brewer strings; BrewRules weighs
        // these with admin rights and ownership.
        return BrewRules.mayUse(
                player.hasPermission("tavernvine.admin"), owner,
                townIdOf(brewer), townIdOf(player.getUniqueId().toString()));
    }

    /** The id of the town a brewer (by uuid string) belongs to, if any. */
    private String townIdOf(String playerId) {
        DrinkTown town = townOf(playerId);
        return town == null ? null : town.id();
    }

    /** The town a brewer (by uuid string) belongs to, if any. */
    private DrinkTown townOf(String playerId) {
        if (playerId == null) return null;
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed string, which is
            // turned into no town.
            return host.townOf(java.util.UUID.fromString(playerId));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The access message naming the brewer's town, or the brewer when townless. */
    private String accessText(Player p, String key, String townKey, String brewer) {
        DrinkTown town = townOf(brewer);
        // With a town, the town message and the town name are used; otherwise the plain message
        // names the brewer.
        return town != null
                ? msg(p, townKey, Map.of("town", town.name()))
                : msg(p, key, Map.of("brewer", BrewItems.nameOf(brewer)));
    }

    /** Drops everything kept for a spot: wort, cask, label, liquid and gauge. */
    private void forget(String spot) {
        // changed() runs only when a wort or a cask was really stored here; the label, liquid and
        // gauge are removed in every case.
        boolean had = worts.remove(spot) != null;
        Cask cask = casks.remove(spot);
        if (had || cask != null) changed();
        removeLabel(spot);
        removeLiquid(spot);
        removeEntity(gauges.remove(spot));
    }

    /** Close anyone paging a vessel that's about to change or vanish. */
    private void closeViewers(String spot) {
        // Every online player viewing this spot is closed out before the lock is released.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (viewing(player, spot)) player.closeInventory();
        }
        locks.remove(spot);
    }

    // ================================================================
    // Inventory helpers
    // ================================================================

    private static boolean hasPlainBucket(Player p) {
        for (ItemStack s : p.getInventory().getStorageContents()) {
            // Only a bucket with no item meta counts, so custom buckets are ignored; armor and
            // offhand slots are not searched.
            if (s != null && s.getType() == Material.BUCKET && !s.hasItemMeta()) return true;
        }
        return false;
    }

    private static void removePlainBucket(Player p) {
        ItemStack[] contents = p.getInventory().getStorageContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack s = contents[i];
            if (s != null && s.getType() == Material.BUCKET && !s.hasItemMeta()) {
                // Takes exactly one bucket from the first plain stack and empties the slot when it
                // reaches zero; index i of the storage contents is used as the inventory slot.
                s.setAmount(s.getAmount() - 1);
                p.getInventory().setItem(i, s.getAmount() <= 0 ? null : s);
                return;
            }
        }
    }

    private static void giveOrDrop(Player p, ItemStack stack) {
        // Null and air stacks are ignored; whatever addItem cannot fit is dropped at the player's
        // location.
        if (stack == null || stack.getType().isAir()) return;
        for (ItemStack rest : p.getInventory().addItem(stack).values()) {
            p.getWorld().dropItemNaturally(p.getLocation(), rest);
        }
    }

    private static void deny(Player p) {
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.7f);
    }

    // ================================================================
    // Shared tiny helpers
    // ================================================================

    private static boolean loaded(Block block) {
        // Shifting by 4 turns block coordinates into chunk coordinates and rounds negatives down:
        // x = -1 gives chunk -1, x = 31 gives chunk 1.
        return block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4);
    }

    static String spotOf(Block block) {
        return BreweryState.spot(block.getWorld().getName(),
                block.getX(), block.getY(), block.getZ());
    }

    private static Block blockAt(String spot) {
        String[] parts = spot.split(":");
        // Expects world:x:y:z; a wrong part count (a world name holding ':' included), an unknown
        // world or a non-integer coordinate gives null.
        if (parts.length != 4) return null;
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) return null;
        try {
            return world.getBlockAt(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String msg(Player reader, String key) {
        return messages.msg(reader, key);
    }

    private String msg(Player reader, String key, Map<String, String> placeholders) {
        return messages.msg(reader, key, placeholders);
    }

    private static Component line(String raw) {
        return BrewItems.line(raw);
    }

    /**
     * Name and lore on an item, with the attribute and additional tooltips
     * hidden.
     */
    private static ItemStack decorate(ItemStack stack, Component name, List<Component> lore) {
        ItemMeta meta = stack.getItemMeta();
        // A stack without meta comes back unchanged; lore is only set when non-empty, so any
        // existing lore stays otherwise.
        if (meta == null) return stack;
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        meta.displayName(name);
        if (lore != null && !lore.isEmpty()) meta.lore(lore);
        stack.setItemMeta(meta);
        return stack;
    }

}

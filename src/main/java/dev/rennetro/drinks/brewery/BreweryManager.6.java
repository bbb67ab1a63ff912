/*
 * Keeps per-block brewery state for a Bukkit server and guards it through server events. Wort sits
 * at cauldron spots and aged beer sits in casks at barrel spots, both keyed by the string from
 * spotOf. Pouring a wort bucket onto an empty barrel starts or tops up a cask. Break, explosion,
 * piston, hopper and bucket handlers keep those blocks and items from being changed by vanilla
 * rules, and a real break or blast clears the spot's state. Drinking a mug looks its brew up in
 * the recipe book and applies a power, potion effects or nausea, counting several mugs together.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.host.DrinkHost;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerBucketEntityEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Every handler reads or clears the spot-keyed collections below, so when a block goes away its
 * spot has to leave worts, casks, locks and the decoration set together.
 */
public final class BreweryManager implements Listener {
    private final JavaPlugin plugin;
    private final DrinkHost host;
    private final DrinkMarks marks;
    private final BrewItems items;
    private final PowerManager powers;
    private final VodkaManager vodka;
    /**
     * Not final and read at call time, so pouring and drinking always use whatever settings are
     * current.
     */
    private BrewSettings settings = BrewSettings.defaults();
    /**
     * Spots holding wort; the piston, cauldron-level and break handlers refuse changes to any spot
     * found here.
     */
    private final Map<String, BrewItems.Wort> worts = new LinkedHashMap<>();
    private final Map<String, Cask> casks = new LinkedHashMap<>();
    /**
     * Spot to the UUID of the player holding that spot's menu; unlock releases an entry only for
     * that same player.
     */
    private final Map<String, UUID> locks = new HashMap<>();
    /**
     * One pending break per player: the last spot they were warned about and the epoch
     * milliseconds of that warning.
     */
    private final Map<UUID, PendingBreak> pendingBreaks = new HashMap<>();
    /**
     * Spots already decorated; beerBarrelAt counts a dressed spot as a beer barrel even when its
     * cask is empty.
     */
    private final Set<String> dressed = new LinkedHashSet<>();
    /**
     * Lets BrewRules.holdsBeer look up a cask without being handed the map itself.
     */
    private final Function<String, Cask> caskAtSpot = spot -> casks.get(spot);
    /**
     * Tap yaw per spot, taken from the pouring player the first time a spot is dressed.
     */
    private final Map<String, Integer> facings = new HashMap<>();

    /**
     * at holds System.currentTimeMillis() from the warning, compared against the five second
     * window in onBreak.
     */
    private record PendingBreak(String spot, long at) {}

    /**
     * A new cask may start only in a barrel that is not a generator and has no items at all.
     */
    private boolean pourableVanilla(Block block) {
        if (block.getType() != Material.BARREL || isGenerator(block)) return false;
        BlockState state = block.getState();
        return state instanceof Barrel barrel && barrel.getInventory().isEmpty();
    }

    private boolean isGenerator(Block block) {
        return host.isGenerator(block);
    }

    /** Pours as much of the wort as the barrel's cask has room for; returns the mugs poured. */
    private int pour(Player player, Block block, BrewItems.Wort wort) {
        // The claim check comes first, so a refused player changes nothing and gets zero back.
        if (claimRefuses(player, block)) return 0;
        String spot = spotOf(block);
        Cask cask = casks.get(spot);
        // A non-empty cask belongs to its brewer, so others need permission. An empty or missing
        // cask is replaced by a fresh one, but only if the vanilla barrel is empty.
        if (cask != null && !cask.empty()) {
            if (!mayUse(player, cask.brewer())) {
                player.sendMessage(line(accessText(player, "brewery.no-access", "brewery.no-access-town", cask.brewer())));
                return 0;
            }
        } else {
            if (!pourableVanilla(block)) {
                player.sendMessage(line(msg(player, "brewery.barrel-not-empty")));
                return 0;
            }
            cask = new Cask();
        }
        // Zero or less is reported as the wrong beer. Otherwise the pour is limited by the room
        // left: with room 6 and a 10-mug wort, 6 are poured and pourBucket hands back the other 4.
        int room = cask.room(wort.brew(), capacityOf(block));
        if (room <= 0) {
            player.sendMessage(line(msg(player, "brewery.barrel-wrong-beer")));
            return 0;
        }
        int poured = Math.min(room, wort.mugs());
        // A wort with no recorded brewer is credited to the player who pours it.
        String brewer = wort.brewer() != null ? wort.brewer() : player.getUniqueId().toString();
        cask.pour(wort.brew(), wort.quality(), poured, brewer, System.currentTimeMillis(),
                wort.boost(), wort.origin());
        // Stored even for an existing cask because a fresh Cask only exists locally until here;
        // changed() follows each state mutation.
        casks.put(spot, cask);
        changed();
        // The facing is set only before the first dressing, so later pours keep the original tap
        // direction.
        if (!dressed.contains(spot)) facings.put(spot, BrewRules.tapYaw(player.getLocation().getYaw()));
        dress(spot, block);
        gauge(spot, block, cask);
        player.playSound(block.getLocation(), Sound.ITEM_BUCKET_EMPTY, 0.8f, 1.0f);
        player.sendMessage(line(msg(player, "brewery.poured", Map.of("mugs", Integer.toString(poured)))));
        label(spot, block, barrelLabel(block, cask, System.currentTimeMillis()));
        return poured;
    }

    /**
     * The leftover always goes to the main hand, whichever hand held the bucket.
     */
    private void pourBucket(Player player, Block block, String spot, BrewItems.Wort wort) {
        int poured = pour(player, block, wort);
        if (poured <= 0) {
            deny(player);
            return;
        }
        // Example: a 10-mug bucket with 6 poured leaves 4, so a new wort bucket with 4 mugs and
        // the same origin mark replaces it. At 0 left the player gets a plain bucket.
        int left = wort.mugs() - poured;
        ItemStack replacement = left > 0
                ? marks.marked(items.wortBucket(player, look(player, wort.brew()), wort.withMugs(left)), wort.origin())
                : new ItemStack(Material.BUCKET);
        if (left > 0) {
            player.sendMessage(line(msg(player, "brewery.poured-rest-bucket",
                    Map.of("mugs", Integer.toString(left)))));
        }
        player.getInventory().setItemInMainHand(replacement);
    }

    /**
     * Routes clicks by the holder type of the top inventory; clicks in any other inventory pass
     * through untouched.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof CauldronMenu menu) {
            onCauldronMenuClick(event, menu);
        } else if (holder instanceof BarrelMenu menu) {
            onBarrelMenuClick(event, menu);
        } else if (holder instanceof JournalMenu menu) {
            onJournalClick(event, menu);
        } else if (holder instanceof TavernMenu menu) {
            onTavernClick(event, menu);
        }
    }

    /** Cancels any drag that touches the top inventory of a brewery menu. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof CauldronMenu) && !(holder instanceof BarrelMenu)
                && !(holder instanceof JournalMenu) && !(holder instanceof TavernMenu)) return;
        // Raw slots below the top inventory's size are in the menu. With a 54-slot menu, raw slot
        // 60 lies in the player's own inventory and alone does not cancel the drag.
        int topSize = event.getView().getTopInventory().getSize();
        for (int slot : event.getRawSlots()) if (slot < topSize) {
            event.setCancelled(true);
            return;
        }
    }

    /**
     * Closing a cauldron menu runs closeCauldron before the lock is released; a barrel menu only
     * releases its lock.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        HumanEntity who = event.getPlayer();
        if (holder instanceof CauldronMenu menu) {
            closeCauldron(menu);
            unlock(menu.spot, who.getUniqueId());
        } else if (holder instanceof BarrelMenu menu) {
            unlock(menu.spot, who.getUniqueId());
        }
    }

    private void unlock(String spot, UUID who) {
        // A different viewer closing the same spot's menu leaves the owner's lock in place.
        if (who.equals(locks.get(spot))) locks.remove(spot);
    }

    /** Drops the state kept for a block once it is really broken. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBroken(BlockBreakEvent event) {
        String spot = spotOf(event.getBlock());
        if (worts.containsKey(spot) || casks.containsKey(spot) || locks.containsKey(spot)) {
            // The player's pending warning is dropped only when it points at this same spot.
            PendingBreak pending = pendingBreaks.get(event.getPlayer().getUniqueId());
            if (pending != null && pending.spot().equals(spot)) pendingBreaks.remove(event.getPlayer().getUniqueId());
            closeViewers(spot);
            forget(spot);
        }
        // undress runs for every broken block, even one with no stored state.
        undress(spot);
    }

    /**
     * A barrel holding beer breaks only for players allowed to use it, and only when the same
     * player hits it again within five seconds of the warning.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        String spot = spotOf(block);
        Player player = event.getPlayer();
        Cask cask = casks.get(spot);
        if (block.getType() == Material.BARREL && cask != null && !cask.empty()) {
            if (!mayUse(player, cask.brewer())) {
                event.setCancelled(true);
                player.sendMessage(line(accessText(player, "brewery.no-access", "brewery.no-access-town", cask.brewer())));
                return;
            }
            PendingBreak pending = pendingBreaks.get(player.getUniqueId());
            long now = System.currentTimeMillis();
            if (pending == null || !pending.spot().equals(spot)
                    || now - pending.at() > 5000L) {
                event.setCancelled(true);
                pendingBreaks.put(player.getUniqueId(), new PendingBreak(spot, now));
                player.sendMessage(line(msg(player, "brewery.break-warn",
                        Map.of("mugs", Integer.toString(cask.mugs())))));
            }
            return;
        }
        // A cauldron with wort needs only permission to break, with no confirmation step.
        BrewItems.Wort wort = worts.get(spot);
        if (wort != null && !mayUse(player, wort.brewer())) {
            event.setCancelled(true);
            player.sendMessage(line(accessText(player, "brewery.no-access", "brewery.no-access-town", wort.brewer())));
        }
    }

    /**
     * Entity and block explosions share the same guard.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) { guardExplosion(event.blockList()); }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) { guardExplosion(event.blockList()); }

    /**
     * The spot is passed as a supplier, so BrewRules.holdsBeer computes it only when it needs to.
     */
    private boolean beerBarrel(Block block) {
        return BrewRules.holdsBeer(block.getType().name(), () -> spotOf(block), caskAtSpot);
    }

    /** Explosions spare barrels holding beer and clear the state of every other block they take. */
    private void guardExplosion(List<Block> blocks) {
        // removeIf edits the event's own block list, so spared barrels stay standing in the world.
        blocks.removeIf(this::beerBarrel);
        for (Block block : blocks) blownAway(block);
    }

    /**
     * Spot state is cleared only when the spot has wort or a lock; undress still runs for every
     * block.
     */
    private void blownAway(Block block) {
        String spot = spotOf(block);
        if (worts.containsKey(spot) || locks.containsKey(spot)) {
            closeViewers(spot);
            forget(spot);
        }
        undress(spot);
    }

    /**
     * Handles a block broken by a horde: decorated pots go to the vodka manager, beer barrels
     * spill their mugs, other brewery blocks lose their state.
     */
    public void hordeBreaks(Block block) {
        if (block == null) return;
        Material type = block.getType();
        if (type == Material.DECORATED_POT) {
            vodka.hordeBreaks(block);
            return;
        }
        // Any material whose name ends in CAULDRON counts, so filled cauldron variants are handled
        // as well as the empty one.
        if (type != Material.BARREL && !type.name().endsWith("CAULDRON")) return;
        // Order matters here: viewers are closed first, the spill needs the cask still in the map,
        // and forget runs only after the mugs have left it.
        if (beerBarrel(block)) {
            String spot = spotOf(block);
            closeViewers(spot);
            spillIntoBarrel(block, spot, casks.get(spot));
            forget(spot);
            undress(spot);
            return;
        }
        blownAway(block);
    }

    /**
     * Puts the cask's mugs into the free slots of the barrel and drops whatever does not fit
     * beside it.
     */
    private void spillIntoBarrel(Block block, String spot, Cask cask) {
        // One marked mug serves as the template, and each stack placed or dropped is a clone with
        // its own amount.
        int mugs = CaskSpill.mugs(cask);
        if (mugs <= 0) return;
        long now = System.currentTimeMillis();
        BrewItems.Wort beer = drawnBeer(block, cask, now);
        ItemStack one = marks.marked(items.mug(null, look(null, uuid(cask.brewer()), cask.brew()),
                beer, settings, false), beer.origin());
        Inventory inv = block.getState() instanceof Barrel barrel ? barrel.getInventory() : null;
        List<Integer> free = new ArrayList<>();
        // Only null or air slots count as free, listed in slot order.
        if (inv != null) for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack in = inv.getItem(slot);
            if (in == null || in.getType().isAir()) free.add(slot);
        }
        CaskSpill.Laying laid = CaskSpill.lay(mugs, one.getMaxStackSize(), free.size());
        // The k-th kept amount fills the k-th free slot, so the lowest free slots fill first.
        for (int k = 0; k < laid.kept().size(); k++) {
            ItemStack stack = one.clone();
            stack.setAmount(laid.kept().get(k));
            inv.setItem(free.get(k), stack);
        }
        Location at = block.getLocation().add(0.5, 0.5, 0.5);
        for (int n : laid.dropped()) {
            ItemStack stack = one.clone();
            stack.setAmount(n);
            block.getWorld().dropItemNaturally(at, stack);
        }
        // The spilled mugs are drawn from the cask only after they are placed or dropped.
        cask.draw(mugs);
        changed();
        plugin.getLogger().info("Tavern & Vine brewery: a horde broke the beer barrel at " + spot
                + ": " + mugs + " mug(s) out of its cask, " + laid.kept().size()
                + " stack(s) in the barrel for the dawn, " + laid.dropped().size() + " dropped beside it.");
    }

    /**
     * One wort spot among the pushed blocks cancels the whole piston move.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (event.getBlocks().stream().anyMatch(b -> worts.containsKey(spotOf(b)))) {
            event.setCancelled(true);
        }
    }

    /**
     * On retraction the same rule covers the blocks being pulled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (event.getBlocks().stream().anyMatch(b -> worts.containsKey(spotOf(b)))) {
            event.setCancelled(true);
        }
    }

    /** Vanilla level changes do not touch a cauldron holding wort. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCauldronLevel(CauldronLevelChangeEvent event) {
        if (worts.containsKey(spotOf(event.getBlock()))) event.setCancelled(true);
    }

    /** Hoppers may not move items into or out of a beer barrel. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHopper(InventoryMoveItemEvent event) {
        // Either end of the transfer being a beer barrel blocks the move.
        if (beerBarrelAt(event.getSource().getLocation())
                || beerBarrelAt(event.getDestination().getLocation())) {
            event.setCancelled(true);
        }
    }

    private boolean beerBarrelAt(Location location) {
        // An inventory with no location, or a location with no world, is never treated as a beer
        // barrel.
        if (location == null || location.getWorld() == null) return false;
        String spot = BreweryState.spot(location.getWorld().getName(), location.getBlockX(),
                location.getBlockY(), location.getBlockZ());
        Cask cask = casks.get(spot);
        // && binds before ||, so a dressed spot counts even when its cask is missing or empty.
        return cask != null && !cask.empty() || dressed.contains(spot);
    }

    /**
     * Without the resource pack the menu gets a drawn frame and inner area. The gauge slots show 0
     * mugs of the block's capacity, and both draw buttons are disabled, giving the empty barrel as
     * the reason.
     */
    private void drawEmptyBarrel(BarrelMenu menu) {
        Inventory inv = menu.getInventory();
        Player p = menu.viewer;
        if (BreweryPack.enabled()) {
            inv.clear();
        } else {
            frame(inv, 45);
            inner(inv, BarrelMenu.INNER);
        }
        for (int slot : BarrelMenu.GAUGE) {
            inv.setItem(slot, decorate(new ItemStack(Material.GLASS_PANE),
                    line(msg(p, "brewery.gauge",
                            Map.of("mugs", "0", "capacity", Integer.toString(capacityOf(menu.block))))),
                    List.of()));
        }
        inv.setItem(13, decorate(new ItemStack(Material.GLASS_BOTTLE), line(msg(p, "brewery.barrel-empty")),
                List.of(line(msg(p, "brewery.barrel-empty-lore")))));
        String reason = msg(p, "brewery.barrel-empty");
        inv.setItem(38, button(false, Material.GLASS_BOTTLE, msg(p, "brewery.draw-name"), List.of(), reason));
        inv.setItem(39, button(false, Material.HOPPER, msg(p, "brewery.draw-all-name"), List.of(), reason));
        inv.setItem(40, mugHelp(p));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        // A wort bucket cannot pick up liquids, catch entities, interact with entities or be
        // dispensed; these four handlers cover each route.
        ItemStack held = event.getPlayer().getInventory().getItem(event.getHand());
        if (items.isWort(held)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEntity(PlayerBucketEntityEvent event) {
        if (items.isWort(event.getOriginalBucket())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (items.isWort(event.getPlayer().getInventory().getItem(event.getHand()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        if (items.isWort(event.getItem())) event.setCancelled(true);
    }

    /**
     * Items that are not mugs pass through. A refused drink cancels the event so the mug stays;
     * otherwise the vanilla result is swapped for the mug's container.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        BrewItems.Wort mug = items.mugOf(event.getItem());
        if (mug == null) return;
        if (items.isBigTankard(event.getItem())) {
            drinkBig(event, mug);
            return;
        }
        if (!drinkAs(event.getPlayer(), mug)) {
            event.setCancelled(true);
        } else {
            event.setReplacement(items.containerOf(event.getItem()));
        }
    }

    /**
     * The vanilla consume is always cancelled, and the tankard in hand is rewritten here instead.
     */
    private void drinkBig(PlayerItemConsumeEvent event, BrewItems.Wort mug) {
        event.setCancelled(true);
        Player p = event.getPlayer();
        EquipmentSlot hand = event.getHand();
        ItemStack held = p.getInventory().getItem(hand);
        // The stack in the hand must still be the tankard being drunk.
        if (!items.isBigTankard(held) || !held.isSimilar(event.getItem())) return;
        int portions = mug.mugs();
        // A tankard with no portions left only becomes an empty tankard, and nothing is drunk.
        if (portions <= 0) {
            p.getInventory().setItem(hand, items.emptyBigTankard(
                    p, 1, settings.extras().bigTankardPortions()));
            return;
        }
        // If a power refuses, the tankard is left as it was.
        if (!drinkAs(p, mug)) return;
        int left = BigTankard.afterSip(portions);
        p.getInventory().setItem(hand, bigAfter(p, mug, left, marks.originOf(held)));
        sayBigLeft(p, left);
    }

    /**
     * The short overloads drink one mug; the two-argument form counts the drink as the player's
     * own.
     */
    private boolean drinkAs(Player p, BrewItems.Wort mug) { return drinkAs(p, mug, 1, true); }

    private boolean drinkAs(Player p, BrewItems.Wort mug, boolean own) {
        return drinkAs(p, mug, 1, own);
    }

    /** Drinks one or more mugs; returns false when a power refuses the drink. */
    private boolean drinkAs(Player p, BrewItems.Wort mug, int count, boolean own) {
        RecipeBook book = settings.book();
        RecipeBook.Match match = book.find(mug.brew());
        Recipe recipe = match == null ? null : match.recipe();
        // With no recipe match the quality is only clamped; a match applies its own cap instead.
        int quality = match == null ? BrewRules.clamp(mug.quality()) : match.cap(mug.quality());
        int perMug = recipe == null ? 0 : settings.seconds(recipe, quality, mug.grandCru());
        int n = Math.max(1, count);
        int capSeconds = settings.gifts().stackMaxMinutes() * 60;
        int seconds = perMug;
        // Example, perMug 120 and n 3. For a power recipe with extendMaxPercent 150, cap is 180
        // and seconds becomes min(360, 180) = 180. For other recipes with stackMaxMinutes 5, cap
        // is max(120, 300) = 300. The long product guards against int overflow, and percentages
        // under 100 count as 100.
        if (n > 1 && recipe != null) {
            // Several mugs add up their duration, capped per kind of recipe.
            int cap = recipe.isPower()
                    ? perMug * Math.max(100, settings.powers().extendMaxPercent()) / 100
                    : Math.max(perMug, capSeconds);
            seconds = (int) Math.min((long) perMug * n, cap);
        }
        // Only hasPower sends the drink to the power manager. A refusal there returns before
        // learning or drinking, so a refused drink leaves no trace.
        if (recipe != null && recipe.hasPower()) {
            if (!powers.drink(p, recipe.power(), seconds, quality)) return false;
        } else if (recipe != null) {
            for (Recipe.EffectSpec effect : recipe.effects()) {
                PotionEffectType type = effectType(effect.id());
                if (type == null) continue;
                int amp = effect.amplifier(quality);
                PotionEffect had = p.getPotionEffect(type);
                // An infinite effect is left as it is.
                if (had != null && had.isInfinite()) continue;
                // The new duration is merged with any current effect of that type in ticks,
                // seconds × 20, with the cap also in ticks.
                int ticks = BrewRules.stackTicks(had == null ? 0 : had.getDuration(),
                        had == null ? -1 : had.getAmplifier(),
                        seconds * 20, amp, capSeconds * 20);
                p.addPotionEffect(new PotionEffect(type, ticks, amp));
            }
        } else {
            // A brew with no recipe gives nausea only when the configured seconds are positive.
            int ticks = settings.failedNauseaSeconds() * 20;
            if (ticks > 0) p.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, ticks, 0));
        }
        learn(p, mug.brew(), match, own);
        // drink runs once per mug, after the recipe has been learned.
        for (int i = 0; i < n; i++) drink(p);
        return true;
    }

}

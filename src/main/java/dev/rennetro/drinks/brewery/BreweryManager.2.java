/*
 * Runs brewing at cauldrons and barrels: each unit is keyed by a spot string, with the boiling
 * wort kept in worts and the filled cask in casks. Right-clicks reach onInteract, which sends
 * barrels and water cauldrons to their own handlers; these weigh hand, sneaking, claim and brewer
 * access before pouring, drawing, chugging or opening a locked menu. Labels, surface liquids,
 * dressing overlays and gauges are display entities tracked by UUID per spot and tagged with that
 * spot in their data container. The tag lets orphan() remove any display its map no longer points
 * at, both in a world scan and as chunks load. Chugs live in a per-player map driven by a two-tick
 * timer that starts with the first chug and stops once none are left.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.fx.FloatingText;
import dev.rennetro.drinks.text.DrinkMessages;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Entity maps hold UUIDs, not entity objects, so every use resolves the id again through Bukkit
 * and must allow for an entity that is gone.
 */
public final class BreweryManager implements Listener {

    private final JavaPlugin plugin;
    private final DrinkMarks marks;
    private final DrinkMessages messages;
    private final BrewItems items;

    /**
     * Data-container keys whose string value is the spot; orphan() compares that spot's map entry
     * with the entity's own id.
     */
    private final NamespacedKey displayTag;
    private final NamespacedKey liquidTag;

    /**
     * Both recipe keys are discovered for the player each time a cauldron, barrel or journal menu
     * opens.
     */
    private final NamespacedKey mugRecipeKey;
    private final NamespacedKey bigRecipeKey;
    /**
     * Starts from the defaults; onInteract ignores every click while settings.enabled() is false.
     */
    private BrewSettings settings = BrewSettings.defaults();

    /** spot → the wort boiling in the cauldron there. */
    private final Map<String, BrewItems.Wort> worts = new java.util.LinkedHashMap<>();

    /** spot → the cask filled in the barrel there. */
    private final Map<String, Cask> casks = new java.util.LinkedHashMap<>();

    /** spot → the label floating above each brewing unit. */
    private final Map<String, UUID> displays = new HashMap<>();

    /** spot → the surface liquid shown inside each unit. */
    private final Map<String, UUID> liquids = new HashMap<>();

    /** spot → who last opened the unit's menu. */
    private final Map<String, UUID> locks = new HashMap<>();

    /** Units wearing the tavern's dressing. */
    private final Set<String> dressed = new LinkedHashSet<>();

    /** spot → the overlay display of its dressing. */
    private final Map<String, UUID> overlays = new HashMap<>();

    /** spot → the facing of its dressing. */
    private final Map<String, Integer> facings = new HashMap<>();

    /** spot → the display holding a barrel's gauge. */
    private final Map<String, UUID> gauges = new HashMap<>();

    /** viewer → the journal chapter they had open last. */
    private final Map<UUID, JournalChapter> lastChapter = new HashMap<>();

    /** Marks the tavern keeper entity. */
    private final NamespacedKey tavernKey;
    /** Tags every dressing/gauge display with its spot ("g:" prefix for gauges). */

    private final NamespacedKey overlayTag;

    /** The cauldron's label: a check per ingredient, all checked once the brew runs. */
    private Component brewingLabel(CauldronMenu menu) {
        // Slots 0, 1 and 2 of the menu are checked against 3, 1 and 1 items; with 2 in slot 0 malt
        // shows a red cross until a third is added, and once the brew runs all three are ticked
        // whatever the counts.
        java.util.Map<String, String> vars = new java.util.HashMap<>();
        boolean taken = menu.running();
        vars.put("malt", mark(taken || count(menu, 0) >= 3));
        vars.put("sugar", mark(taken || count(menu, 1) >= 1));
        vars.put("yeast", mark(taken || count(menu, 2) >= 1));
        return line(messages.msg("brewery.display-brewing", vars));
    }

    /** The barrel's label: the brew's name as the brewer knows it. */
    private Component barrelLabel(Block block, Cask cask, long now) {
        // Block and time are not used; the name comes from look() with a null viewer, keyed by the
        // cask's brewer and brew.
        return line(look(null, uuid(cask.brewer()), cask.brew()).name());
    }

    /** A ✔/✗ checkmark for the recipe. */
    private static String mark(boolean ok) {
        // The &a and &c prefixes are colour codes read by line().
        return ok ? "&a✔" : "&c✗";
    }


    private void label(String spot, Block block, Component text) {
        // Reuses the tracked label only if it is still a live TextDisplay; otherwise a new one is
        // spawned and its id overwrites the old map entry.
        TextDisplay display = liveEntity(displays.get(spot)) instanceof TextDisplay d ? d : null;
        if (display == null) {
            // Centred on the block and 1.35 blocks above its base, so it floats over the unit.
            Location at = block.getLocation().add(0.5, 1.35, 0.5);
            display = FloatingText.spawn(block.getWorld(), at, d -> {
                d.setBillboard(Display.Billboard.CENTER);
                d.setAlignment(TextDisplay.TextAlignment.CENTER);
                d.setBrightness(new Display.Brightness(15, 15));
                d.setViewRange(0.25f);
                // Not saved with the chunk; the spot tag still lets orphan() catch a label that
                // outlives its map entry.
                d.setPersistent(false);
                d.getPersistentDataContainer().set(displayTag, PersistentDataType.STRING, spot);
            });
            displays.put(spot, display.getUniqueId());
        } else {
            FloatingText.tame(display);
        }
        display.text(text);
    }

    /**
     * Paints a unit's surface liquid. With the pack enabled the surface is an ItemDisplay
     * showing the pack's liquid item in the given colour; without it, a thin BlockDisplay
     * of the given material.
     */
    private void liquid(String spot, Block block, String materialName, int rgb) {
        // Pack mode keeps one ItemDisplay per spot and only swaps its item on later calls, so the
        // colour can change without respawning.
        if (BreweryPack.enabled()) {
            ItemStack surface = BreweryPack.liquid(rgb);
            Entity shown = liveEntity(liquids.get(spot));
            if (shown instanceof ItemDisplay item) {
                item.setItemStack(surface);
                return;
            }
            // Clears whatever the spot held before, such as a BlockDisplay from pack-free mode,
            // and drops its map entry before the new display is put in.
            removeLiquid(spot);
            ItemDisplay display = block.getWorld().spawn(block.getLocation().add(0.5, 0.5, 0.5),
                    ItemDisplay.class, d -> {
                        d.setItemStack(surface);
                        d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                        d.setTransformation(BreweryPack.surfaceTransform(0.9375));
                        d.setViewRange(0.5f);
                        d.setPersistent(false);
                        d.getPersistentDataContainer().set(liquidTag, PersistentDataType.STRING, spot);
                    });
            liquids.put(spot, display.getUniqueId());
            return;
        }
        // Pack-free surface: the BlockDisplay fallback.
        if (liveEntity(liquids.get(spot)) instanceof ItemDisplay) removeLiquid(spot);
        // A null name becomes an empty string, which matches nothing; that and any non-block
        // material such as DIAMOND fall back to brown concrete powder.
        Material material = Material.matchMaterial(materialName == null ? "" : materialName);
        if (material == null || !material.isBlock()) material = Material.BROWN_CONCRETE_POWDER;
        BlockData data = material.createBlockData();
        Entity live = liveEntity(liquids.get(spot));
        if (live instanceof BlockDisplay shown) {
            // A live BlockDisplay is only re-set when the material differs, so repeated calls with
            // the same colour do nothing.
            if (shown.getBlock().getMaterial() != material) shown.setBlock(data);
            return;
        }
        Location at = block.getLocation();
        BlockDisplay display = block.getWorld().spawn(at, BlockDisplay.class, d -> {
            d.setBlock(data);
            // Inset 0.125 and scaled 0.75 on x and z, the slab spans 0.125 to 0.875 of the block,
            // and on y it is 0.01 thick from 0.9415 to 0.9515.
            d.setTransformation(new Transformation(
                    new Vector3f(0.125f, 0.9415f, 0.125f),
                    new Quaternionf(),
                    new Vector3f(0.75f, 0.01f, 0.75f),
                    new Quaternionf()));
            d.setViewRange(0.5f);
            d.setPersistent(false);
            d.getPersistentDataContainer().set(liquidTag, PersistentDataType.STRING, spot);
        });
        liquids.put(spot, display.getUniqueId());
    }

    private void removeLabel(String spot) {
        removeEntity(displays.remove(spot));
    }

    private void removeLiquid(String spot) {
        removeEntity(liquids.remove(spot));
    }

    private static void removeEntity(UUID id) {
        // A null id or an entity already gone is a no-op, so callers may remove unconditionally.
        Entity entity = id == null ? null : Bukkit.getEntity(id);
        if (entity != null) entity.remove();
    }

    /** A tracked entity that still exists and is valid, or null. */
    private static Entity liveEntity(UUID id) {
        if (id == null) return null;
        Entity entity = Bukkit.getEntity(id);
        // A removed or dead entity can still be returned by lookup, so validity is checked as
        // well.
        return entity != null && entity.isValid() ? entity : null;
    }

    /** A brewery display whose tag no longer matches the entity tracked for its spot. */
    private boolean orphan(Entity entity) {
        // Only displays can be orphans, so the tavern keeper and other entities pass untouched;
        // the first tag found, in the order label, liquid, overlay, decides.
        if (!(entity instanceof Display)) return false;
        String label = entity.getPersistentDataContainer().get(displayTag, PersistentDataType.STRING);
        // A spot with no map entry gives null, which never equals the id, so a label whose unit
        // was forgotten counts as an orphan.
        if (label != null) return !entity.getUniqueId().equals(displays.get(label));
        String surface = entity.getPersistentDataContainer().get(liquidTag, PersistentDataType.STRING);
        if (surface != null) return !entity.getUniqueId().equals(liquids.get(surface));
        // A dressing overlay (spot) or a barrel gauge ("g:" + spot) outliving its map entry.
        String look = entity.getPersistentDataContainer().get(overlayTag, PersistentDataType.STRING);
        if (look == null) return false;
        // A gauge tag "g:" + spot is looked up in gauges after stripping the two-character prefix;
        // any other overlay tag is the spot itself and is looked up in overlays.
        return look.startsWith("g:")
                ? !entity.getUniqueId().equals(gauges.get(look.substring(2)))
                : !entity.getUniqueId().equals(overlays.get(look));
    }

    /** Clears every orphaned brewery display in the loaded worlds. */
    private void purgeLoadedDisplays() {
        int purged = 0;
        // Only entities in loaded chunks are seen here; displays in unloaded chunks are handled by
        // onEntitiesLoad when they come back.
        for (World world : Bukkit.getWorlds()) {
            for (org.bukkit.entity.Display display : world.getEntitiesByClass(org.bukkit.entity.Display.class)) {
                if (orphan(display)) {
                    display.remove();
                    purged++;
                }
            }
        }
        // Logs only when something was removed.
        if (purged > 0) {
            plugin.getLogger().info(
                    "Tavern & Vine removed " + purged + " brewery display(s) left from a previous session.");
        }
    }

    // ---- events --------------------------------------------------------------------

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // Orphaned displays are removed as their chunk loads; the tavern keeper is dressed
        // and named again.
        for (Entity entity : event.getEntities()) {
            // The orphan check comes first, and continue skips the keeper check for a removed
            // entity.
            if (orphan(entity)) {
                entity.remove();
                continue;
            }
            // The keeper is dressed and renamed on every load, so the name always follows the
            // current message text.
            if (entity.getPersistentDataContainer().has(tavernKey)) {
                dressKeeper(entity);
                entity.customName(line(messages.msg("brewery.tavern-name")));
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block while the brewery is enabled; left-clicks and air clicks
        // never reach the handlers.
        if (!settings.enabled() || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getClickedBlock() == null) {
            return;
        }
        // Another plugin already denied the block use: do not open a menu.
        if (event.useInteractedBlock() == org.bukkit.event.Event.Result.DENY) {
            return;
        }
        Block block = event.getClickedBlock();
        Player player = event.getPlayer();
        // The spot is computed once and passed to the handler, which uses it for every map lookup.
        String spot = spotOf(block);

        if (block.getType() == Material.BARREL) {
            onBarrelClick(event, player, block, spot);
            return;
        }
        if (block.getType() == Material.WATER_CAULDRON) {
            onCauldronClick(event, player, block, spot);
            return;
        }
        // A bucket of wort used on any other cauldron: swallow the use.
        if (items.isWort(event.getItem()) && block.getType().name().endsWith("CAULDRON")) {
            event.setCancelled(true);
        }
    }

    private void onBarrelClick(PlayerInteractEvent event, Player player, Block block, String spot) {
        Cask cask = casks.get(spot);
        boolean beer = cask != null && !cask.empty();
        ItemStack hand = event.getItem();

        // Only the main hand is answered; the off-hand use is cancelled on brewery barrels.
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) {
            if (beer || dressed.contains(spot)) {
                event.setCancelled(true);
            }
            return;
        }
        // The master's stick hurries a filled cask.
        if (beer && items.isMasterStick(hand)) {
            event.setCancelled(true);
            if (!claimRefuses(player, block)) hurry(player, block, spot, cask);
            return;
        }
        // A barrel counts as a brewery while its cask holds beer or while it wears the tavern
        // dressing.
        boolean brewery = beer || dressed.contains(spot);
        BrewItems.Wort bucket = items.wortOf(hand);
        // The bucket carries the origin read from the held item's marks into pourBucket.
        if (bucket != null) bucket = bucket.withOrigin(marks.originOf(hand));
        // A plain barrel with no wort bucket in hand stays vanilla.
        if (!brewery && bucket == null) return;
        // Sneaking with a block in hand places it instead of opening the barrel.
        if (bucket == null && placesBlock(player, hand)) {
            event.setUseInteractedBlock(org.bukkit.event.Event.Result.DENY);
            return;
        }
        // From here the vanilla barrel never opens, even when the claim check or an access check
        // below refuses the player.
        event.setCancelled(true);
        if (claimRefuses(player, block)) return;
        if (bucket != null) {
            pourBucket(player, block, spot, bucket);
            return;
        }
        if (!beer) {
            openBarrel(player, block, spot);
            return;
        }
        // An empty or a filled big tankard both go to fillBigTankard.
        boolean tankard = items.isEmptyBigTankard(hand) || items.isBigTankard(hand);
        // Someone other than the brewer gets a read-only menu with an empty or ordinary hand;
        // holding a container or tankard, which would draw, gets the no-access message instead.
        if (!mayUse(player, cask.brewer())) {
            if (!items.isContainer(hand) && !tankard) {
                // Others may look into the cask but not draw from it.
                openBarrel(player, block, spot, true);
                player.sendActionBar(line(accessText(player, "brewery.read-only", "brewery.read-only-town", cask.brewer())));
                return;
            }
            player.sendMessage(line(accessText(player, "brewery.no-access", "brewery.no-access-town", cask.brewer())));
            return;
        }
        // Order matters: a container draws one mug, a tankard fills, a sneaking empty hand chugs,
        // and anything else opens the menu.
        if (items.isContainer(hand)) {
            draw(player, block, spot, cask, 1, hand);
            return;
        }
        if (tankard) {
            fillBigTankard(player, block, spot, cask, hand);
            return;
        }
        // Chug: sneaking with an empty hand.
        if (player.isSneaking() && (hand == null || hand.getType().isAir())) {
            chug(player, block, spot, cask);
            return;
        }
        openBarrel(player, block, spot);
    }

    /** A chug in progress at a spot. */
    private record Chug(String spot, Cask cask, GiveDrink state) {
    }

    /**
     * One chug per player; chugTask is null whenever the map is empty.
     */
    private final Map<UUID, Chug> chugs = new HashMap<>();
    private BukkitTask chugTask;

    /** Item models of the journal's tab and its active form. */
    private static final String TAB_MODEL = "tavernvine:brewery/journal_tab";
    private static final String TAB_ACTIVE_MODEL = "tavernvine:brewery/journal_tab_active";

    /** Starts a chug at the cask, or keeps the running one at the same spot alive. */
    private void chug(Player p, Block block, String spot, Cask cask) {
        long now = System.currentTimeMillis();
        Chug running = chugs.get(p.getUniqueId());
        // Repeated clicks at the same spot only touch the running chug to keep it alive; a chug at
        // another spot is replaced by the new one below.
        if (running != null && running.spot().equals(spot)) {
            running.state().touch(now);
            return;
        }
        // The readiness check happens once at the start; chugAll checks it again when the chug
        // completes.
        if (!cask.drawable(now, fermentOf(block, cask), ageOf(block))) {
            p.sendMessage(line(msg(p, "brewery.not-ready")));
            deny(p);
            return;
        }
        chugs.put(p.getUniqueId(), new Chug(spot, cask,
                new GiveDrink(now, settings.gifts().chugMillis())));
        // Started lazily with a two-tick delay and period, so no timer runs while nobody is
        // chugging.
        if (chugTask == null) {
            chugTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickChugs, 2L, 2L);
        }
    }

    private void tickChugs() {
        long now = System.currentTimeMillis();
        // Iterates over a copy because finished or cancelled chugs are removed inside the loop.
        for (var e : new ArrayList<>(chugs.entrySet())) {
            Player p = Bukkit.getPlayer(e.getKey());
            Chug c = e.getValue();
            Block block = p == null ? null : blockAt(c.spot());
            // The chug goes on while the player stays online, sneaking, looking at the same
            // filled cask with an empty main hand.
            boolean ok = p != null && p.isOnline() && p.isSneaking()
                    && block != null && casks.get(c.spot()) == c.cask() && !c.cask().empty()
                    && block.equals(p.getTargetBlockExact(5))
                    && p.getInventory().getItemInMainHand().getType().isAir();
            // The gauge bar has 12 segments filled by the chug's progress at this moment.
            GiveDrink.State state = c.state().tick(now, ok);
            if (state == GiveDrink.State.RUNNING) {
                p.sendActionBar(line(msg(p, "brewery.chug-progress",
                        Map.of("bar", "&6" + BrewRules.gauge(c.state().progress(now), 12)))));
                continue;
            }
            // Any state other than RUNNING ends the chug; only DONE drinks, and the cancel message
            // goes to players still online.
            chugs.remove(e.getKey());
            if (state == GiveDrink.State.DONE) {
                chugAll(p, block, c.spot(), c.cask());
            } else if (p != null) {
                p.sendActionBar(line(msg(p, "brewery.chug-cancelled")));
            }
        }
        // No chugs left: stop the timer.
        if (chugs.isEmpty() && chugTask != null) {
            chugTask.cancel();
            chugTask = null;
        }
    }

    /** A finished chug: the player drinks every mug left in the cask at once. */
    private void chugAll(Player p, Block block, String spot, Cask cask) {
        long now = System.currentTimeMillis();
        long ferment = fermentOf(block, cask);
        long age = ageOf(block);
        // Readiness and access are checked again, since the cask or the player's rights may have
        // changed during the chug; failing either ends silently.
        if (!cask.drawable(now, ferment, age) || !mayUse(p, cask.brewer())) {
            return;
        }
        // Brew name and mug count are read before draw() empties the cask.
        String brew = cask.brew();
        int mugs = cask.mugs();
        BrewItems.Wort all = drawnBeer(block, cask, now);
        // If the drink is refused, nothing is drawn and the cask stays as it was.
        if (!drinkAs(p, all, mugs, true)) {
            return;
        }
        // After drawing every mug, open menus at the spot are closed and the spot is forgotten.
        cask.draw(mugs);
        changed();
        closeViewers(spot);
        forget(spot);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_GENERIC_DRINK, 1f, 0.7f);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_PLAYER_BURP, 1f, 0.8f);
        p.sendMessage(line(msg(p, "brewery.chug-done",
                Map.of("mugs", Integer.toString(mugs),
                        "beer", look(p, brew).name()))));
    }

    private void onCauldronClick(PlayerInteractEvent event, Player player, Block block, String spot) {
        BrewItems.Wort wort = worts.get(spot);
        ItemStack hand = event.getItem();
        boolean holdsWort = items.isWort(hand);

        // Only the main hand is answered.
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) {
            // The off-hand use is cancelled only if the cauldron holds wort or the hand holds a
            // wort bucket.
            if (wort != null || holdsWort) event.setCancelled(true);
            return;
        }
        // A wort bucket does nothing on the cauldron.
        if (holdsWort) {
            event.setCancelled(true);
            return;
        }
        // An empty cauldron opens only for an empty hand or an ingredient, and not while sneaking.
        if (wort == null) {
            // An empty cauldron opens only for an empty hand or an ingredient known to
            // settings.book(); otherwise, or while sneaking, the event is left to vanilla.
            boolean opener = hand == null || hand.getType().isAir()
                    || items.ingredientOf(hand, settings.book()) != null;
            if (player.isSneaking() || !opener) return;
        }
        // Sneaking at a cauldron with wort: place the held block, or do nothing.
        if (wort != null && player.isSneaking()) {
            if (placesBlock(player, hand)) {
                event.setUseInteractedBlock(org.bukkit.event.Event.Result.DENY);
            } else {
                event.setCancelled(true);
            }
            return;
        }
        event.setCancelled(true);
        if (claimRefuses(player, block)) return;
        // Only a cauldron with wort checks brewer access; an empty one opens for anyone the claim
        // allows.
        if (wort != null && !mayUse(player, wort.brewer())) {
            player.sendMessage(line(accessText(player, "brewery.no-access", "brewery.no-access-town", wort.brewer())));
            return;
        }
        openCauldron(player, block, spot);
    }

    /** Sneaking with a real block in hand: the click places a block. */
    private static boolean placesBlock(Player player, ItemStack hand) {
        // Air counts as a block material, so it is excluded explicitly.
        return player.isSneaking() && hand != null && hand.getType().isBlock()
                && !hand.getType().isAir();
    }

    /** Closes the player's brewery menu on the next tick, if one is still open. */
    private void closeLater(Player player) {
        // Deferred one tick; the menu check keeps it from closing some other inventory the player
        // opened meanwhile.
        Bukkit.getScheduler().runTask(plugin, () -> {
            InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
            if (holder instanceof CauldronMenu || holder instanceof BarrelMenu
                    || holder instanceof JournalMenu) {
                player.closeInventory();
            }
        });
    }

    /**
     * Takes the unit's menu for the player; {@code false}, with a message, while another
     * player still has it open.
     */
    private boolean lock(Player player, String spot) {
        // A lock held by someone else blocks only while that player is online and still viewing
        // this spot; a stale lock is simply taken over.
        UUID holder = locks.get(spot);
        if (holder != null && !holder.equals(player.getUniqueId())) {
            Player other = Bukkit.getPlayer(holder);
            if (other != null && viewing(other, spot)) {
                player.sendMessage(line(msg(player, "brewery.busy", Map.of("player", other.getName()))));
                return false;
            }
        }
        locks.put(spot, player.getUniqueId());
        return true;
    }

    private static boolean viewing(Player player, String spot) {
        InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
        // Only cauldron and barrel menus hold a spot; an open journal never keeps a unit busy.
        return holder instanceof CauldronMenu c && c.spot.equals(spot)
                || holder instanceof BarrelMenu b && b.spot.equals(spot);
    }

    private void openCauldron(Player player, Block block, String spot) {
        // The lock is taken before anything else, so a busy unit opens nothing and changes no
        // facing.
        if (!lock(player, spot)) return;
        player.discoverRecipe(mugRecipeKey);
        player.discoverRecipe(bigRecipeKey);
        // An undressed unit takes its facing from the player who opens it first.
        if (!dressed.contains(spot) && !facings.containsKey(spot)) {
            facings.put(spot, BrewRules.tapYaw(player.getLocation().getYaw()));
        }
        dress(spot, block);
        CauldronMenu menu = new CauldronMenu(spot, block, player);
        // 45 slots, five rows of nine.
        Inventory inv = Bukkit.createInventory(menu, 45, packTitle(player, "brewery.cauldron-title", "\ue001\ue004\ue003"));
        menu.attach(inv);
        drawCauldron(menu);
        player.openInventory(inv);
        player.playSound(block.getLocation(), Sound.BLOCK_BREWING_STAND_BREW, 0.6f, 1.2f);
    }

    private void openBarrel(Player player, Block block, String spot) {
        openBarrel(player, block, spot, false);
    }

    private void openBarrel(Player player, Block block, String spot, boolean readOnly) {
        if (!lock(player, spot)) return;
        player.discoverRecipe(mugRecipeKey);
        player.discoverRecipe(bigRecipeKey);
        BarrelMenu menu = new BarrelMenu(spot, block, player);
        // Set before drawBarrel so the first drawing already shows the read-only form.
        menu.readOnly = readOnly;
        Inventory inv = Bukkit.createInventory(menu, 45, packTitle(player, "brewery.barrel-title", "\ue001\ue005\ue003"));
        menu.attach(inv);
        drawBarrel(menu);
        player.openInventory(inv);
        player.playSound(block.getLocation(), Sound.BLOCK_BARREL_OPEN, 0.7f, 1.0f);
    }
    public void openJournal(Player viewer, UUID owner) {
        viewer.discoverRecipe(mugRecipeKey);
        viewer.discoverRecipe(bigRecipeKey);
        JournalMenu menu = new JournalMenu(viewer, owner.toString());
        // Reopen at the chapter the viewer had open last.
        menu.chapter = lastChapter.getOrDefault(viewer.getUniqueId(), JournalChapter.SUMMARY);
        // 54 slots, six rows of nine, one row more than the unit menus.
        Inventory inv = Bukkit.createInventory(menu, 54, journalTitle(viewer));
        menu.attach(inv);
        drawJournal(menu);
        viewer.openInventory(inv);
        viewer.playSound(viewer.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.8f, 1.0f);
    }



    // ---- furniture ------------------------------------------------------------------

    /** A filler item with its tooltip hidden. */
    private static ItemStack blank(Material material) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        // Hiding the tooltip keeps filler panes silent when hovered.
        meta.setHideTooltip(true);
        stack.setItemMeta(meta);
        return stack;
    }

    private static void frame(Inventory inv, int size) {
        ItemStack brown = blank(Material.BROWN_STAINED_GLASS_PANE);
        ItemStack orange = blank(Material.ORANGE_STAINED_GLASS_PANE);
        for (int slot = 0; slot < size; slot++) {
            // Row plus column parity gives a checkerboard: slot 9 (row 1, column 0) is orange,
            // slot 10 (row 1, column 1) is brown.
            inv.setItem(slot, (slot / 9 + slot % 9) % 2 == 0 ? brown : orange);
        }
    }

    /**
     * Overwrites the given slots with dark panes, so it must run after frame() to show.
     */
    private static void inner(Inventory inv, int... slots) {
        ItemStack dark = blank(Material.BLACK_STAINED_GLASS_PANE);
        for (int slot : slots) {
            inv.setItem(slot, dark);
        }
    }

    /** A button: glowing with its icon when usable, a gray dye with the reason when not. */
    private static ItemStack button(boolean ok, Material icon, String title, List<Component> lore, String reason) {
        // Works on a copy, so the caller's lore list is never modified.
        List<Component> lines = new ArrayList<>(lore);
        // The red reason line is added only when the button is disabled and a reason is given.
        if (!ok && reason != null) {
            lines.add(line("&c✖ " + reason));
        }
        // A disabled button always shows a gray dye whatever icon was passed, with a gray title
        // instead of bold green.
        ItemStack stack = decorate(new ItemStack(ok ? icon : Material.GRAY_DYE),
                line((ok ? "&a&l" : "&7") + title),
                lines);
        // The glint marks usable buttons only.
        if (ok) {
            ItemMeta meta = stack.getItemMeta();
            meta.setEnchantmentGlintOverride(true);
            stack.setItemMeta(meta);
        }
        return stack;
    }
}

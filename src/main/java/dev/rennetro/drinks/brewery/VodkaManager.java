/*
 * Runs the vodka side of the brewery as a Bukkit listener. A decorated pot standing on a campfire
 * becomes a still the first time it is opened. Stills are tracked by spot string, each holding a
 * VodkaPot state machine, its owner and its front. The pot menu loads potatoes and one aroma from
 * the viewer's own inventory, lights the pot, shakes it and fills plain glass bottles;
 * a one-tick timer heats lit pots, plays the pranks, and once a second dresses the pots with their
 * pack model and heating label, spills pots whose block is gone and autosaves. Bottles are potions
 * marked with the vodka id, shots left and distiller. Each shot, drunk or poured to another player,
 * adds drunkenness through BreweryManager.addDrunk and stacks that vodka's prank, shown on the HUD
 * (PowerManager.setPrankLine), as an effect icon (EffectRules.Slot.VODKA) and, for three vodkas,
 * in chat (BreweryManager.setChatPrank). Pots and journals are saved through VodkaStore.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.brewery.vodka.CombatTag;
import dev.rennetro.drinks.brewery.vodka.VodkaJournal;
import dev.rennetro.drinks.brewery.vodka.VodkaLook;
import dev.rennetro.drinks.brewery.vodka.VodkaPot;
import dev.rennetro.drinks.brewery.vodka.VodkaPranks;
import dev.rennetro.drinks.brewery.vodka.VodkaRecipes;
import dev.rennetro.drinks.brewery.vodka.VodkaRules;
import dev.rennetro.drinks.brewery.vodka.VodkaSettings;
import dev.rennetro.drinks.brewery.vodka.VodkaText;
import dev.rennetro.drinks.fx.FloatingText;
import dev.rennetro.drinks.host.DrinkHost;
import dev.rennetro.drinks.host.DrinkTown;
import dev.rennetro.drinks.look.DrinkLook;
import dev.rennetro.drinks.text.DrinkMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Vodka: the stills, their menu, the bottles, the shots and their pranks, and the vodka journal.
 * Everything runs on the server thread except chatPrank, which reads only the concurrent pranks
 * map.
 */
public final class VodkaManager implements Listener {

    /** Seconds a change may wait before it is autosaved, as in BreweryManager. */
    private static final int AUTOSAVE_SECONDS = 30;

    /**
     * A tracked still: the pot's contents, who set it up (uuid string and name), the way it faces
     * (null until known) and the ids of its two display entities.
     */
    private static final class Still {
        final VodkaPot pot;
        final String owner;
        final String brewer;
        VodkaLook.Front front;
        UUID model;
        UUID hover;

        Still(VodkaPot pot, String owner, String brewer, VodkaLook.Front front) {
            this.pot = pot;
            this.owner = owner;
            this.brewer = brewer;
            this.front = front;
        }
    }

    /** A running prank: which vodka and when it ends (epoch ms); read by the async chat hook. */
    private record Prank(String id, long end) {}

    private final JavaPlugin plugin;
    private final DrinkHost host;
    private final DrinkMessages messages;
    private final BreweryManager brewery;
    private final VodkaStore store;
    private final DrinkMarks marks;
    private final DrinkText text;

    /** Bottle markers: vodka id, shots left, distiller uuid, and whether the distiller knew it. */
    private final NamespacedKey idKey;
    private final NamespacedKey shotsKey;
    private final NamespacedKey distillerKey;
    private final NamespacedKey distilledKey;

    /** Stills by spot, in load order. */
    private final Map<String, Still> pots = new LinkedHashMap<>();
    /** Concurrent because the chat prank reads it from the async chat thread. */
    private final Map<UUID, Prank> pranks = new ConcurrentHashMap<>();
    /** Ticks until each hiccup drinker's next hiccup. */
    private final Map<UUID, Integer> hiccups = new HashMap<>();
    private final Random random = new Random();

    /** Defaults until start reads the config, so nothing here is ever null. */
    private VodkaSettings settings = VodkaSettings.defaults();
    private VodkaJournal journal = new VodkaJournal();
    private CombatTag combat = CombatTag.of(settings);
    private VodkaRules.GiveCooldown cooldown = VodkaRules.GiveCooldown.of(settings);
    private VodkaLook.Label label = VodkaLook.Label.PLAIN;
    private boolean enabled;

    private BukkitTask task;
    /** Server ticks since start; paces the once-a-second work and the timed pranks. */
    private long ticks;
    /** True after a pot or a journal changed and is waiting to be saved. */
    private boolean dirty;
    private int secondsSinceSave;

    /** Builds the keys only; start reads the config and loads the saved stills and journals. */
    public VodkaManager(DrinkHost host, DrinkMessages messages, BreweryManager brewery, VodkaStore store) {
        this.host = host;
        this.plugin = host.plugin();
        this.messages = messages;
        this.brewery = brewery;
        this.store = store;
        this.marks = new DrinkMarks(host);
        this.text = brewery.items().text();
        this.idKey = new NamespacedKey(plugin, "vodka_bottle");
        this.shotsKey = new NamespacedKey(plugin, "vodka_shots");
        this.distillerKey = new NamespacedKey(plugin, "vodka_distiller");
        this.distilledKey = new NamespacedKey(plugin, "vodka_distilled");
    }

    /**
     * Reads the brewery.vodka.* keys and loads stills and journals in any case, so a shutdown
     * writes them back unchanged; the hooks and the timer start only when vodka is on, which needs
     * the brewery on as well.
     */
    public void start(boolean breweryEnabled) {
        settings = VodkaSettings.read((key, def) -> plugin.getConfig().getInt(key, def));
        enabled = breweryEnabled
                && plugin.getConfig().getBoolean(VodkaSettings.PREFIX + VodkaSettings.ENABLED, true);
        // An absent or unknown style gives PLAIN, as Label.parse decides.
        label = VodkaLook.Label.parse(plugin.getConfig().getString(VodkaSettings.PREFIX + VodkaSettings.LABEL_STYLE));
        combat = CombatTag.of(settings);
        cooldown = VodkaRules.GiveCooldown.of(settings);
        pots.clear();
        for (VodkaStore.PotRow row : store.loadPots().pots()) {
            pots.put(row.spot(), new Still(VodkaPot.fromMap(row.pot()), row.owner(), row.brewer(),
                    VodkaLook.Front.parse(row.front())));
        }
        VodkaStore.Journals saved = store.loadJournals();
        journal = VodkaJournal.fromMaps(saved.players(), saved.tasted());
        if (!enabled) return;
        brewery.powers().setPrankLine(this::prankLine);
        brewery.powers().addEffectSource(this::prankEffect);
        brewery.setChatPrank(this::chatPrank);
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    /** Stops the timer, closes vodka menus, removes the pot displays, and saves when asked. */
    public void shutdown(boolean persist) {
        if (task != null) { task.cancel(); task = null; }
        for (Player p : Bukkit.getOnlinePlayers()) {
            InventoryHolder holder = p.getOpenInventory().getTopInventory().getHolder();
            if (holder instanceof VodkaMenus.Pot || holder instanceof VodkaMenus.Book) p.closeInventory();
        }
        for (Still s : pots.values()) undress(s);
        brewery.setChatPrank(null);
        pranks.clear();
        hiccups.clear();
        if (persist) save();
    }

    /* Commands */

    /** Every vodka id, in catalogue order. */
    public static Collection<String> vodkaIds() {
        return VodkaRecipes.ALL.stream().map(VodkaRecipes.Vodka::id).toList();
    }

    public VodkaLook.Label label() {
        return label;
    }

    /**
     * Sets the label of bottles made from now on. VodkaStore has no place for it, so it lasts until
     * the next start, which reads brewery.vodka.label-style again.
     */
    public void setLabel(VodkaLook.Label label) {
        this.label = label;
    }

    /** Gives 1 to 64 full bottles distilled by the player; false for an unknown id. */
    public boolean give(Player p, String id, int bottles) {
        VodkaRecipes.Vodka v = VodkaRecipes.byId(id);
        if (v == null) return false;
        for (int i = 0; i < Math.max(1, Math.min(64, bottles)); i++) giveOrDrop(p, fresh(v, p.getUniqueId().toString()));
        return true;
    }

    /** Teaches one vodka or "all"; the number newly learned, or -1 for an unknown id. */
    public int discover(UUID player, String idOrAll) {
        VodkaRecipes.Vodka one = VodkaRecipes.byId(idOrAll);
        if (one == null && !"all".equalsIgnoreCase(idOrAll)) return -1;
        int added = 0;
        for (VodkaRecipes.Vodka v : one == null ? VodkaRecipes.ALL : List.of(one)) {
            if (journal.discover(player, v.id())) added++;
        }
        if (added > 0) dirty = true;
        return added;
    }

    /** Drops the player's prank; BreweryManager.soberUp has already cleared the potion effects. */
    public void soberUp(Player p) {
        pranks.remove(p.getUniqueId());
        hiccups.remove(p.getUniqueId());
        p.setFreezeTicks(0);
    }

    /** A horde broke a decorated pot: a still spills its contents where it stood. */
    public void hordeBreaks(Block block) {
        spill(BreweryManager.spotOf(block), block);
    }

    /* Stills */

    /** Right-click on a still (or a pot on a campfire, which becomes one) opens the pot menu. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPot(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (!enabled || event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null
                || block.getType() != Material.DECORATED_POT
                || event.useInteractedBlock() == Event.Result.DENY) return;
        String spot = BreweryManager.spotOf(block);
        Still still = pots.get(spot);
        // A plain decorated pot stays vanilla.
        if (still == null && !onCampfire(block)) return;
        Player p = event.getPlayer();
        ItemStack hand = event.getItem();
        // Sneaking with a block in hand places it, as at the brewery's barrels.
        if (p.isSneaking() && hand != null && hand.getType().isBlock() && !hand.getType().isAir()) return;
        // The pot never takes items the vanilla way, from either hand.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND || host.claimRefuses(p, block)) return;
        if (still == null) {
            adopt(p, spot);
        } else if (!mayUse(p, still.owner)) {
            p.sendMessage(line(msg(p, "brewery.no-access", Map.of("brewer", BrewItems.nameOf(still.owner)))));
            return;
        }
        VodkaMenus.Pot menu = new VodkaMenus.Pot(spot, block, p);
        Inventory inv = Bukkit.createInventory(menu, VodkaMenus.Pot.SIZE,
                title(p, "brewery.vodka.pot-title", VodkaLook.POT_TITLE_PREFIX));
        menu.attach(inv);
        draw(menu);
        p.openInventory(inv);
        p.playSound(block.getLocation(), Sound.BLOCK_BREWING_STAND_BREW, 0.6f, 0.8f);
    }

    /** A broken still spills at once; the timer catches pots that vanish any other way. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        spill(BreweryManager.spotOf(event.getBlock()), event.getBlock());
    }

    /** A pot on a campfire becomes a still of the first player to open it, facing them. */
    private void adopt(Player p, String spot) {
        pots.put(spot, new Still(new VodkaPot(), p.getUniqueId().toString(), p.getName(),
                VodkaLook.frontFacingPlayer(p.getLocation().getYaw())));
        dirty = true;
    }

    /**
     * Drops what a still held at its block (potatoes and aroma before the shaking, full bottles
     * after) and forgets the spot.
     */
    private void spill(String spot, Block block) {
        Still s = pots.remove(spot);
        if (s == null) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getOpenInventory().getTopInventory().getHolder() instanceof VodkaMenus.Pot m
                    && m.spot.equals(spot)) p.closeInventory();
        }
        undress(s);
        dirty = true;
        // Read before spill, which clears the mark with the contents.
        byte origin = s.pot.origin();
        VodkaPot.Spill out = s.pot.spill();
        if (out.nothing()) return;
        Location at = block.getLocation().add(0.5, 0.5, 0.5);
        drop(at, marks.marked(new ItemStack(Material.POTATO, Math.max(1, out.potatoes())), origin), out.potatoes());
        Material aroma = out.aroma() == null ? null : Material.matchMaterial(out.aroma());
        if (aroma != null) drop(at, marks.marked(new ItemStack(aroma), origin), 1);
        VodkaRecipes.Vodka v = VodkaRecipes.byId(out.vodkaId());
        for (int i = 0; v != null && i < out.bottles(); i++) drop(at, marks.marked(fresh(v, s.owner), origin), 1);
    }

    /** Drops {@code amount} of the stack in stacks the item allows. */
    private static void drop(Location at, ItemStack stack, int amount) {
        for (int left = amount; left > 0; left -= stack.getMaxStackSize()) {
            ItemStack one = stack.clone();
            one.setAmount(Math.min(left, stack.getMaxStackSize()));
            at.getWorld().dropItemNaturally(at, one);
        }
    }

    /** Either campfire directly below, lit or not. */
    private static boolean onCampfire(Block pot) {
        Material below = pot.getRelative(BlockFace.DOWN).getType();
        return below == Material.CAMPFIRE || below == Material.SOUL_CAMPFIRE;
    }

    /** A lit campfire directly below, as for the brewery's cauldrons. */
    private static boolean fireUnder(Block pot) {
        return onCampfire(pot) && pot.getRelative(BlockFace.DOWN).getBlockData() instanceof Lightable l && l.isLit();
    }

    /* The timer */

    /**
     * Every tick: heating and pranks. Every 20th: displays, vanished pots, open menus, the prank
     * HUD, the combat purge and the autosave.
     */
    private void tick() {
        ticks++;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Still> e : pots.entrySet()) {
            VodkaPot pot = e.getValue().pot;
            if (pot.state() != VodkaPot.State.HEATING) continue;
            Block block = blockAt(e.getKey());
            // Heating pauses in unloaded chunks and while the fire is out.
            if (block == null || !loaded(block) || !pot.tick(fireUnder(block))) continue;
            dirty = true;
            if (pot.state() == VodkaPot.State.READY_TO_SHAKE) {
                block.getWorld().playSound(block.getLocation(), Sound.BLOCK_BREWING_STAND_BREW, 1f, 1.4f);
            }
        }
        tickPranks(now);
        if (ticks % 20 != 0) return;

        // A copy of the keys, since spill removes spots during the loop.
        for (String spot : new ArrayList<>(pots.keySet())) {
            Block block = blockAt(spot);
            if (block == null || !loaded(block)) continue;
            // Broken, blown up or pushed away: the still spills where it stood.
            if (block.getType() != Material.DECORATED_POT) {
                spill(spot, block);
                continue;
            }
            dress(pots.get(spot), block);
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getOpenInventory().getTopInventory().getHolder() instanceof VodkaMenus.Pot menu) draw(menu);
        }
        // The prank line counts down even when drunkenness no longer refreshes the HUD.
        for (UUID id : pranks.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) brewery.powers().refreshHud(p);
        }
        combat.purge(now);
        if (dirty && ++secondsSinceSave >= AUTOSAVE_SECONDS) save();
    }

    /**
     * The pot's pack model turned to its front, steam while it heats, and the heating label with
     * the time left while the fire burns.
     */
    private void dress(Still s, Block block) {
        boolean fire = fireUnder(block);
        // A row saved without a front takes the one opposite the block's facing.
        if (s.front == null && block.getBlockData() instanceof Directional d) {
            s.front = VodkaLook.frontFromFacing(d.getFacing().name());
        }
        boolean hot = s.pot.state() == VodkaPot.State.HEATING && fire;
        if (BreweryPack.enabled()) {
            ItemStack look = DrinkLook.packModel(new ItemStack(Material.PAPER), VodkaLook.potModel(hot), plugin.getLogger());
            if (live(s.model) instanceof ItemDisplay shown) {
                shown.setItemStack(look);
            } else {
                s.model = block.getWorld().spawn(block.getLocation().add(0.5, 0.5, 0.5), ItemDisplay.class, d -> {
                    d.setItemStack(look);
                    d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                    d.setTransformation(BreweryPack.overlayTransform());
                    d.setViewRange(0.6f);
                    d.setRotation(VodkaLook.displayYaw(s.front), 0f);
                    d.setPersistent(false);
                }).getUniqueId();
            }
        } else {
            removeEntity(s.model);
            s.model = null;
        }
        if (hot) {
            block.getWorld().spawnParticle(Particle.CLOUD, block.getLocation().add(0.5, 1.0, 0.5), 2, 0.15, 0.1, 0.15, 0.01);
        }
        String key = VodkaLook.hoverKey(s.pot.state(), fire);
        if (key == null) {
            removeEntity(s.hover);
            s.hover = null;
            return;
        }
        Component caption = line(messages.msg(key, Map.of("time", VodkaLook.clock(s.pot.remainingHeatTicks()))));
        if (live(s.hover) instanceof TextDisplay shown) {
            shown.text(caption);
            return;
        }
        s.hover = FloatingText.spawn(block.getWorld(), block.getLocation().add(0.5, 1.2, 0.5), d -> {
            d.setBillboard(Display.Billboard.CENTER);
            d.setAlignment(TextDisplay.TextAlignment.CENTER);
            d.setViewRange(0.25f);
            d.setPersistent(false);
            d.text(caption);
        }).getUniqueId();
    }

    private static void undress(Still s) {
        removeEntity(s.model);
        removeEntity(s.hover);
        s.model = null;
        s.hover = null;
    }

    /* The pot menu */

    /** Redraws the five working slots from the pot's state; filler panes without the pack. */
    private void draw(VodkaMenus.Pot menu) {
        Still s = pots.get(menu.spot);
        if (s == null) return;
        Player p = menu.viewer;
        VodkaPot pot = s.pot;
        Inventory inv = menu.getInventory();
        if (!BreweryPack.enabled()) {
            ItemStack pane = icon(Material.GRAY_STAINED_GLASS_PANE, " ");
            for (int slot = 0; slot < VodkaMenus.Pot.SIZE; slot++) inv.setItem(slot, pane);
        } else {
            inv.clear();
        }
        // Potatoes and aroma show while loaded (taken back by a click) and while heating.
        boolean loaded = pot.state() == VodkaPot.State.LOADED;
        boolean in = loaded || pot.state() == VodkaPot.State.HEATING;
        String max = Integer.toString(settings.maxPotatoes());
        inv.setItem(VodkaMenus.Pot.SLOT_POTATOES, in && pot.potatoes() > 0
                ? amount(icon(Material.POTATO, msg(p, "brewery.vodka.pot-potatoes",
                        Map.of("count", Integer.toString(pot.potatoes()), "max", max)), loaded ? msg(p, "brewery.vodka.pot-take") : null),
                        pot.potatoes())
                : icon(Material.LIGHT_GRAY_STAINED_GLASS_PANE, msg(p, "brewery.vodka.pot-potatoes-empty", Map.of("max", max))));
        Material aroma = !in || pot.aroma() == null ? null : Material.matchMaterial(pot.aroma());
        inv.setItem(VodkaMenus.Pot.SLOT_AROMA, aroma != null
                ? icon(aroma, msg(p, "brewery.vodka.pot-aroma", Map.of("aroma", BrewItems.pretty(pot.aroma()))),
                        loaded ? msg(p, "brewery.vodka.pot-take") : null)
                : icon(Material.LIGHT_GRAY_STAINED_GLASS_PANE, msg(p, "brewery.vodka.pot-aroma-empty")));
        VodkaRecipes.Vodka v = VodkaRecipes.byId(pot.vodkaId());
        ItemStack result = pot.holdsVodka() && v != null ? fresh(v, s.owner) : null;
        if (result != null) {
            ItemMeta meta = result.getItemMeta();
            List<Component> lore = new ArrayList<>(meta.lore() == null ? List.of() : meta.lore());
            lore.add(line(msg(p, "brewery.vodka.pot-fill")));
            meta.lore(lore);
            result.setItemMeta(meta);
        }
        inv.setItem(VodkaMenus.Pot.SLOT_RESULT, result != null ? result
                : icon(Material.LIGHT_GRAY_STAINED_GLASS_PANE, msg(p, "brewery.vodka.pot-result-empty")));
        inv.setItem(VodkaMenus.Pot.SLOT_HEAT, switch (pot.state()) {
            case EMPTY, LOADED -> icon(Material.FLINT_AND_STEEL, msg(p, "brewery.vodka.pot-light",
                    Map.of("bottles", Integer.toString(VodkaRules.batch(pot.potatoes(), settings).bottles()))),
                    msg(p, "brewery.vodka.pot-light-lore", Map.of("potatoes", Integer.toString(settings.potatoesPerBottle()))));
            case HEATING -> icon(Material.CLOCK, msg(p, "brewery.vodka.pot-heating",
                    Map.of("time", VodkaLook.clock(pot.remainingHeatTicks()))),
                    fireUnder(menu.block) ? null : msg(p, "brewery.vodka.pot-no-fire"));
            case READY_TO_SHAKE -> icon(Material.FEATHER, msg(p, "brewery.vodka.pot-shake", Map.of(
                    "done", Integer.toString(pot.shakesDone()), "needed", Integer.toString(pot.shakesNeeded()))));
            case READY -> icon(Material.GLASS_BOTTLE, msg(p, "brewery.vodka.pot-ready",
                    Map.of("bottles", Integer.toString(pot.bottles()))));
        });
        inv.setItem(VodkaMenus.Pot.SLOT_BOOK, icon(Material.BOOK, msg(p, "brewery.vodka.pot-book")));
    }

    /** Every click is cancelled; the pot is worked through the slots and the viewer's inventory. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof VodkaMenus.Book book) {
            event.setCancelled(true);
            if (event.getClickedInventory() == book.getInventory() && event.getSlot() == VodkaMenus.Book.SLOT_CLOSE) {
                Bukkit.getScheduler().runTask(plugin, () -> book.viewer.closeInventory());
            }
            return;
        }
        if (!(holder instanceof VodkaMenus.Pot menu)) return;
        event.setCancelled(true);
        Still s = pots.get(menu.spot);
        Player p = menu.viewer;
        if (s == null || event.getClickedInventory() == null) return;
        boolean done;
        if (event.getClickedInventory() != menu.getInventory()) {
            done = load(p, s, event.getSlot());
        } else {
            switch (event.getSlot()) {
                case VodkaMenus.Pot.SLOT_POTATOES -> done = takePotatoes(p, s);
                case VodkaMenus.Pot.SLOT_AROMA -> done = takeAroma(p, s);
                case VodkaMenus.Pot.SLOT_HEAT -> done = heat(p, s, menu.block);
                case VodkaMenus.Pot.SLOT_RESULT -> done = fill(p, s, event.isShiftClick());
                case VodkaMenus.Pot.SLOT_BOOK -> {
                    // Opened next tick: an inventory must not be swapped inside its own click.
                    Bukkit.getScheduler().runTask(plugin, () -> openBook(p, p.getUniqueId()));
                    return;
                }
                default -> { return; }
            }
        }
        if (done) dirty = true;
        else p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.7f);
        draw(menu);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof VodkaMenus.Pot || holder instanceof VodkaMenus.Book) event.setCancelled(true);
    }

    /**
     * A click in the viewer's own inventory loads potatoes (as many as fit) or swaps in an aroma
     * (one); anything else is ignored. False when the pot refuses.
     */
    private boolean load(Player p, Still s, int slot) {
        ItemStack item = p.getInventory().getItem(slot);
        if (item == null) return true;
        VodkaPot pot = s.pot;
        int take;
        if (item.getType() == Material.POTATO) {
            take = VodkaLook.potatoesTaken(pot.potatoes(), item.getAmount(), settings.maxPotatoes());
            if (take <= 0 || !pot.setContents(pot.potatoes() + take, pot.aroma())) return false;
        } else if (VodkaRecipes.isAroma(item.getType().name())) {
            if (pot.busy()) return false;
            // The aroma already in the pot goes back to the viewer first.
            if (pot.aroma() != null) takeAroma(p, s);
            take = 1;
            pot.setContents(pot.potatoes(), item.getType().name());
        } else {
            return true;
        }
        pot.mark(marks.originOf(item));
        item.setAmount(item.getAmount() - take);
        p.getInventory().setItem(slot, item.getAmount() <= 0 ? null : item);
        p.playSound(p.getLocation(), Sound.BLOCK_COMPOSTER_FILL, 0.8f, 1f);
        return true;
    }

    /** Gives a loaded pot's potatoes back, carrying the pot's origin mark. */
    private boolean takePotatoes(Player p, Still s) {
        VodkaPot pot = s.pot;
        if (pot.state() != VodkaPot.State.LOADED || pot.potatoes() <= 0) return false;
        ItemStack back = marks.marked(new ItemStack(Material.POTATO, pot.potatoes()), pot.origin());
        pot.setContents(0, pot.aroma());
        giveOrDrop(p, back);
        return true;
    }

    private boolean takeAroma(Player p, Still s) {
        VodkaPot pot = s.pot;
        Material aroma = pot.aroma() == null ? null : Material.matchMaterial(pot.aroma());
        if (pot.state() != VodkaPot.State.LOADED || aroma == null) return false;
        ItemStack back = marks.marked(new ItemStack(aroma), pot.origin());
        pot.setContents(pot.potatoes(), null);
        giveOrDrop(p, back);
        return true;
    }

    /**
     * Lights a loaded pot (giving back the leftover potatoes and teaching the starter the vodka),
     * or shakes a heated one.
     */
    private boolean heat(Player p, Still s, Block block) {
        VodkaPot pot = s.pot;
        if (pot.state() == VodkaPot.State.READY_TO_SHAKE) {
            pot.shake();
            p.playSound(block.getLocation(), Sound.BLOCK_BUBBLE_COLUMN_UPWARDS_AMBIENT, 1f, 1.2f);
            if (pot.state() == VodkaPot.State.READY) p.sendMessage(line(msg(p, "brewery.vodka.shaken")));
            return true;
        }
        VodkaPot.StartResult started = pot.startHeating(fireUnder(block), settings);
        if (started.reason() != VodkaPot.Start.OK) {
            p.sendActionBar(line(msg(p, started.reason().reasonKey(),
                    Map.of("potatoes", Integer.toString(settings.potatoesPerBottle())))));
            return false;
        }
        if (started.leftoverPotatoes() > 0) {
            giveOrDrop(p, marks.marked(new ItemStack(Material.POTATO, started.leftoverPotatoes()), pot.origin()));
        }
        VodkaRecipes.Vodka v = VodkaRecipes.byId(pot.vodkaId());
        if (journal.discover(p.getUniqueId(), v.id())) {
            p.sendMessage(line(msg(p, "brewery.vodka.discovered", Map.of("vodka", msg(p, v.nameKey())))));
        }
        p.playSound(block.getLocation(), Sound.ITEM_FIRECHARGE_USE, 0.8f, 1f);
        return true;
    }

    /** Fills one plain glass bottle from the viewer's inventory, or as many as possible. */
    private boolean fill(Player p, Still s, boolean all) {
        boolean filled = false;
        while (s.pot.holdsVodka() && (all || !filled)) {
            if (!takePlainBottle(p)) {
                p.sendActionBar(line(msg(p, "brewery.vodka.need-bottle")));
                break;
            }
            // The origin is read first: the last bottle empties the pot and clears it.
            byte origin = s.pot.origin();
            giveOrDrop(p, marks.marked(fresh(VodkaRecipes.byId(s.pot.fill()), s.owner), origin));
            p.playSound(p.getLocation(), Sound.ITEM_BOTTLE_FILL, 0.8f, 1f);
            filled = true;
        }
        return filled;
    }

    private static boolean takePlainBottle(Player p) {
        ItemStack[] contents = p.getInventory().getStorageContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack s = contents[i];
            // Only bottles with no meta: empty mugs and tankards are glass bottles too.
            if (s != null && s.getType() == Material.GLASS_BOTTLE && !s.hasItemMeta()) {
                s.setAmount(s.getAmount() - 1);
                p.getInventory().setItem(i, s.getAmount() <= 0 ? null : s);
                return true;
            }
        }
        return false;
    }

    /* The vodka journal */

    /** Shows {@code owner}'s vodka journal to {@code viewer}: one card per vodka, rows of seven. */
    public void openBook(Player viewer, UUID owner) {
        VodkaMenus.Book book = new VodkaMenus.Book(viewer, owner);
        Inventory inv = Bukkit.createInventory(book, VodkaMenus.Book.SIZE,
                title(viewer, "brewery.vodka.book-title", VodkaLook.BOOK_TITLE_PREFIX));
        book.attach(inv);
        List<VodkaJournal.Entry> entries = journal.book(owner);
        for (int i = 0; i < entries.size(); i++) inv.setItem(10 + i / 7 * 9 + i % 7, card(viewer, entries.get(i)));
        inv.setItem(VodkaMenus.Book.SLOT_CLOSE, icon(Material.BARRIER, msg(viewer, "brewery.vodka.book-close")));
        inv.setItem(VodkaMenus.Book.SLOT_COUNT, icon(Material.BOOK, msg(viewer, "brewery.vodka.book-count", Map.of(
                "known", Integer.toString(journal.knownCount(owner)), "total", Integer.toString(entries.size())))));
        viewer.openInventory(inv);
        viewer.playSound(viewer.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.8f, 1f);
    }

    /** A journal card: title, aroma and prank as far as the entry reveals them, and its state. */
    private ItemStack card(Player p, VodkaJournal.Entry e) {
        boolean seen = e.visible();
        String state = e.known() ? "brewery.vodka.book-known" : seen ? "brewery.vodka.book-tasted" : "brewery.vodka.book-unknown";
        ItemStack stack = icon(seen ? Material.POTION : Material.GLASS_BOTTLE,
                seen ? msg(p, e.titleKey()) : e.titleKey(),
                msg(p, "brewery.vodka.book-aroma", Map.of("aroma", BrewItems.pretty(e.aroma()))),
                seen ? "&7" + msg(p, e.prankKey()) : "&7" + e.prankKey(),
                msg(p, state));
        if (seen && stack.getItemMeta() instanceof PotionMeta meta) {
            meta.setColor(Color.fromRGB(e.vodka().rgb()));
            stack.setItemMeta(meta);
        }
        DrinkLook.packModel(stack, VodkaLook.bottleModel(e.known(), label), plugin.getLogger());
        return seen ? DrinkLook.packTint(stack, e.vodka().rgb(), plugin.getLogger()) : stack;
    }

    /* Bottles */

    /** A full bottle, labelled as the distiller's journal knows the vodka. */
    private ItemStack fresh(VodkaRecipes.Vodka v, String distiller) {
        UUID who = uuid(distiller);
        return bottle(v, VodkaRules.fullBottle(settings), distiller, who != null && journal.knows(who, v.id()));
    }

    /** A bottle with its shots as wear, tinted and modelled by label when the pack is on. */
    private ItemStack bottle(VodkaRecipes.Vodka v, int shots, String distiller, boolean distilled) {
        int full = VodkaRules.fullBottle(settings);
        int rgb = distilled ? v.rgb() : VodkaLook.UNKNOWN_RGB;
        ItemStack stack = new ItemStack(Material.POTION);
        PotionMeta meta = (PotionMeta) stack.getItemMeta();
        meta.setColor(Color.fromRGB(rgb));
        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        meta.displayName(VodkaText.bottleName(text, v, distilled));
        meta.lore(VodkaText.bottleLore(text, v, distilled, VodkaText.distiller(distiller), shots, full));
        meta.setMaxStackSize(1);
        if (meta instanceof Damageable damageable) {
            VodkaRules.Wear wear = VodkaRules.wear(shots, full);
            damageable.setMaxDamage(wear.maxDamage());
            damageable.setDamage(wear.damage());
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(idKey, PersistentDataType.STRING, v.id());
        pdc.set(shotsKey, PersistentDataType.INTEGER, shots);
        if (distiller != null) pdc.set(distillerKey, PersistentDataType.STRING, distiller);
        if (distilled) pdc.set(distilledKey, PersistentDataType.BYTE, (byte) 1);
        stack.setItemMeta(meta);
        DrinkLook.packModel(stack, VodkaLook.bottleModel(distilled, label), plugin.getLogger());
        return DrinkLook.packTint(stack, rgb, plugin.getLogger());
    }

    private boolean isBottle(ItemStack stack) {
        return stack != null && stack.getType() == Material.POTION && stack.hasItemMeta()
                && stack.getItemMeta().getPersistentDataContainer().has(idKey);
    }

    /**
     * The bottle after one shot: an empty glass bottle once the last is drunk, else the same
     * bottle one shot lighter, keeping its distiller, label state and origin.
     */
    private ItemStack afterShot(Player holder, ItemStack held, VodkaRecipes.Vodka v, int shots) {
        int left = VodkaRules.afterShot(shots);
        holder.sendActionBar(line(msg(holder, "brewery.vodka.shots-left", Map.of(
                "shots", Integer.toString(left), "max", Integer.toString(VodkaRules.fullBottle(settings))))));
        if (VodkaRules.emptied(left)) return new ItemStack(Material.GLASS_BOTTLE);
        PersistentDataContainer pdc = held.getItemMeta().getPersistentDataContainer();
        return marks.marked(bottle(v, left, pdc.get(distillerKey, PersistentDataType.STRING), pdc.has(distilledKey)),
                marks.originOf(held));
    }

    /** Drinking a bottle takes one shot; the vanilla potion is never consumed. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrink(PlayerItemConsumeEvent event) {
        if (!enabled || !isBottle(event.getItem())) return;
        event.setCancelled(true);
        Player p = event.getPlayer();
        EquipmentSlot hand = event.getHand();
        ItemStack held = p.getInventory().getItem(hand);
        if (!isBottle(held) || !held.isSimilar(event.getItem())) return;
        VodkaRecipes.Vodka v = VodkaRecipes.byId(held.getItemMeta().getPersistentDataContainer().get(idKey, PersistentDataType.STRING));
        int shots = shotsOf(held);
        // A bottle of a vodka no longer in the catalogue, or already dry, is just glass.
        if (v == null || !VodkaRules.canDrink(shots)) {
            p.getInventory().setItem(hand, new ItemStack(Material.GLASS_BOTTLE));
            return;
        }
        shot(p, v);
        p.getInventory().setItem(hand, afterShot(p, held, v, shots));
    }

    private int shotsOf(ItemStack bottle) {
        Integer n = bottle.getItemMeta().getPersistentDataContainer().get(shotsKey, PersistentDataType.INTEGER);
        return n == null ? 0 : n;
    }

    /**
     * Right-clicking a player with a bottle pours them a shot, unless VodkaRules.canGive refuses
     * (self, spectator, empty bottle, either side in combat, or the target's cooldown).
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPour(PlayerInteractEntityEvent event) {
        if (!enabled || event.getHand() != EquipmentSlot.HAND || !(event.getRightClicked() instanceof Player target)) return;
        Player giver = event.getPlayer();
        ItemStack held = giver.getInventory().getItemInMainHand();
        if (!isBottle(held)) return;
        event.setCancelled(true);
        VodkaRecipes.Vodka v = VodkaRecipes.byId(held.getItemMeta().getPersistentDataContainer().get(idKey, PersistentDataType.STRING));
        int shots = v == null ? 0 : shotsOf(held);
        long now = System.currentTimeMillis();
        VodkaRules.GiveCheck check = VodkaRules.canGive(giver.getUniqueId(), target.getUniqueId(),
                target.getGameMode() == GameMode.SPECTATOR, shots, combat, cooldown, now);
        if (check != VodkaRules.GiveCheck.OK) {
            long wait = check == VodkaRules.GiveCheck.IN_COMBAT
                    ? Math.max(combat.remainingMillis(giver.getUniqueId(), now), combat.remainingMillis(target.getUniqueId(), now))
                    : cooldown.remainingMillis(target.getUniqueId(), now);
            giver.sendActionBar(line(msg(giver, check.reasonKey(), Map.of("player", target.getName(),
                    "seconds", Integer.toString(PowerRules.secondsLeft(now, now + wait))))));
            return;
        }
        shot(target, v);
        cooldown.given(target.getUniqueId(), now);
        giver.getInventory().setItemInMainHand(afterShot(giver, held, v, shots));
        giver.sendMessage(line(msg(giver, "brewery.vodka.gift-giver", Map.of("player", target.getName()))));
        target.sendMessage(line(msg(target, "brewery.vodka.gift-target", Map.of("player", giver.getName()))));
    }

    /** A hit between two players (a shot arrow counts) tags both for the combat window. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        if (damager instanceof Projectile shot && shot.getShooter() instanceof Player shooter) damager = shooter;
        if (!(event.getEntity() instanceof Player victim) || !(damager instanceof Player attacker)) return;
        long now = System.currentTimeMillis();
        combat.tag(victim.getUniqueId(), now);
        combat.tag(attacker.getUniqueId(), now);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        cooldown.forget(event.getPlayer().getUniqueId());
        hiccups.remove(event.getPlayer().getUniqueId());
    }

    /* Shots and pranks */

    /**
     * One shot: drunkenness, the vodka's prank (stacked up to max-stack-seconds when it is the
     * same vodka, restarted otherwise), a taste in the journal, and a fresh HUD.
     */
    private void shot(Player p, VodkaRecipes.Vodka v) {
        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();
        brewery.addDrunk(p, VodkaRules.drunkPerShot(v, settings));
        Prank had = pranks.get(id);
        boolean same = had != null && had.id().equals(v.id()) && had.end() > now;
        pranks.put(id, new Prank(v.id(), VodkaRules.stackPrank(now, same ? had.end() : now,
                settings.effectSeconds(v.id()), settings.maxStackSeconds())));
        if (!same) {
            hiccups.remove(id);
            p.sendMessage(line(msg(p, v.prankKey())));
        }
        if (journal.taste(id, v.id())) dirty = true;
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_GENERIC_DRINK, 1f, 1.2f);
        brewery.powers().refreshHud(p);
    }

    /** Ends lapsed pranks and plays the running ones; dead players and spectators are spared. */
    private void tickPranks(long now) {
        for (Map.Entry<UUID, Prank> e : pranks.entrySet()) {
            Player p = Bukkit.getPlayer(e.getKey());
            if (e.getValue().end() <= now) {
                pranks.remove(e.getKey());
                hiccups.remove(e.getKey());
                if (p != null) brewery.powers().refreshHud(p);
                continue;
            }
            if (p == null || p.isDead() || p.getGameMode() == GameMode.SPECTATOR) continue;
            switch (e.getValue().id()) {
                case "hiccup" -> {
                    // The first tick only schedules; each hiccup then draws the next wait.
                    Integer wait = hiccups.get(p.getUniqueId());
                    if (wait != null && wait > 0) {
                        hiccups.put(p.getUniqueId(), wait - 1);
                        continue;
                    }
                    hiccups.put(p.getUniqueId(), VodkaPranks.nextHiccupTicks(random));
                    if (wait == null) continue;
                    if (p.isOnGround()) p.setVelocity(p.getVelocity().setY(0.25));
                    p.sendActionBar(line(msg(p, "brewery.hic")));
                    p.getWorld().playSound(p.getLocation(), Sound.ENTITY_PLAYER_BURP, 0.5f, 1.8f);
                }
                case "paranoia" -> {
                    if (random.nextInt(200) == 0) {
                        brewery.powers().ghost(p);
                        p.playSound(p.getLocation(), Sound.ENTITY_ZOMBIE_AMBIENT, 0.6f, 0.8f);
                    }
                }
                case "sneeze" -> {
                    if (random.nextInt(300) == 0) sneeze(p);
                }
                case "blink" -> {
                    if (random.nextInt(240) == 0) blink(p);
                }
                case "pogo" -> {
                    if (VodkaPranks.joltDue(ticks, 30) && p.isOnGround()) {
                        p.setVelocity(p.getVelocity().setY(0.6));
                        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_BREEZE_JUMP, 0.6f, 1.2f);
                    }
                }
                case "balloon" -> {
                    if (ticks % 20 == 0) {
                        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 40, 0, true, false, false));
                    }
                    if (VodkaPranks.joltDue(ticks, 80)) p.setVelocity(p.getVelocity().setY(0.5));
                }
                case "upside_down" -> {
                    if (VodkaPranks.joltDue(ticks, 100)) {
                        Location at = p.getLocation();
                        at.setPitch(VodkaPranks.invertPitch(at.getPitch()));
                        p.teleport(at);
                    }
                }
                case "shiver" -> {
                    // Frost on the screen, kept under the freezing point so it never hurts.
                    if (ticks % 20 == 0) p.setFreezeTicks(Math.max(p.getFreezeTicks(), p.getMaxFreezeTicks() - 40));
                }
                // laugh and baritone act in chat; nature only makes drunker.
                default -> { }
            }
        }
    }

    /** A sneeze throws the player half a block backwards, where DrunkRules allows a push. */
    private void sneeze(Player p) {
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_PANDA_SNEEZE, 1f, 1.4f);
        p.sendActionBar(line(msg(p, "brewery.vodka.sneeze")));
        org.bukkit.util.Vector back = p.getLocation().getDirection().setY(0);
        // Looking straight up or down leaves no horizontal direction to push along.
        if (back.lengthSquared() < 1.0E-4 || !p.isOnGround()) return;
        back.normalize().multiply(-0.5);
        Block to = p.getLocation().add(back.clone().multiply(2)).getBlock();
        Block floor = to.getRelative(BlockFace.DOWN);
        int drop = 0;
        while (drop < 4 && floor.isPassable() && floor.getType() != Material.LAVA) {
            drop++;
            floor = floor.getRelative(BlockFace.DOWN);
        }
        boolean lava = to.getType() == Material.LAVA || floor.getType() == Material.LAVA;
        if (VodkaPranks.pushAllowed(drop, lava)) p.setVelocity(p.getVelocity().add(back.setY(0.2)));
    }

    /** A short random hop to a standable spot within three blocks that the claims allow. */
    private void blink(Player p) {
        Location from = p.getLocation();
        Block feet = from.getBlock();
        VodkaPranks.Offset o = VodkaPranks.pickTeleport(random, (dx, dy, dz) -> {
            Block b = feet.getRelative(dx, dy, dz);
            return b.isPassable() && !b.isLiquid() && b.getRelative(BlockFace.UP).isPassable()
                    && b.getRelative(BlockFace.DOWN).getType().isSolid() && !host.claimRefuses(p, b);
        });
        if (o == null) return;
        Location to = feet.getRelative(o.dx(), o.dy(), o.dz()).getLocation().add(0.5, 0, 0.5);
        to.setYaw(from.getYaw());
        to.setPitch(from.getPitch());
        p.teleport(to);
        p.getWorld().playSound(to, Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.2f);
    }

    /** The chat hook: runs on the async chat thread; null keeps the message as it is. */
    private String chatPrank(UUID player, String message) {
        Prank prank = pranks.get(player);
        if (prank == null || prank.end() <= System.currentTimeMillis()) return null;
        return switch (prank.id()) {
            case "laugh" -> message + " " + VodkaPranks.laugh(ThreadLocalRandom.current());
            case "shiver" -> VodkaPranks.shiver(message);
            case "baritone" -> VodkaPranks.baritone(message);
            default -> null;
        };
    }

    /** The HUD line: the vodka's name and the prank's seconds left; null without a prank. */
    private BrewHud.Line prankLine(Player p) {
        Prank prank = pranks.get(p.getUniqueId());
        long now = System.currentTimeMillis();
        VodkaRecipes.Vodka v = prank == null ? null : VodkaRecipes.byId(prank.id());
        if (v == null || prank.end() <= now) return null;
        return new BrewHud.Line(new HudRules.Entry("vodka", msg(p, v.nameKey()),
                PowerRules.secondsLeft(now, prank.end())), null);
    }

    /** The effect icon for the prank's remaining time. */
    private void prankEffect(Player p, EffectRules.Desired d) {
        Prank prank = pranks.get(p.getUniqueId());
        long left = prank == null ? 0 : prank.end() - System.currentTimeMillis();
        if (left > 0) d.put(EffectRules.Slot.VODKA, left, 0);
    }

    /* Saving */

    private void save() {
        List<VodkaStore.PotRow> rows = new ArrayList<>();
        for (Map.Entry<String, Still> e : pots.entrySet()) {
            Still s = e.getValue();
            rows.add(new VodkaStore.PotRow(e.getKey(), s.owner, s.brewer, s.pot.toMap(),
                    s.front == null ? null : s.front.name()));
        }
        store.savePots(new VodkaStore.Pots(rows));
        store.saveJournals(new VodkaStore.Journals(journal.toMap(), journal.tastedMap()));
        dirty = false;
        secondsSinceSave = 0;
    }

    /* Helpers */

    /** The owner, an admin, or someone of the owner's town, as at the brewery's barrels. */
    private boolean mayUse(Player p, String owner) {
        boolean own = owner == null || p.getUniqueId().toString().equals(owner);
        return BrewRules.mayUse(p.hasPermission("tavernvine.admin"), own, townId(owner), townId(p.getUniqueId().toString()));
    }

    private String townId(String playerId) {
        UUID id = uuid(playerId);
        DrinkTown town = id == null ? null : host.townOf(id);
        return town == null ? null : town.id();
    }

    /** The menu title: plain text, or with the pack the background glyphs and the title in ink. */
    private Component title(Player p, String key, String glyphs) {
        Component plain = line(msg(p, key));
        if (!BreweryPack.enabled()) return plain;
        return Component.text(glyphs, NamedTextColor.WHITE).font(Key.key(VodkaLook.GUI_FONT))
                .append(Component.text(PlainTextComponentSerializer.plainText().serialize(plain),
                        TextColor.color(VodkaLook.TITLE_INK)).font(Key.key("minecraft", "default")));
    }

    /** A menu icon named and described with &-coloured text; null lore lines are skipped. */
    private static ItemStack icon(Material material, String name, String... lore) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        meta.displayName(line(name));
        List<Component> lines = new ArrayList<>();
        for (String l : lore) if (l != null) lines.add(line(l));
        if (!lines.isEmpty()) meta.lore(lines);
        stack.setItemMeta(meta);
        return stack;
    }

    private static ItemStack amount(ItemStack stack, int n) {
        stack.setAmount(Math.max(1, Math.min(stack.getMaxStackSize(), n)));
        return stack;
    }

    private static void giveOrDrop(Player p, ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return;
        for (ItemStack rest : p.getInventory().addItem(stack).values()) {
            p.getWorld().dropItemNaturally(p.getLocation(), rest);
        }
    }

    private static UUID uuid(String id) {
        try {
            return id == null ? null : UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean loaded(Block block) {
        return block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4);
    }

    /** The block of a world:x:y:z spot; null for an unknown world or a malformed spot. */
    private static Block blockAt(String spot) {
        String[] parts = spot.split(":");
        World world = parts.length == 4 ? Bukkit.getWorld(parts[0]) : null;
        if (world == null) return null;
        try {
            return world.getBlockAt(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Entity live(UUID id) {
        Entity entity = id == null ? null : Bukkit.getEntity(id);
        return entity != null && entity.isValid() ? entity : null;
    }

    private static void removeEntity(UUID id) {
        Entity entity = id == null ? null : Bukkit.getEntity(id);
        if (entity != null) entity.remove();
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
}

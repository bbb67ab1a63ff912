/*
 * Runs a vineyard mechanic on wooden fence columns, composter-over-cauldron presses and chiseled
 * bookshelf cellars. Vines grow bunches over real time, grapes are trodden in rhythm into a
 * fermenting vat, and shelved bottles age as tokens. Vines, presses and cellars live in maps keyed
 * by spot string, with a per-chunk index. restore() fills them at start, logicPass checks the
 * blocks every 400 ticks and saves when dirty, and visualPass redraws presses every 10 ticks.
 * Every visual is a non-persistent display entity tracked in `shown` by a prefixed tag (w, b, l,
 * p, s, po, vo, m, c, r) and stamped with that tag, so strays from another session can be found.
 * Event handlers route clicks, jumps, breaks, explosions, pistons, hoppers and item events into
 * this state and keep grapes and wine out of vanilla uses; start() must run first, and shutdown()
 * undoes it.
 */
package dev.rennetro.drinks.vineyard;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import dev.rennetro.drinks.brewery.BrewItems;
import dev.rennetro.drinks.brewery.DrinkMarks;
import dev.rennetro.drinks.brewery.DrinkRelabel;
import dev.rennetro.drinks.fx.FloatingText;
import dev.rennetro.drinks.host.DrinkHost;
import dev.rennetro.drinks.host.DrinkTown;
import dev.rennetro.drinks.support.DrinkOrigin;
import dev.rennetro.drinks.text.DrinkMessages;

import io.papermc.paper.event.block.CompostItemEvent;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.ChiseledBookshelf;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.type.Fence;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fox;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ChiseledBookshelfInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class VineyardManager implements Listener {
  /**
   * Permission passed to VineRules.mayUse as the admin flag, and required before the baton does
   * anything.
   */
  private static final String ADMIN = "tavernvine.admin";
  /** Stamped on every display entity we spawn, so a crash that strands entities is still cleanable. */
  private static final String DISPLAY_KEY = "vine_display";
  /**
   * Ticks between visualPass runs; at 20 ticks per second this is half a second.
   */
  private static final long VISUAL_PERIOD = 10L;
  /**
   * Ticks between logicPass runs, 20 seconds at 20 ticks per second; the first run comes 20 ticks
   * after start.
   */
  private static final long LOGIC_PERIOD = 400L;
  private static final double VINE_LABEL_HEIGHT = 0.55;
  /**
   * Height above the composter's corner for the press label; drawPress adds 0.5 on x and z to
   * centre it.
   */
  private static final double PRESS_LABEL_HEIGHT = 1.35;
  private static final float SURFACE = 15F / 16F;
  /**
   * Index order for every four-sided boolean array here: linked(), VinePose's faces and the
   * pressYaw input all use 0=north, 1=east, 2=south, 3=west. Reordering this shifts which side
   * each flag means.
   */
  private static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

  private final JavaPlugin plugin;
  private final DrinkHost host;
  private final DrinkMarks marks;
  private final DrinkMessages messages;
  private final VineyardStore store;
  private final VineyardItems items;
  /**
   * Key under which each display stores its tag; orphan() reads it back and compares the entity id
   * with `shown`.
   */
  private final NamespacedKey displayTag;
  /**
   * One generator shared by every VineCycle call, so fresh and advanced bunches draw from the same
   * sequence.
   */
  private final Random random = new Random();

  /**
   * Defaults until start() reads the config, so any handler that fires before start() sees the
   * defaults.
   */
  private VineyardSettings settings = VineyardSettings.defaults();
  /**
   * Keyed by the base spot string; insertion order is kept, so saved rows come out in
   * restore-then-plant order.
   */
  private final Map<String, Vine> vines = new LinkedHashMap<>();
  /**
   * Maps the spot of every fence in every vine, from the base up to height-1, to that vine's base
   * spot. Click, break and piston checks go through this lookup.
   */
  private final Map<String, String> fenceToBase = new HashMap<>();
  /**
   * Keyed by the composter's spot; the press's cauldron is always the block directly below it.
   */
  private final Map<String, Press> presses = new LinkedHashMap<>();
  /**
   * Chunk key to the vine bases, press spots and cellar spots inside that chunk. onChunkLoad uses
   * it to redraw what a chunk holds, and unindex drops a set once it empties.
   */
  private final Map<String, Set<String>> byChunk = new HashMap<>();

  /**
   * Display tag to the id of the one entity currently standing for it. Every draw replaces the
   * entry, every undraw removes it, and orphan() treats any tagged display not recorded here as a
   * stray.
   */
  private final Map<String, UUID> shown = new HashMap<>();
  /**
   * The last pose string drawn for each wrap and bunch tag; posed() compares against it so an
   * unchanged pose keeps its entity.
   */
  private final Map<String, String> poses = new HashMap<>();
  /** The tint each liquid display is currently showing, by tag. */
  private final Map<String, Integer> tints = new HashMap<>();
  /** Stepping sessions in progress, keyed by press. Never persisted: a beat on reload is lost. */
  private final Map<String, Treading> treadings = new HashMap<>();

  private BukkitTask visualTask;
  private BukkitTask logicTask;
  /**
   * Runs only while a treading is in progress: startDrum creates it, and drum() cancels it once no
   * sessions are left.
   */
  private BukkitTask drumTask;

  /**
   * Set by every change to saved state; logicPass saves when it is set, and save() clears it.
   */
  private boolean dirty;

  private final VineJournals journals;
  private WineDrinkers drinkers;
  private VineJournalWindow journalWindow;
  private VatWindow vatWindow;
  /**
   * Spot strings of shelves known to hold cellar tokens; each is also indexed in byChunk, so a
   * chunk load redraws its bottles.
   */
  private final Set<String> cellars = new LinkedHashSet<>();

  /**
   * One planted vine: a column of `height` fences starting at `base`, with one bunch per fence.
   * bunches and drawn are indexed by the fence's offset above the base, 0 being the base fence.
   * variety and terroir can change when logicPass reads a different soil.
   */
  private static final class Vine {
    final VineyardState.Spot base;
    final int height;
    VineCycle.Variety variety;
    Terroir terroir;
    /**
     * The planter's UUID string, checked by mayUse for clicks and breaks.
     */
    final String planter;
    final VineCycle.Bunch[] bunches;
    /** The stage each fence's bunch was last drawn as — a change is the only trigger to repaint. */
    final VineCycle.Stage[] drawn;

    Vine(VineyardState.Spot base, int height, VineCycle.Variety variety, Terroir terroir,
         String planter, VineCycle.Bunch[] bunches) {
      this.base = base;
      this.height = height;
      this.variety = variety;
      this.terroir = terroir;
      this.planter = planter;
      this.bunches = bunches;
      // Starts as all null, so the first drawVine sees every stage as changed and paints each
      // bunch.
      this.drawn = new VineCycle.Stage[height];
    }
  }

  /**
   * One press at a composter spot. load holds one entry per grape, so loading a stack of five adds
   * the same Grape five times. vat is set once a treading finishes and is cleared when the last
   * bottle is drawn or the cauldron goes.
   */
  private static final class Press {
    final VineyardState.Spot spot;
    /**
     * UUID string of whoever put in the first grape of the current load; checked by mayUse while
     * the press is not idle.
     */
    String owner;
    final List<Grapes.Grape> load = new ArrayList<>();
    Pressing.Vat vat;
    /** Most bottles the vat has held, so the surface height is measured against a steady full. */
    int vatFull;
    /** The side the press's front faces: -1 until it faces someone. */
    int front = -1;
    /** The press has been built by loading it. */
    boolean built;
    /** The origin mark of what went into the press, passed on to what comes out. */
    byte origin = 0;

    Press(VineyardState.Spot spot) {
      this.spot = spot;
    }

    /**
     * Neither grapes waiting nor wine in the vat; an idle press has no owner protection.
     */
    boolean idle() {
      return load.isEmpty() && vat == null;
    }

    /**
     * The only state in which a press is dropped from the maps and left out of the save; a built
     * press survives being empty.
     */
    boolean gone() {
      return idle() && !built;
    }
  }

  /** A press being trodden. Lives in memory only. */
  private static final class Treading {
    /**
     * Created at the tick of the starting jump; it grades later jumps and says when the treading
     * is finished.
     */
    final PressRhythm rhythm;
    /**
     * Server tick of the latest jump; drum() stays silent for this press once pressPauseSeconds
     * worth of ticks pass without a new one.
     */
    long lastJump;

    Treading(PressRhythm rhythm, long lastJump) {
      this.rhythm = rhythm;
      this.lastJump = lastJump;
    }
  }

  /**
   * Builds the helpers only: no config is read and no task is scheduled until start().
   */
  public VineyardManager(DrinkHost host, DrinkMessages messages, VineyardStore store) {
    this.host = host;
    this.plugin = host.plugin();
    this.marks = new DrinkMarks(host);
    this.messages = messages;
    this.store = store;
    this.items = new VineyardItems(plugin, messages);
    this.displayTag = new NamespacedKey(plugin, DISPLAY_KEY);
    this.journals = new VineJournals(store.journals());
  }

  /**
   * Order matters: settings are read first because items.use and the fresh bunches made in
   * restore() both take them. State is restored and stray displays purged even when the vineyard
   * is disabled; only the windows, drinkers and timers are skipped then.
   */
  public void start() {
    settings = VineyardSettings.read(
        (key, def) -> plugin.getConfig().getInt(key, def),
        (key, def) -> plugin.getConfig().getBoolean(key, def),
        key -> plugin.getConfig().contains(key) ? plugin.getConfig().getList(key) : null);
    items.use(settings);
    restore(store.load());
    journals.load();
    purgeLoadedDisplays();
    if (!settings.enabled()) {
      return;
    }
    drinkers = new WineDrinkers(host, messages, this);
    drinkers.start();
    journalWindow = new VineJournalWindow(plugin, messages, this);
    journalWindow.start();
    vatWindow = new VatWindow(plugin, messages, this);
    vatWindow.start();
    visualTask = Bukkit.getScheduler().runTaskTimer(plugin, this::visualPass, VISUAL_PERIOD, VISUAL_PERIOD);
    logicTask = Bukkit.getScheduler().runTaskTimer(plugin, this::logicPass, 20L, LOGIC_PERIOD);
  }

  /**
   * Stops every timer and window, drops in-memory treadings and removes each display still in
   * `shown`. With persist, state is saved and journals are saved with the true flag.
   */
  public void shutdown(boolean persist) {
    for (BukkitTask task : new BukkitTask[]{visualTask, logicTask, drumTask}) {
      if (task != null) {
        task.cancel();
      }
    }
    visualTask = null;
    logicTask = null;
    drumTask = null;
    if (drinkers != null) {
      drinkers.shutdown();
      drinkers = null;
    }
    if (journalWindow != null) {
      journalWindow.shutdown();
      journalWindow = null;
    }
    if (vatWindow != null) {
      vatWindow.shutdown();
      vatWindow = null;
    }
    treadings.clear();
    // Each id is removed from the world; `shown` itself is cleared afterwards.
    for (UUID id : new ArrayList<>(shown.values())) {
      removeEntity(id);
    }
    shown.clear();
    if (persist) {
      save();
      journals.save(true);
    }
  }

  public VineyardSettings settings() {
    return settings;
  }

  public VineyardItems items() {
    return items;
  }

  public VineJournals journals() {
    return journals;
  }

  public WineDrinkers drinkers() {
    return drinkers;
  }

  public VineJournalWindow journalWindow() {
    return journalWindow;
  }

  // Persistence ----------------------------------------------------------

  private void restore(VineyardState state) {
    vines.clear();
    fenceToBase.clear();
    presses.clear();
    byChunk.clear();
    long now = System.currentTimeMillis();
    for (VineyardState.VineRow row : state.vines()) {
      VineyardState.Spot base = VineyardState.Spot.parse(row.base());
      VineCycle.Variety variety = row.varietyValue();
      Terroir terroir = row.terroirValue();
      if (base == null || variety == null || terroir == null || terroir == Terroir.BLEND
          || row.height() < 1 || row.height() > 3) {
        continue;
      }
      VineCycle.Bunch[] bunches = new VineCycle.Bunch[row.height()];
      for (int i = 0; i < bunches.length; i++) {
        bunches[i] = i < row.bunches().size()
            ? row.bunches().get(i).bunch()
            : VineCycle.fresh(now, terroir, settings, random);
      }
      register(new Vine(base, row.height(), variety, terroir, row.planter(), bunches));
    }
    // Cellars go into byChunk as well, so a chunk load redraws their bottles.
    cellars.clear();
    for (String spot : state.cellars()) {
      VineyardState.Spot s = VineyardState.Spot.parse(spot);
      if (s != null) {
        cellars.add(s.toString());
        byChunk.computeIfAbsent(s.chunk(), k -> new HashSet<>()).add(s.toString());
      }
    }
    for (VineyardState.PressRow row : state.presses()) {
      VineyardState.Spot spot = VineyardState.Spot.parse(row.spot());
      if (spot == null) {
        continue;
      }
      Press press = new Press(spot);
      press.owner = row.owner();
      press.front = VineyardPack.sideOf(row.front());
      press.built = row.builtValue();
      for (VineyardState.GrapeRow g : row.load()) {
        Grapes.Grape grape = g.grape();
        if (grape != null) {
          press.load.add(grape);
        }
      }
      // A stored vat with no bottles left is treated as no vat at all.
      press.vat = row.vat() == null ? null : row.vat().vat();
      if (press.vat != null && press.vat.empty()) {
        press.vat = null;
      }
      press.origin = DrinkOrigin.normalise(row.generated());
      // A row with no grapes, no wine and no built flag describes nothing, so it is not
      // registered.
      if (!press.gone()) {
        registerPress(press);
      }
    }
  }

  /**
   * Writes the whole state in one go. Presses that are gone are skipped, and an idle but built
   * press is kept with origin 0, so an emptied press does not pass on an old origin.
   */
  private void save() {
    List<VineyardState.VineRow> vineRows = new ArrayList<>();
    for (Vine v : vines.values()) {
      List<VineyardState.BunchRow> bunches = new ArrayList<>();
      for (VineCycle.Bunch b : v.bunches) {
        bunches.add(VineyardState.BunchRow.of(b));
      }
      vineRows.add(new VineyardState.VineRow(
          v.base.toString(), v.height, v.variety.id(), v.terroir.id(), v.planter, bunches));
    }
    List<VineyardState.PressRow> pressRows = new ArrayList<>();
    for (Press p : presses.values()) {
      if (p.gone()) { // a press can go empty while it waits to be torn down; nothing to keep
        continue;
      }
      List<VineyardState.GrapeRow> load = new ArrayList<>();
      for (Grapes.Grape g : p.load) {
        load.add(VineyardState.GrapeRow.of(g));
      }
      pressRows.add(new VineyardState.PressRow(p.spot.toString(), p.owner, load,
          p.vat == null ? null : VineyardState.VatRow.of(p.vat),
          VineyardPack.sideName(p.front), p.built, p.idle() ? 0 : p.origin));
    }
    store.save(new VineyardState(vineRows, pressRows, new ArrayList<>(cellars)));
    dirty = false;
  }

  /**
   * Indexes a vine under its base, every fence spot up its column, and the base's chunk. All
   * fences share the base's x and z, so one chunk entry covers the whole column.
   */
  private void register(Vine vine) {
    String base = vine.base.toString();
    vines.put(base, vine);
    for (int i = 0; i < vine.height; i++) {
      fenceToBase.put(vine.base.up(i).toString(), base);
    }
    byChunk.computeIfAbsent(vine.base.chunk(), k -> new HashSet<>()).add(base);
  }

  /**
   * Indexes a press under its composter spot and that spot's chunk.
   */
  private void registerPress(Press press) {
    String spot = press.spot.toString();
    presses.put(spot, press);
    byChunk.computeIfAbsent(press.spot.chunk(), k -> new HashSet<>()).add(spot);
  }

  /**
   * Removes one spot from its chunk set and drops the set once it is empty, so byChunk never holds
   * empty sets.
   */
  private void unindex(VineyardState.Spot spot) {
    Set<String> set = byChunk.get(spot.chunk());
    if (set != null) {
      set.remove(spot.toString());
      if (set.isEmpty()) {
        byChunk.remove(spot.chunk());
      }
    }
  }

  // Ticking --------------------------------------------------------------

  /** Correctness pass: checks what stands where, and the one place a vine learns what it stands on. */
  private void logicPass() {
    // Works on copies of the maps, because forgetVine and forgetPress remove entries during the
    // loop.
    long now = System.currentTimeMillis();
    for (Vine vine : new ArrayList<>(vines.values())) {
      Block base = blockAt(vine.base);
      // Vines in unloaded chunks are left untouched; their time is caught up by onChunkLoad.
      if (base == null || !loaded(base)) {
        continue;
      }
      if (!standing(vine, base)) {
        forgetVine(vine, false); // the fences or the soil are gone
        continue;
      }
      // The soil decides the crop: the wine follows the ground it grew on.
      Terroir soil = settings.terroirs().of(base.getRelative(BlockFace.DOWN).getType().name());
      if (soil != null && soil != vine.terroir) {
        vine.terroir = soil;
        vine.variety = soil.variety();
        dirty = true;
      }
      advance(vine, now, base);
      drawVine(vine, base, now); // swaps only the bunches whose stage moved
    }
    for (Press press : new ArrayList<>(presses.values())) {
      Block composter = blockAt(press.spot);
      if (composter == null || !loaded(composter)) {
        continue;
      }
      Block cauldron = composter.getRelative(BlockFace.DOWN);
      // The vat goes when its cauldron goes, but the grapes only when the composter itself is
      // replaced; they are cleared without dropping anything.
      if (press.vat != null && cauldron.getType() != Material.CAULDRON) {
        press.vat = null; // the cauldron is gone, and the wine with it
        dirty = true;
      }
      if (!press.load.isEmpty() && composter.getType() != Material.COMPOSTER) {
        press.load.clear();
        dirty = true;
      }
      // A press that was built counts as standing only while both its composter and the cauldron
      // under it are there.
      if (press.built && (composter.getType() != Material.COMPOSTER
          || cauldron.getType() != Material.CAULDRON)) {
        press.built = false; // the press no longer stands
        dirty = true;
      }
      if (press.gone()) {
        forgetPress(press);
      }
    }
    // A shelf with no bottles left is no longer a cellar.
    for (String spot : new ArrayList<>(cellars)) {
      // Shelves in unloaded chunks stay cellars until they can be checked.
      Block shelf = blockAt(VineyardState.Spot.parse(spot));
      if (shelf != null && loaded(shelf) && !drawCellar(spot, shelf)) {
        forgetCellar(spot);
      }
    }
    if (dirty) {
      save();
    }
    // Journals are saved every pass with the false flag, whether or not vineyard state changed.
    journals.save(false);
  }

  /** Redraw pass: cheap, and the only thing that runs every half second. */
  private void visualPass() {
    long now = System.currentTimeMillis();
    // drawPress never adds or removes presses, so the live map can be iterated here without a
    // copy.
    for (Press press : presses.values()) {
      Block composter = blockAt(press.spot);
      if (composter == null || !loaded(composter)) {
        continue;
      }
      drawPress(press, composter, now);
    }
  }

  /**
   * True only while every fence in the column is a wooden fence and the block under the base is a
   * configured terroir.
   */
  private boolean standing(Vine vine, Block base) {
    for (int i = 0; i < vine.height; i++) {
      if (!isFence(base.getRelative(0, i, 0).getType())) {
        return false;
      }
    }
    return settings.terroirs().of(base.getRelative(BlockFace.DOWN).getType().name()) != null;
  }

  /**
   * VineCycle.current returns the same instance when nothing changed, so an identity test marks
   * the vine dirty only on a real change.
   */
  private void advance(Vine vine, long now, Block base) {
    for (int i = 0; i < vine.height; i++) {
      VineCycle.Bunch before = vine.bunches[i];
      VineCycle.Bunch after = VineCycle.current(before, now, vine.terroir, settings, random);
      if (after != before) {
        vine.bunches[i] = after;
        dirty = true;
        // The check reads `drawn`, the stage players last saw, not the new stage, so the burst
        // appears only where a ripe or raisin bunch was actually on show.
        if (vine.drawn[i] == VineCycle.Stage.RIPE || vine.drawn[i] == VineCycle.Stage.RAISIN) {
          // A ripe or raisin bunch nobody picked falls off: show it.
          puff(base.getRelative(0, i, 0), vine.drawn[i]);
        }
      }
    }
  }

  // Months happen while nobody watches ---------------------------------

  @EventHandler
  public void onChunkLoad(ChunkLoadEvent event) {
    // The key is built by hand and must match what Spot.chunk() produces for byChunk, or loaded
    // chunks are never redrawn.
    Chunk chunk = event.getChunk();
    Set<String> here = byChunk.get(chunk.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ());
    if (here == null || !settings.enabled()) {
      return;
    }
    // Copied because the deferred task runs after other code may have changed the set.
    List<String> spots = new ArrayList<>(here);
    // Rebuild one tick later.
    Bukkit.getScheduler().runTaskLater(plugin, () -> {
      long now = System.currentTimeMillis();
      // A spot can be a vine base, a press and a cellar at once, so all three lookups are tried
      // for each spot.
      for (String spot : spots) {
        Vine vine = vines.get(spot);
        if (vine != null) {
          Block base = blockAt(vine.base);
          if (base != null && loaded(base)) {
            advance(vine, now, base);
            Arrays.fill(vine.drawn, null); // the fence entities were rebuilt, so repaint everything
            drawVine(vine, base, now);
          }
        }
        Press press = presses.get(spot);
        if (press != null) {
          Block composter = blockAt(press.spot);
          if (composter != null && loaded(composter)) {
            drawPress(press, composter, now);
          }
        }
        if (cellars.contains(spot)) {
          Block shelf = blockAt(VineyardState.Spot.parse(spot));
          if (shelf != null && loaded(shelf)) {
            // The bottle displays rebuild with everything else; the token inside never moved.
            for (int slot = 0; slot < 6; slot++) {
              removeEntity(shown.remove("c:" + spot + ":" + slot));
            }
            removeEntity(shown.remove("r:" + spot));
            drawCellar(spot, shelf);
          }
        }
      }
    }, 1L);
  }

  @EventHandler
  public void onEntitiesLoad(EntitiesLoadEvent event) {
    // Displays spawned this session are recorded in `shown` with their own id and stay; only
    // strays are removed.
    for (Entity entity : event.getEntities()) {
      if (orphan(entity)) {
        entity.remove(); // a display left from an earlier session
      }
    }
  }

  // Drawing --------------------------------------------------------------

  /** (Re)spawn the fence art, bunches and label of one vine. */
  private void drawVine(Vine vine, Block base, long now) {
    // Tags are w: for the wrap, b: for the bunch per fence index, and l: for the label, all built
    // from the base spot string.
    String b = vine.base.toString();
    for (int i = 0; i < vine.height; i++) {
      Block fence = base.getRelative(0, i, 0);
      boolean[] linked = linked(fence);
      // The pose hash comes from block coordinates alone, so a block gets the same wrap and bunch
      // placement on every redraw.
      int hash = VinePose.hash(fence.getX(), fence.getY(), fence.getZ());
      wrap("w:" + b + ":" + i, fence, linked, hash);
      VineCycle.Stage stage = vine.bunches[i].stage(now);
      bunch("b:" + b + ":" + i, fence, VinePose.bunch(linked, hash),
          stage, vine.variety, vine.terroir, vine.drawn[i] != stage);
      vine.drawn[i] = stage;
    }
    // The label hangs 1.55 blocks above the top fence, centred on x and z.
    Block top = base.getRelative(0, vine.height - 1, 0);
    label("l:" + b, top.getLocation().add(0.5, 1.55, 0.5),
        VineyardItems.line(messages.msg(null, VineLabels.vineKey(vine.variety, stagesOf(vine, now)))));
  }

  /**
   * One stage per bunch in base-up order, for the label's wording.
   */
  private static List<VineCycle.Stage> stagesOf(Vine vine, long now) {
    List<VineCycle.Stage> out = new ArrayList<>(vine.height);
    for (VineCycle.Bunch b : vine.bunches) {
      out.add(b.stage(now));
    }
    return out;
  }

  /** Which cardinals carry a fence connection or a solid neighbour. */
  private static boolean[] linked(Block fence) {
    boolean[] linked = new boolean[4];
    Set<BlockFace> faces = fence.getBlockData() instanceof Fence f ? f.getFaces() : Set.of();
    for (int s = 0; s < 4; s++) {
      linked[s] = faces.contains(SIDES[s]) || fence.getRelative(SIDES[s]).getType().isOccluding();
    }
    return linked;
  }

  /** True when the display already shows this pose; false when it was stale, cleared or missing. */
  private boolean posed(String tag, Entity live, String pose) {
    if (live != null && pose.equals(poses.get(tag))) {
      return true;
    }
    removeEntity(shown.remove(tag));
    poses.remove(tag);
    return false;
  }

  /** The foliage wrapped around one fence post. */
  private void wrap(String tag, Block fence, boolean[] linked, int hash) {
    Entity live = liveEntity(shown.get(tag));
    ItemStack art = VineyardPack.vineWrap();
    if (art != null) {
      // Pack art: the pose is the quarter turn picked for this block.
      int quarter = VinePose.vineQuarter(hash);
      String pose = "pack:" + quarter;
      if (posed(tag, live instanceof ItemDisplay ? live : null, pose)) {
        return;
      }
      ItemDisplay display = fence.getWorld().spawn(fence.getLocation().add(0.5, 0.5, 0.5),
          ItemDisplay.class, d -> {
            d.setItemStack(art);
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            d.setTransformation(VineyardPack.vineTransform(quarter));
            // View range is a multiplier on the normal entity view distance; 0.5 keeps vine art to
            // nearby players.
            d.setViewRange(0.5f);
            mark(d, tag);
          });
      shown.put(tag, display.getUniqueId());
      poses.put(tag, pose);
      return;
    }
    // The genuine vanilla VINE block, rendered as a BlockDisplay so it neighbours nobody. Fully
    // deterministic: touching a fence must never cascade into re-stamping its neighbours.
    boolean[] sides = VinePose.vanillaVineFaces(linked, hash);
    boolean skirt = VinePose.vanillaVineSkirt(linked);
    String pose = "vanilla:" + Arrays.toString(sides) + ":" + skirt;
    if (posed(tag, live instanceof BlockDisplay ? live : null, pose)) {
      return;
    }
    BlockData data = Material.VINE.createBlockData();
    // Only faces the VINE data allows are set, so VinePose may ask for a side the block cannot
    // show without anything failing.
    if (data instanceof MultipleFacing faces) {
      for (int s = 0; s < 4; s++) {
        if (sides[s] && faces.getAllowedFaces().contains(SIDES[s])) {
          faces.setFace(SIDES[s], true);
        }
      }
    }
    // A skirt shortens the display to 5.5/16 of a block; otherwise it is a full block tall.
    float height = skirt ? VinePose.SKIRT_HEIGHT : 1f;
    BlockDisplay display = fence.getWorld().spawn(fence.getLocation(), BlockDisplay.class, d -> {
      d.setBlock(data);
      // Offset 0.25 and scale 0.5 on x and z put the vine in the middle half of the fence block.
      d.setTransformation(new Transformation(new Vector3f(0.25f, 0f, 0.25f), new Quaternionf(),
          new Vector3f(0.5f, height, 0.5f), new Quaternionf()));
      d.setViewRange(0.5f);
      mark(d, tag);
    });
    shown.put(tag, display.getUniqueId());
    poses.put(tag, pose);
  }

  /**
   * Replace one bunch display. Items spawn inside the fence's own occupied block, so nothing about
   * them can touch a fence's connections; their randomness is a per-block hash, so they're stable too.
   *
   * <p>The pose follows which path is live: an artwork display has no place in the vanilla handheld
   * sprite, so a pack landing (or vanishing) repaints it on the next pass.
   */
  private void bunch(String tag, Block fence, VinePose.Bunch place, VineCycle.Stage stage,
                     VineCycle.Variety variety, Terroir terroir, boolean changed) {
    // The look depends on whether pack art is on; with it off, VineyardItems decides how each
    // stage looks in vanilla.
    boolean art = VineyardPack.enabled();
    ItemStack look = art
        ? VineyardPack.bunch(stage, variety, terroir)
        : VineyardItems.bunchLook(stage, variety);
    Entity live = liveEntity(shown.get(tag));
    // No look for this stage means no display, and the pose is dropped so the next look is drawn
    // from scratch.
    if (look == null) {
      removeEntity(shown.remove(tag)); // nothing to show: hang nothing
      poses.remove(tag);
      return;
    }
    // The stage is left out of the pose on purpose: a stage change swaps the item in place, while
    // a new place, variety, terroir or skin rebuilds the display.
    String pose = (art ? "pack:" : "vanilla:") + place + ":" + variety + ":" + terroir;
    if (live instanceof ItemDisplay shownItem && posed(tag, shownItem, pose)) {
      if (changed) {
        shownItem.setItemStack(look); // same place, new stage: swap the picture, keep the display
      }
      return;
    }
    removeEntity(shown.remove(tag));
    if (art) {
      ItemDisplay display = fence.getWorld().spawn(fence.getLocation().add(0.5, 0.5, 0.5),
          ItemDisplay.class, d -> {
            d.setItemStack(look);
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            d.setTransformation(VineyardPack.bunchTransform(place));
            d.setViewRange(0.5f);
            mark(d, tag);
          });
      shown.put(tag, display.getUniqueId());
      poses.put(tag, pose);
      return;
    }
    // Vanilla sprites take their offset, height, yaw and scale from VinePose for this place, and
    // render with the FIXED item transform.
    VinePose.Sprite sprite = VinePose.sprite(place);
    Location at = fence.getLocation().add(0.5 + sprite.dx(), sprite.y(), 0.5 + sprite.dz());
    at.setYaw(sprite.yaw());
    float scale = sprite.scale();
    ItemDisplay display = fence.getWorld().spawn(at, ItemDisplay.class, d -> {
      d.setItemStack(look);
      d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
      d.setTransformation(new Transformation(new Vector3f(), new Quaternionf(),
          new Vector3f(scale, scale, scale), new Quaternionf()));
      d.setViewRange(0.5f);
      mark(d, tag);
    });
    shown.put(tag, display.getUniqueId());
    poses.put(tag, pose);
  }

  /** One tagged, non-persistent text label. Spawned only by {@code drawVine}/{@code drawPress},
   *  i.e. always inside the state's chunk, so it can't strand when that chunk isn't loaded. */
  private void label(String tag, Location at, Component text) {
    // Existing labels are re-tamed on every draw, and their text is rewritten only when it
    // differs; their position is never moved.
    Entity live = liveEntity(shown.get(tag));
    if (live instanceof TextDisplay t) {
      FloatingText.tame(t);
      if (!text.equals(t.text())) { // only touch when the words changed
        t.text(text);
      }
      return;
    }
    TextDisplay display = FloatingText.spawn(at.getWorld(), at, d -> {
      d.setBillboard(Display.Billboard.CENTER);
      d.setAlignment(TextDisplay.TextAlignment.CENTER);
      d.setBrightness(new Display.Brightness(15, 15));
      d.setViewRange(0.25f);
      d.text(text);
      mark(d, tag);
    });
    shown.put(tag, display.getUniqueId());
  }

  /**
   * Dresses the press, then draws or removes the vat surface, then sets or removes the label. The
   * visual pass calls this every half second, so each step only touches an entity when something
   * changed.
   */
  private void drawPress(Press press, Block composter, long now) {
    String spot = press.spot.toString();
    Location labelAt = composter.getLocation().add(0.5, PRESS_LABEL_HEIGHT, 0.5);
    dressPress(press, composter);
    if (press.vat != null) {
      Pressing.Vat vat = press.vat;
      // Full = the most the vat has held, so the surface sinks as bottles are drawn.
      press.vatFull = Math.max(press.vatFull, vat.bottles());
      surface("s:" + spot, composter.getRelative(BlockFace.DOWN),
          vat.kind(), vat.terroir(), vat.bottles(), press.vatFull);
    } else {
      // Reset so the next vat measures itself rather than an earlier, larger one.
      press.vatFull = 0;
      removeEntity(shown.remove("s:" + spot));
    }
    // What the composter is showing: the wine once there is one, otherwise what is in it.
    WineKind wine = VineLabels.wine(press.vat == null ? null : press.vat.kind(), press.load);
    Terroir soil = press.vat != null ? press.vat.terroir() : loadTerroir(press);
    // No wine kind, or no name for it, takes the label down.
    String text = wine == null ? null : items.wineName(null, wine, soil);
    if (text == null) {
      removeEntity(shown.remove("p:" + spot));
      return;
    }
    label("p:" + spot, labelAt, VineyardItems.line(text));
  }

  /**
   * The majority soil of the loaded grapes, used to name the wine the load will make.
   */
  private static Terroir loadTerroir(Press press) {
    List<Terroir> soils = new ArrayList<>(press.load.size());
    for (Grapes.Grape g : press.load) {
      soils.add(g.terroir());
    }
    return Terroir.majority(soils);
  }

  /** The wine surface in the cauldron: pack art when present, else a solid coloured slab. */
  private void surface(String tag, Block cauldron, WineKind kind, Terroir terroir, int bottles, int full) {
    // The pack path draws a tinted liquid slab at a height from the bottles left against the
    // steadiest full.
    if (VineyardPack.enabled()) {
      liquidSlab(tag, cauldron, WineColor.of(kind, terroir),
          VineyardPack.surfaceTransform(VineyardPack.vatSurfaceY(bottles, full)));
      return;
    }
    if (liveEntity(shown.get(tag)) instanceof ItemDisplay) {
      removeEntity(shown.remove(tag)); // a pack display left from before: the block slab replaces it
      tints.remove(tag);
    }
    // The surface block comes from the material name Pressing gives for the wine kind; an unknown
    // name or a non-block falls back to red concrete.
    Material material = Material.matchMaterial(Pressing.surface(kind));
    if (material == null || !material.isBlock()) {
      material = Material.RED_CONCRETE;
    }
    Entity live = liveEntity(shown.get(tag));
    // An existing slab keeps its entity and only has its block swapped when the wine kind maps to
    // a different material.
    if (live instanceof BlockDisplay d) {
      if (d.getBlock().getMaterial() != material) {
        d.setBlock(material.createBlockData());
      }
      return;
    }
    BlockData data = material.createBlockData();
    BlockDisplay display = cauldron.getWorld().spawn(cauldron.getLocation(), BlockDisplay.class, d -> {
      d.setBlock(data);
      // The slab sits 2/16 in from each side, 12/16 wide and 0.01 thick, just below the cauldron's
      // rim.
      d.setTransformation(new Transformation(new Vector3f(2f / 16f, 0.9415f, 2f / 16f),
          new Quaternionf(), new Vector3f(12f / 16f, 0.01f, 12f / 16f), new Quaternionf()));
      d.setViewRange(0.5f);
      mark(d, tag);
    });
    shown.put(tag, display.getUniqueId());
  }

  /**
   * Hang the pack's overlays on the composter and the cauldron, facing the press's front, and the
   * crushed must inside a loaded press. Without the pack all of it is taken down.
   */
  private void dressPress(Press press, Block composter) {
    // Overlays use po: for the composter, vo: for the cauldron and m: for the must.
    String spot = press.spot.toString();
    Block cauldron = composter.getRelative(BlockFace.DOWN);
    if (!VineyardPack.enabled()) {
      removeEntity(shown.remove("po:" + spot));
      removeEntity(shown.remove("vo:" + spot));
      removeEntity(shown.remove("m:" + spot));
      tints.remove("m:" + spot);
      return;
    }
    // A locked front decides the yaw; before one is set, the yaw comes from which sides are
    // occluding, passed in north, east, south, west order.
    float yaw = press.front >= 0 ? VineyardPack.frontYaw(press.front)
        : VineyardPack.pressYaw(new boolean[]{
        composter.getRelative(BlockFace.NORTH).getType().isOccluding(),
        composter.getRelative(BlockFace.EAST).getType().isOccluding(),
        composter.getRelative(BlockFace.SOUTH).getType().isOccluding(),
        composter.getRelative(BlockFace.WEST).getType().isOccluding()});
    // Each overlay is shown only while its own block type still stands, so a missing cauldron
    // hides just the vat overlay.
    overlay("po:" + spot, composter, composter.getType() == Material.COMPOSTER, true, yaw);
    overlay("vo:" + spot, cauldron, cauldron.getType() == Material.CAULDRON, false, yaw);
    // The must height follows the composter's own level, which load() sets from the grape count.
    int level = composter.getType() == Material.COMPOSTER
        && composter.getBlockData() instanceof Levelled lv ? lv.getLevel() : 0;
    Transformation must = press.load.isEmpty() ? null : VineyardPack.mustTransform(level);
    if (must == null) {
      removeEntity(shown.remove("m:" + spot));
      tints.remove("m:" + spot);
      return;
    }
    List<WineKind.Grape> grapes = new ArrayList<>(press.load.size());
    List<Terroir> soils = new ArrayList<>(press.load.size());
    for (Grapes.Grape g : press.load) {
      grapes.add(g.forWine());
      soils.add(g.terroir());
    }
    WineKind kind = WineKind.decide(grapes);
    // With no decided kind, red colours the must; the colour also takes the majority soil, so the
    // must matches the wine it becomes.
    int rgb = WineColor.of(kind == null ? WineKind.RED : kind, Terroir.majority(soils));
    liquidSlab("m:" + spot, composter, rgb, must);
  }

  /** One texture display on a block; the yaw is written only when it actually changed. */
  private void overlay(String tag, Block block, boolean there, boolean press, float yaw) {
    // The press flag picks the composter art over the cauldron art.
    ItemStack look = there ? VineyardPack.overlay(press) : null;
    if (look == null) { // block gone, or no art: stand it down
      removeEntity(shown.remove(tag));
      return;
    }
    Entity live = liveEntity(shown.get(tag));
    if (live instanceof ItemDisplay shownItem) {
      // Yaw is compared exactly and rewritten only on a difference, so the half-second pass does
      // not resend an unchanged rotation.
      if (shownItem.getLocation().getYaw() != yaw) {
        shownItem.setRotation(yaw, 0f);
      }
      return;
    }
    ItemDisplay display = block.getWorld().spawn(block.getLocation().add(0.5, 0.5, 0.5),
        ItemDisplay.class, d -> {
          d.setItemStack(look);
          d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
          d.setTransformation(VineyardPack.overlayTransform());
          d.setRotation(yaw, 0f);
          d.setViewRange(0.6f);
          mark(d, tag);
        });
    shown.put(tag, display.getUniqueId());
  }

  /**
   * A liquid display tinted {@code rgb} at the given pose. Shared by the pressed vat and the
   * crushed load, so wine and grapes match.
   */
  private void liquidSlab(String tag, Block block, int rgb, Transformation level) {
    Entity live = liveEntity(shown.get(tag));
    if (live instanceof ItemDisplay shownItem) {
      // The tint cache saves rebuilding the liquid item every pass; only the colour decides
      // whether the item is replaced.
      Integer was = tints.get(tag);
      if (was == null || was != rgb) { // only touch the item when the COLOUR changed
        shownItem.setItemStack(VineyardPack.liquid(rgb));
        tints.put(tag, rgb);
      }
      // The level is updated separately, so a falling vat only moves the existing display.
      if (!level.equals(shownItem.getTransformation())) {
        shownItem.setTransformation(level);
      }
      return;
    }
    removeEntity(shown.remove(tag)); // repaint from a clean slate
    ItemStack stack = VineyardPack.liquid(rgb);
    // No display is spawned and no tint recorded, so the next pass tries again.
    if (stack == null) { // no texture to show
      return;
    }
    ItemDisplay display = block.getWorld().spawn(block.getLocation().add(0.5, 0.5, 0.5),
        ItemDisplay.class, d -> {
          d.setItemStack(stack);
          d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
          d.setTransformation(level);
          d.setViewRange(0.5f);
          mark(d, tag);
        });
    shown.put(tag, display.getUniqueId());
    tints.put(tag, rgb);
  }

  /** Make a display disposable: it is fully described by its block, and must not be saved with it. */
  private void mark(Display d, String tag) {
    // Non-persistent displays are not written with their chunk. The tag stays on the entity so
    // orphan() can still recognise one that lingers.
    d.setPersistent(false);
    d.getPersistentDataContainer().set(displayTag, PersistentDataType.STRING, tag);
  }

  /** Remove the display entities a vine has spawned, by tag. Never touches a fence or a block. */
  private void undrawVine(Vine vine) {
    // Poses are cleared too, so replanting here redraws every part rather than trusting a stale
    // pose.
    String b = vine.base.toString();
    for (int i = 0; i < vine.height; i++) {
      removeEntity(shown.remove("w:" + b + ":" + i));
      removeEntity(shown.remove("b:" + b + ":" + i));
      poses.remove("w:" + b + ":" + i);
      poses.remove("b:" + b + ":" + i);
    }
    removeEntity(shown.remove("l:" + b));
  }

  /**
   * Removes all five press displays and their cached tints, so a later press at the same spot
   * starts from nothing.
   */
  private void undrawPress(String spot) {
    removeEntity(shown.remove("p:" + spot));
    removeEntity(shown.remove("s:" + spot));
    removeEntity(shown.remove("po:" + spot));
    removeEntity(shown.remove("vo:" + spot));
    removeEntity(shown.remove("m:" + spot));
    tints.remove("s:" + spot);
    tints.remove("m:" + spot);
  }

  /** Our display, from a session that isn't the current one. The id test is what keeps this safe. */
  private boolean orphan(Entity entity) {
    // Only display entities carrying our tag are considered; any other entity is left alone.
    if (!(entity instanceof Display)) {
      return false;
    }
    String tag = entity.getPersistentDataContainer().get(displayTag, PersistentDataType.STRING);
    // Kept only when its id is exactly the one recorded for its tag. Example: two labels tagged
    // for the same vine, only one recorded, means the other is removed.
    return tag != null && !entity.getUniqueId().equals(shown.get(tag));
  }

  /** Startup cleanup: a crash must not leave vineyard entities behind to stack on. */
  private void purgeLoadedDisplays() {
    // Runs at start, while `shown` is still empty, so every tagged display in loaded chunks is
    // removed; displays in chunks loaded later are handled by onEntitiesLoad.
    int purged = 0;
    for (org.bukkit.World world : Bukkit.getWorlds()) {
      for (Display display : world.getEntitiesByClass(Display.class)) {
        if (orphan(display)) {
          display.remove();
          purged++;
        }
      }
    }
    if (purged > 0) {
      plugin.getLogger()
          .info("Tavern & Vine removed " + purged + " vineyard display(s) left from a previous session.");
    }
  }

  // Right-click: planting, harvest, loading ------------------------------

  @EventHandler(priority = EventPriority.HIGH)
  public void onInteract(PlayerInteractEvent event) {
    // Only right-clicks on a block are considered.
    if (!settings.enabled() || event.getAction() != Action.RIGHT_CLICK_BLOCK
        || event.getClickedBlock() == null) {
      return;
    }
    Block block = event.getClickedBlock();
    Material type = block.getType();
    String spot = spotOf(block);
    boolean vineFence = fenceToBase.containsKey(spot);
    // press is set only when a registered composter was clicked; vatPress when a cauldron under a
    // registered press was clicked.
    Press press = type == Material.COMPOSTER ? presses.get(spot) : null;
    Press vatPress = type == Material.CAULDRON ? presses.get(spotOf(block.getRelative(BlockFace.UP))) : null;
    // Whether an empty vat opens is left to VatInfo.opensEmptyVat, given the built flag, whether
    // this is the main hand, and whether that hand is empty.
    if (vatPress != null && vatPress.vat == null
        && !VatInfo.opensEmptyVat(vatPress.built, event.getHand() == EquipmentSlot.HAND,
        event.getItem() == null || event.getItem().getType().isAir())) {
      vatPress = null; // an empty vat this click doesn't open: the cauldron is just a cauldron
    }
    // Any composter on a cauldron counts, registered or not, so the first grapes can create a
    // press.
    boolean pressBlock = type == Material.COMPOSTER
        && block.getRelative(BlockFace.DOWN).getType() == Material.CAULDRON;
    // -1 unless the shelf's front was clicked inside a slot.
    int shelfSlot = type == Material.CHISELED_BOOKSHELF ? shelfSlot(event, block) : -1;

    if (event.getHand() != EquipmentSlot.HAND) {
      // The off-hand run: cancel it on our blocks so it can't act after the main hand did.
      if (vineFence || press != null && !press.idle() || vatPress != null
          || shelfSlot >= 0 && (items.isCellarToken(shelfItem(block, shelfSlot)) || items.isWine(event.getItem()))) {
        event.setCancelled(true);
      }
      return;
    }
    // At HIGH priority, handlers at lower priorities have already run; a denied block use is
    // respected.
    if (event.useInteractedBlock() == Event.Result.DENY) {
      return; // another plugin claimed the block
    }
    Player player = event.getPlayer();
    ItemStack hand = event.getItem();
    // The baton is tried first only for admins; when it does nothing, the click falls through to
    // the normal handling below.
    if ((items.isBaton(hand) || items.isBrewStick(hand)) && player.hasPermission(ADMIN)
        && baton(player, block, spot, vineFence, vatPress, shelfSlot)) {
      event.setCancelled(true); // an admin's tap, not a right-click: it must never also open a full vat
      return;
    }
    // A sneaking, empty-handed click on a cellar shelf opens its window.
    if (type == Material.CHISELED_BOOKSHELF && player.isSneaking()
        && (hand == null || hand.getType().isAir())
        && openCellarWindow(player, block)) {
      event.setCancelled(true);
      return;
    }
    // Shelf slots take precedence over vines, planting, presses and vats, in this order.
    if (shelfSlot >= 0) {
      onShelfClick(event, player, block, shelfSlot, hand);
    } else if (vineFence) {
      event.setCancelled(true); // the vine handles the click
      if (claimRefuses(player, block)) {
        return;
      }
      onVineClick(player, block, vines.get(fenceToBase.get(spot)), hand);
    } else if (isFence(type) && hand != null && hand.getType() == Material.VINE) {
      event.setCancelled(true);
      if (claimRefuses(player, block)) {
        return;
      }
      plant(player, block, hand);
    } else if (pressBlock) {
      onPressClick(event, player, block, press, hand);
    } else if (vatPress != null) {
      event.setCancelled(true);
      if (claimRefuses(player, block)) {
        return;
      }
      onVatClick(player, vatPress, hand);
    } else if (type == Material.COMPOSTER && items.isGrape(hand)) {
      // A composter with no cauldron under it is no press: refuse the grapes and say so.
      event.setCancelled(true);
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.press.grape-composter")));
    }
  }

  /** Plant a vine on the fence column that was clicked. */
  private void plant(Player player, Block clicked, ItemStack hand) {
    int x = clicked.getX();
    int z = clicked.getZ();
    World world = clicked.getWorld();
    // The column search gets the clicked height, a fence test bounded by the world's height, a
    // soil reader that answers "VOID" below the world, the height limit and the terroirs. It
    // reports TOO_TALL, NO_TERROIR, or a base height and column height.
    VineColumn.Result r = VineColumn.find(clicked.getY(),
        y -> y >= world.getMinHeight() && y < world.getMaxHeight()
            && isFence(world.getBlockAt(x, y, z).getType()),
        y -> y < world.getMinHeight() ? "VOID" : world.getBlockAt(x, y, z).getType().name(),
        settings.maxHeight(), settings.terroirs());
    if (r.outcome() == VineColumn.Outcome.TOO_TALL) {
      deny(player);
      player.sendMessage(VineyardItems.line(msg(player, "vineyard.vine.too-tall",
          Map.of("max", Integer.toString(settings.maxHeight())))));
      return;
    }
    if (r.outcome() == VineColumn.Outcome.NO_TERROIR) {
      deny(player);
      List<String> soils = new ArrayList<>();
      for (String s : settings.terroirs().allBlocks()) {
        soils.add(VineyardItems.pretty(s));
      }
      player.sendMessage(VineyardItems.line(msg(player, "vineyard.vine.no-terroir",
          Map.of("soil", VineyardItems.pretty(r.soil()), "soils", String.join(", ", soils)))));
      return;
    }
    // Any fence of the new column already in another vine refuses the planting before any item is
    // taken.
    for (int i = 0; i < r.height(); i++) {
      if (fenceToBase.containsKey(VineyardState.spot(world.getName(), x, r.baseY() + i, z))) {
        player.sendActionBar(VineyardItems.line(msg(player, "vineyard.vine.already")));
        return;
      }
    }
    // The vine item is taken only outside creative, and only after every check has passed.
    if (player.getGameMode() != GameMode.CREATIVE) {
      hand.setAmount(hand.getAmount() - 1);
    }
    long now = System.currentTimeMillis();
    VineCycle.Bunch[] bunches = new VineCycle.Bunch[r.height()];
    for (int i = 0; i < bunches.length; i++) {
      bunches[i] = VineCycle.fresh(now, r.terroir(), settings, random);
    }
    // The planter's UUID string becomes the owner, and the variety follows from the terroir.
    Vine vine = new Vine(new VineyardState.Spot(world.getName(), x, r.baseY(), z),
        r.height(), r.terroir().variety(), r.terroir(), player.getUniqueId().toString(), bunches);
    register(vine);
    dirty = true;
    Block base = world.getBlockAt(x, r.baseY(), z);
    drawVine(vine, base, now);
    world.playSound(base.getLocation().add(0.5, 0.5, 0.5), Sound.BLOCK_VINE_PLACE, 1f, 1f);
  }

  private void onVineClick(Player player, Block fence, Vine vine, ItemStack hand) {
    if (vine == null) {
      return;
    }
    // Access is checked before anything else, so a refused player learns nothing of the vine's
    // state.
    if (!mayUse(player, vine.planter)) {
      deny(player); // "not yours" should FEEL like a door that won't open
      player.sendMessage(VineyardItems.line(accessText(player, "vineyard.vine.no-access",
          "vineyard.vine.no-access-town", vine.planter)));
      return;
    }
    if (hand != null && hand.getType() == Material.VINE) {
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.vine.already")));
      return;
    }
    long now = System.currentTimeMillis();
    // The clicked fence's height above the base picks the bunch; a fence outside the vine's column
    // is ignored.
    int i = fence.getY() - vine.base.y();
    if (i < 0 || i >= vine.height) {
      return;
    }
    // The bunch is brought up to now before its stage is read, so a click between logic passes
    // sees the true stage.
    VineCycle.Bunch bunch = VineCycle.current(vine.bunches[i], now, vine.terroir, settings, random);
    vine.bunches[i] = bunch;
    VineCycle.Stage stage = bunch.stage(now);
    boolean shears = hand != null && hand.getType() == Material.SHEARS;
    if (shears) {
      // VineCycle.harvest turns the stage into a maturity, or null when nothing can be harvested.
      VineCycle.Maturity maturity = VineCycle.harvest(stage);
      if (maturity == null) {
        return; // nothing on this fence
      }
      // The grape records variety, maturity, terroir, the harvest day in the server's time zone,
      // and the harvester's id.
      Grapes.Grape grape = new Grapes.Grape(vine.variety, maturity, vine.terroir,
          VineRules.harvestDay(now, ZoneId.systemDefault()), player.getUniqueId().toString());
      fence.getWorld().dropItemNaturally(fence.getLocation().add(0.5, 0.5, 0.5), items.grape(grape, 1, player));
      if (player.getGameMode() != GameMode.CREATIVE) {
        player.damageItemStack(EquipmentSlot.HAND, 1);
      }
      fence.getWorld().playSound(fence.getLocation().add(0.5, 0.5, 0.5), Sound.ENTITY_SHEEP_SHEAR, 1f, 1.2f);
      if (maturity == VineCycle.Maturity.SOUR) {
        player.sendActionBar(VineyardItems.line(msg(player, "vineyard.vine.harvest-sour")));
      }
      journals.harvested(player.getUniqueId(), vine.terroir);
    } else {
      if (!VineCycle.crushedWithoutShears(stage)) {
        // Minutes until ripe, rounded and never below 1. Example: ripeAt 90 seconds ahead gives
        // 1.5, which rounds to 2.
        long minutes = Math.max(1, Math.round((bunch.ripeAt() - now) / 60_000.0));
        player.sendActionBar(VineyardItems.line(msg(player, "vineyard.vine.green",
            Map.of("minutes", Long.toString(minutes)))));
        return;
      }
      // Picking a ripe bunch by hand crushes it: the crop is lost.
      puff(fence, stage);
      fence.getWorld().playSound(fence.getLocation().add(0.5, 0.5, 0.5), Sound.BLOCK_SWEET_BERRY_BUSH_PICK_BERRIES, 1f, 0.8f);
      player.sendMessage(VineyardItems.line(msg(player, "vineyard.vine.need-shears")));
    }
    // Both a harvest and a crushed bunch restart that fence with a fresh bunch; the green-bunch
    // path returned before this.
    vine.bunches[i] = VineCycle.fresh(now, vine.terroir, settings, random);
    dirty = true;
    drawVine(vine, blockAt(vine.base), now);
  }

  private static void puff(Block fence, VineCycle.Stage stage) {
    // Raisin bunches burst in one colour and every other stage in another.
    Color colour = stage == VineCycle.Stage.RAISIN ? Color.fromRGB(0x7A4A1E) : Color.fromRGB(0x8E1B2C);
    fence.getWorld().spawnParticle(Particle.DUST, fence.getLocation().add(0.5, 0.45, 0.5),
        14, 0.2, 0.2, 0.2, 0, new Particle.DustOptions(colour, 1.1f));
  }

  private void onPressClick(PlayerInteractEvent event, Player player, Block composter,
                            Press press, ItemStack hand) {
    // A click on an unregistered composter without grapes is left to vanilla.
    boolean grape = items.isGrape(hand);
    if (press == null && !grape) {
      return;
    }
    event.setCancelled(true);
    if (claimRefuses(player, composter)) {
      return;
    }
    // Owner protection applies only while the press holds grapes or wine.
    if (press != null && !press.idle() && !mayUse(player, press.owner)) {
      deny(player);
      player.sendMessage(VineyardItems.line(accessText(player, "vineyard.press.no-access",
          "vineyard.press.no-access-town", press.owner)));
      return;
    }
    if (grape) {
      load(player, composter, press, hand);
      return;
    }
    if (press == null) {
      return;
    }
    faceToward(press, player); // clicking it is enough to say where you are standing
    // A gone press has nothing to read, so that click falls through to the empty-hand handling.
    if ((hand == null || hand.getType().isAir()) && player.isSneaking() && !press.gone()) {
      openVatWindow(player, press, true); // sneaking with an empty hand reads the press
      return;
    }
    if (hand == null || hand.getType().isAir()) {
      // An empty hand with no grapes loaded only reports on the vat, if there is one.
      if (press.load.isEmpty()) {
        if (press.vat != null) {
          vatStatus(player, press.vat, System.currentTimeMillis());
        }
        return;
      }
      // hands empty: give it back
      giveBack(player, press);
      setLevel(composter, 0);
      treadings.remove(press.spot.toString());
      dirty = true;
      // A built press stays registered after its grapes go; only one never built is forgotten.
      if (press.gone()) {
        forgetPress(press);
      } else {
        drawPress(press, composter, System.currentTimeMillis());
      }
      return;
    }
    // Any other item on a loaded press only reports the count against capacity.
    if (!press.load.isEmpty()) {
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.press.loaded",
          Map.of("count", Integer.toString(press.load.size()),
              "capacity", Integer.toString(settings.pressCapacity())))));
      return; // treading is a jump, not a click
    }
    if (press.vat != null) {
      vatStatus(player, press.vat, System.currentTimeMillis());
    }
  }

  /** Lock in the side the press's front faces, toward whoever touches it first. */
  private void faceToward(Press press, Player player) {
    // Only the first touch locks the front; later touches do not turn the press.
    if (press.front < 0) {
      press.front = VineyardPack.frontToward(player.getLocation().getYaw());
      dirty = true;
    }
  }

  private void vatStatus(Player player, Pressing.Vat vat, long now) {
    // Ready vats prompt for a bottle; otherwise the remaining time is shown as minutes and
    // seconds.
    if (vat.ready(now)) {
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.press.bottle-hint")));
    } else {
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.press.fermenting",
          Map.of("time", clock(vat.msLeft(now))))));
    }
  }

  private void load(Player player, Block composter, Press press, ItemStack hand) {
    // A grape item that cannot be read is ignored silently.
    Grapes.Grape grape = items.readGrape(hand);
    if (grape == null) {
      return;
    }
    if (press != null && press.vat != null) {
      deny(player); // a full vat should FEEL like a door that won't open
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.press.vat-busy")));
      return;
    }
    // The compost check applies only to an empty press, since a loaded press's level is the one
    // load() set itself.
    int loaded = press == null ? 0 : press.load.size();
    // A composter still holding compost must be emptied before it takes grapes.
    if (loaded == 0 && composter.getBlockData() instanceof Levelled lv && lv.getLevel() > 0) {
      deny(player);
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.press.compost-first")));
      return;
    }
    // VineRules.toLoad gets the stack size, the current load, the capacity and whether the player
    // sneaks; zero or less means nothing fits.
    int n = VineRules.toLoad(hand.getAmount(), loaded, settings.pressCapacity(), player.isSneaking());
    if (n <= 0) {
      deny(player); // a full press should feel solid
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.press.full")));
      return;
    }
    // The press is created on its first grapes, at the clicked composter.
    if (press == null) {
      press = new Press(spotValue(composter));
      registerPress(press);
    }
    press.built = true; // loading a press is building it
    // An idle press starts its origin over, so grapes from an earlier, finished load do not mark
    // this one.
    if (press.idle()) {
      press.origin = 0; // a fresh load starts with a clean origin
    }
    press.origin = DrinkMarks.merged(press.origin, marks.originOf(hand));
    // Whoever adds the first grape of a load becomes its owner, and the front turns to face them.
    if (press.load.isEmpty()) {
      press.owner = player.getUniqueId().toString();
      if (press.vat == null) {
        press.front = VineyardPack.frontToward(player.getLocation().getYaw());
      }
    }
    faceToward(press, player);
    // The same Grape is added n times; giveBack and dropLoad group equal grapes back into stacks.
    for (int k = 0; k < n; k++) {
      press.load.add(grape);
    }
    if (player.getGameMode() != GameMode.CREATIVE) {
      hand.setAmount(hand.getAmount() - n);
    }
    // The composter's visible level follows the count against capacity through
    // VineRules.pressLevel.
    setLevel(composter, VineRules.pressLevel(press.load.size(), settings.pressCapacity()));
    composter.getWorld().playSound(composter.getLocation().add(0.5, 0.5, 0.5), Sound.BLOCK_COMPOSTER_FILL, 1f, 1f);
    player.sendActionBar(VineyardItems.line(msg(player, "vineyard.press.loaded",
        Map.of("count", Integer.toString(press.load.size()),
            "capacity", Integer.toString(settings.pressCapacity())))));
    dirty = true;
    drawPress(press, composter, System.currentTimeMillis());
  }

  /**
   * Groups equal grapes into one stack each in first-seen order, hands them over with the press's
   * origin, and drops whatever does not fit at the player's feet. Example: a load of A, A, B
   * returns A×2 and B×1 and reports 3.
   */
  private void giveBack(Player player, Press press) {
    Map<Grapes.Grape, Integer> counts = new LinkedHashMap<>();
    for (Grapes.Grape g : press.load) {
      counts.merge(g, 1, Integer::sum);
    }
    int total = press.load.size();
    press.load.clear();
    for (Map.Entry<Grapes.Grape, Integer> e : counts.entrySet()) {
      for (ItemStack rest : player.getInventory().addItem(
          marks.marked(items.grape(e.getKey(), e.getValue(), player), press.origin)).values()) {
        player.getWorld().dropItemNaturally(player.getLocation(), rest);
      }
    }
    player.sendActionBar(VineyardItems.line(msg(player, "vineyard.press.returned",
        Map.of("count", Integer.toString(total)))));
  }

  /**
   * Like giveBack, but drops every grouped stack at the composter's centre and builds the items
   * without a holder.
   */
  private void dropLoad(Press press, Block composter) {
    Map<Grapes.Grape, Integer> counts = new LinkedHashMap<>();
    for (Grapes.Grape g : press.load) {
      counts.merge(g, 1, Integer::sum);
    }
    press.load.clear();
    Location at = composter.getLocation().add(0.5, 0.5, 0.5);
    for (Map.Entry<Grapes.Grape, Integer> e : counts.entrySet()) {
      composter.getWorld().dropItemNaturally(at, marks.marked(
          items.grape(e.getKey(), e.getValue(), null), press.origin));
    }
  }

  /**
   * The level is clamped to 0 through the composter's maximum; any block that is not a composter
   * is left alone.
   */
  private static void setLevel(Block composter, int level) {
    if (composter.getType() != Material.COMPOSTER || !(composter.getBlockData() instanceof Levelled lv)) {
      return;
    }
    lv.setLevel(Math.max(0, Math.min(lv.getMaximumLevel(), level)));
    composter.setBlockData(lv);
  }

  // Treading: jumping on a loaded trough ---------------------------------

  /** Jumping on a loaded press treads its grapes. */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onJump(PlayerJumpEvent event) {
    if (!settings.enabled() || presses.isEmpty()) {
      return;
    }
    // The block left by the jump is checked first; when it is not a composter, the block 0.2 below
    // is tried.
    Location from = event.getFrom(); // the block a jump leaves, not the one it lands on
    Block feet = from.getBlock();
    Block composter = feet.getType() == Material.COMPOSTER ? feet
        : from.clone().subtract(0, 0.2, 0).getBlock();
    if (composter.getType() != Material.COMPOSTER) {
      return;
    }
    Press press = presses.get(spotOf(composter));
    // Only a loaded press without a vat can be trodden.
    if (press == null || press.load.isEmpty() || press.vat != null) {
      return;
    }
    Player player = event.getPlayer();
    // Refusals are silent here, so a jump on someone else's press does nothing.
    if (!mayUse(player, press.owner) || claimRefuses(player, composter)) {
      return;
    }
    tread(player, press, composter);
  }

  private void tread(Player player, Press press, Block composter) {
    String spot = press.spot.toString();
    long tick = Bukkit.getCurrentTick();
    Treading treading = treadings.get(spot);
    // The minimum grape check runs only when a session starts; bestVariety feeds the count shown
    // in the refusal.
    if (treading == null && !VineRules.mayTread(press.load, settings.pressMinGrapes())) {
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.press.too-few", Map.of(
          "best", Integer.toString(VineRules.bestVariety(press.load)),
          "min", Integer.toString(settings.pressMinGrapes())))));
      return;
    }
    // The starting jump is not graded; it only sets the rhythm's starting tick and starts the
    // drum.
    if (treading == null) { // this jump was the downbeat: the beat starts now
      treadings.put(spot, new Treading(PressRhythm.of(tick, settings), tick));
      startDrum();
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.press.start")));
      return;
    }
    // lastJump is updated even for jumps the rhythm does not grade, which keeps the drum beating.
    treading.lastJump = tick;
    PressRhythm.Grade grade = treading.rhythm.jump(tick);
    if (grade == null) {
      return; // not graded: the rhythm ignores this jump
    }
    Map<String, String> vars = Map.of(
        "done", Integer.toString(treading.rhythm.done()),
        "total", Integer.toString(treading.rhythm.jumps()));
    String key = switch (grade) {
      case PERFECT -> "vineyard.press.perfect";
      case GOOD -> "vineyard.press.good";
      case MISSED -> "vineyard.press.missed";
    };
    player.sendActionBar(VineyardItems.line(msg(player, key, vars)));
    Location at = composter.getLocation().add(0.5, 1.0, 0.5);
    // The step sound's pitch rises with the grade: 1.4 for perfect, 1.0 for good, 0.6 for missed.
    composter.getWorld().playSound(at, Sound.BLOCK_HONEY_BLOCK_STEP, 0.8f,
        grade == PressRhythm.Grade.PERFECT ? 1.4f : grade == PressRhythm.Grade.GOOD ? 1.0f : 0.6f);
    composter.getWorld().spawnParticle(Particle.DUST, at, 6, 0.3, 0.05, 0.3, 0,
        new Particle.DustOptions(Color.fromRGB(0x8E1B2C), 1.0f));
    if (treading.rhythm.finished()) {
      finish(press, composter, treading);
    } else {
      drawPress(press, composter, System.currentTimeMillis());
    }
  }

  /**
   * Turns the load into a vat using the juice stars the rhythm earned. The session is removed
   * first, so the drum drops it at once.
   */
  private void finish(Press press, Block composter, Treading treading) {
    long now = System.currentTimeMillis();
    treadings.remove(press.spot.toString());
    // The vat may come back null; the press is then idle but still built, and stays registered.
    Pressing.Vat vat = Pressing.press(press.load, treading.rhythm.juiceStars(), now, press.owner, settings);
    press.load.clear();
    press.vat = vat;
    setLevel(composter, 0); // the grapes are pressed: the composter is empty again
    dirty = true;
    Location at = composter.getLocation().add(0.5, 0.5, 0.5);
    composter.getWorld().playSound(at, Sound.ITEM_BOTTLE_FILL, 1f, 0.8f);
    if (vat != null) {
      for (Player p : composter.getWorld().getPlayers()) { // everyone within eight blocks
        // 64 is the square of eight blocks, compared against squared distance to avoid a square
        // root.
        if (p.getLocation().distanceSquared(at) <= 64) {
          p.sendMessage(VineyardItems.line(msg(p, "vineyard.press.done", Map.of(
              "wine", items.wineName(p, vat.kind(), vat.terroir()),
              "stars", Pressing.stars(vat.stars()),
              "minutes", Integer.toString(settings.fermentMinutes())))));
        }
      }
    }
    drawPress(press, composter, now);
  }

  /** Start the per-tick drum that beats time for every press being trodden. */
  private void startDrum() {
    // One timer serves every treading in progress; it is created only when none is running.
    if (drumTask == null) {
      drumTask = Bukkit.getScheduler().runTaskTimer(plugin, this::drum, 1L, 1L);
    }
  }

  /**
   * Runs every tick while any treading exists and cancels itself when none are left. A session is
   * dropped once its press is gone, its load is empty or its chunk is unloaded.
   */
  private void drum() {
    if (treadings.isEmpty()) {
      if (drumTask != null) {
        drumTask.cancel();
        drumTask = null;
      }
      return;
    }
    long tick = Bukkit.getCurrentTick();
    // Example: a 3-second pause is 60 ticks. With the last jump at tick 1000, the drum falls
    // silent for that press from tick 1060 until the next jump.
    int pauseTicks = settings.pressPauseSeconds() * 20;
    Iterator<Map.Entry<String, Treading>> it = treadings.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Treading> e = it.next();
      Press press = presses.get(e.getKey());
      Block composter = press == null ? null : blockAt(press.spot);
      if (press == null || press.load.isEmpty() || composter == null || !loaded(composter)) {
        it.remove();
        continue;
      }
      Treading t = e.getValue();
      if (tick - t.lastJump >= pauseTicks) {
        continue; // gone quiet: no beat while nobody jumps
      }
      if (t.rhythm.beatAt(tick)) {
        Location at = composter.getLocation().add(0.5, 1.0, 0.5);
        composter.getWorld().playSound(at, Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 1f, 1f);
        for (Player p : composter.getWorld().getPlayers()) { // only who is near enough to hear it
          // The sound plays at the press, but the action-bar beat goes only to players within
          // three blocks (9 squared).
          if (p.getLocation().distanceSquared(at) <= 9) {
            p.sendActionBar(VineyardItems.line(msg(p, "vineyard.press.beat")));
          }
        }
      }
    }
  }

  // Bottling -------------------------------------------------------------

  private void onVatClick(Player player, Press press, ItemStack hand) {
    long now = System.currentTimeMillis();
    Pressing.Vat vat = press.vat;
    // Any vat click may lock the press's front, even before the access checks.
    faceToward(press, player);
    if (vat == null) {
      // An empty vat opens its window for anyone unless the press holds someone else's grapes.
      if (!press.idle() && !mayUse(player, press.owner)) {
        deny(player);
        player.sendMessage(VineyardItems.line(accessText(player, "vineyard.press.no-access",
            "vineyard.press.no-access-town", press.owner)));
        return;
      }
      openVatWindow(player, press, true);
      return;
    }
    // Bottling needs a ready vat and a glass bottle in hand; anything else reports on the vat and
    // opens its window.
    if (vat.ready(now) && hand != null && hand.getType() == Material.GLASS_BOTTLE) {
      bottleOne(player, press, hand);
      return;
    }
    vatStatus(player, vat, now);
    openVatWindow(player, press, false);
  }

  /** The vat window. No-op when the window is off, so callers never branch on it. */
  private void openVatWindow(Player player, Press press, boolean fromPress) {
    // vatWindow is null when the vineyard is disabled or shut down.
    if (vatWindow == null) {
      return;
    }
    long now = System.currentTimeMillis();
    // VatInfo.viewOf builds the view from the vat, the load and the built flag at this moment;
    // null means there is nothing to show.
    VatInfo.View view = VatInfo.viewOf(press.vat, press.load, press.built, now, settings);
    if (view == null) { // nothing left to show
      player.closeInventory();
      return;
    }
    Terroir terroir = press.vat != null ? press.vat.terroir() : null;
    vatWindow.openVat(player, press.spot.toString(), view, terroir, fromPress);
  }

  /** Open the window again with whatever now stands — or shut it when nothing does. */
  void reopenVat(Player player, String spot) {
    Press press = presses.get(spot);
    // Parsed as idle-and-not-built, which is the same state as gone().
    if (press == null || press.idle() && !press.built) {
      player.closeInventory();
      return;
    }
    // An open window is reopened as a press view when there is no vat, and as a vat view
    // otherwise.
    openVatWindow(player, press, press.vat == null);
  }

  /** The menu's bottle row: draw, then hand the window back with whatever now stands. */
  void bottleFromMenu(Player player, String spot) {
    Press press = presses.get(spot);
    if (press == null || press.vat == null) {
      player.closeInventory(); // the press or its vat is gone
      return;
    }
    if (!press.vat.ready(System.currentTimeMillis())) {
      return; // still fermenting
    }
    // The first glass bottle in the inventory is used, wherever it sits.
    int at = player.getInventory().first(Material.GLASS_BOTTLE);
    if (at < 0) { // no glass bottle to fill
      deny(player);
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.press.bottle-hint")));
      return;
    }
    bottleOne(player, press, player.getInventory().getItem(at));
    // The window is rebuilt only if the same press is still registered and has something left;
    // otherwise it closes.
    if (presses.get(spot) == press && !press.idle()) {
      openVatWindow(player, press, false); // rebuild the counts
    } else {
      player.closeInventory();
    }
  }

  /** Draw one bottle into a glass bottle in {@code from} — every draw path ends here. */
  private void bottleOne(Player player, Press press, ItemStack from) {
    long now = System.currentTimeMillis();
    // Precondition: press.vat is non-null and ready; every caller checks this before calling.
    Pressing.Vat vat = press.vat;
    // The access check lives here, so the click path and the menu path are both held to it.
    if (!mayUse(player, press.owner)) {
      deny(player);
      player.sendMessage(VineyardItems.line(accessText(player, "vineyard.press.no-access",
          "vineyard.press.no-access-town", press.owner)));
      return;
    }
    if (player.getGameMode() != GameMode.CREATIVE) {
      from.setAmount(from.getAmount() - 1);
    }
    // The bottle is made from the vat as it is before the draw and carries the press's origin.
    ItemStack bottle = marks.marked(items.bottle(Pressing.bottle(vat), player), press.origin);
    for (ItemStack rest : player.getInventory().addItem(bottle).values()) {
      player.getWorld().dropItemNaturally(player.getLocation(), rest);
    }
    // The vat is replaced by the one bottleTaken returns, so the reported count is what remains
    // after this draw.
    press.vat = vat.bottleTaken();
    player.getWorld().playSound(player.getLocation(), Sound.ITEM_BOTTLE_FILL, 1f, 1f);
    player.sendActionBar(VineyardItems.line(msg(player, "vineyard.press.bottled", Map.of(
        "wine", items.wineName(player, vat.kind(), vat.terroir()),
        "bottles", Integer.toString(press.vat.bottles())))));
    // Drawing the last bottle removes the vat, which can leave the press idle.
    if (press.vat.empty()) {
      press.vat = null;
    }
    dirty = true;
    Block composter = blockAt(press.spot);
    if (press.gone()) {
      forgetPress(press); // emptied and no longer built: nothing left to keep
    } else if (composter != null) {
      drawPress(press, composter, now);
    }
  }

  // The cellar: shelving and vintage --------------------------------------

  /** Which slot a click landed in, or -1 — only the shelf's front ever answers. */
  private static int shelfSlot(PlayerInteractEvent event, Block block) {
    // Clicks on the back or sides of a shelf never map to a slot.
    if (!(block.getBlockData() instanceof Directional facing)
        || event.getBlockFace() != facing.getFacing()) {
      return -1;
    }
    Location point = event.getInteractionPoint();
    if (point == null || !(block.getState(false) instanceof ChiseledBookshelf shelf)) {
      return -1;
    }
    // The interaction point is made relative to the block's corner before the shelf maps it to a
    // slot.
    Vector at = point.toVector().subtract(block.getLocation().toVector());
    return shelf.getSlot(at);
  }

  /** The item in a shelf slot; null when the block is not a shelf. Read-only. */
  private static ItemStack shelfItem(Block block, int slot) {
    // getState(false) reads the live block state without taking a snapshot.
    return block.getState(false) instanceof ChiseledBookshelf shelf
        ? shelf.getInventory().getItem(slot) : null;
  }

  private void onShelfClick(PlayerInteractEvent event, Player player, Block block, int slot, ItemStack hand) {
    if (!(block.getState(false) instanceof ChiseledBookshelf shelf)) {
      return;
    }
    ChiseledBookshelfInventory inv = shelf.getInventory();
    ItemStack in = inv.getItem(slot);
    long now = System.currentTimeMillis();
    String spot = spotOf(block);
    boolean cool = cool(block);

    // A token in the clicked slot is always taken out, whatever the player holds.
    if (items.isCellarToken(in)) {
      event.setCancelled(true);
      if (claimRefuses(player, block)) {
        return;
      }
      // The token turns back into a bottle, aged by its time on the shelf.
      ItemStack bottle = marks.marked(items.fromToken(in, now, cool, player), marks.originOf(in));
      inv.setItem(slot, null);
      if (bottle != null) {
        Pressing.Bottle b = items.readBottle(bottle);
        // A full hand sends the bottle to the inventory; an empty one takes it.
        if (hand != null && !hand.getType().isAir()) {
          for (ItemStack rest : player.getInventory().addItem(bottle).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
          }
        } else {
          player.getInventory().setItemInMainHand(bottle);
        }
        if (b != null) {
          player.sendActionBar(VineyardItems.line(msg(player, "vineyard.cellar.taken", Map.of(
              "wine", items.wineName(player, b.kind(), b.terroir()),
              "age", items.ageName(player, Vintage.age(b.aged(), settings)),
              "days", Long.toString(Vintage.days(b.aged()))))));
        }
      }
      block.getWorld().playSound(block.getLocation().add(0.5, 0.5, 0.5),
          Sound.BLOCK_CHISELED_BOOKSHELF_PICKUP, 1f, 1f);
      // A shelf left with no tokens stops being a cellar right away.
      if (!drawCellar(spot, block)) {
        forgetCellar(spot);
      }
      dirty = true;
      return;
    }

    // A slot without a token, met with anything but wine, is left to vanilla, even an empty hand.
    if (!items.isWine(hand)) {
      return; // not a wine: vanilla handles the shelf
    }
    event.setCancelled(true); // shelving owns the click
    if (claimRefuses(player, block)) {
      return;
    }
    // An occupied slot refuses the wine; the book or item in it is not touched.
    if (in != null && !in.getType().isAir()) {
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.cellar.occupied")));
      return;
    }
    Pressing.Bottle b = items.readBottle(hand);
    if (b == null) {
      return;
    }
    // The token records now as its storage time and keeps the bottle's origin.
    inv.setItem(slot, marks.marked(items.cellarToken(b, now), marks.originOf(hand)));
    // The bottle is taken only once the slot really holds the token.
    if (!items.isCellarToken(inv.getItem(slot))) {
      return;
    }
    if (player.getGameMode() != GameMode.CREATIVE) {
      hand.setAmount(hand.getAmount() - 1);
    }
    player.sendActionBar(VineyardItems.line(msg(player,
        cool ? "vineyard.cellar.stored-cool" : "vineyard.cellar.stored",
        Map.of("wine", items.wineName(player, b.kind(), b.terroir()),
            "percent", Integer.toString(settings.coolCellarPercent())))));
    block.getWorld().playSound(block.getLocation().add(0.5, 0.5, 0.5),
        Sound.BLOCK_CHISELED_BOOKSHELF_INSERT, 1f, 1f);
    // A shelf becomes a cellar, and is indexed by chunk, the first time a bottle goes on it.
    if (cellars.add(spot)) {
      byChunk.computeIfAbsent(VineyardState.Spot.parse(spot).chunk(), k -> new HashSet<>()).add(spot);
    }
    dirty = true;
    drawCellar(spot, block);
  }

  private boolean openCellarWindow(Player player, Block block) {
    if (vatWindow == null || !(block.getState(false) instanceof ChiseledBookshelf shelf)) {
      return false;
    }
    long now = System.currentTimeMillis();
    boolean cool = cool(block);
    List<VatWindow.Shelved> slots = new ArrayList<>();
    boolean any = false;
    // Each of the six slots gets an entry, null where there is no readable token, so the window
    // keeps the shelf's layout.
    for (int slot = 0; slot < 6; slot++) {
      ItemStack in = shelf.getInventory().getItem(slot);
      ItemStack bottle = items.isCellarToken(in) ? items.fromToken(in, now, cool, null) : null;
      Pressing.Bottle b = bottle == null ? null : items.readBottle(bottle);
      // Each bottle is read as if taken now, which gives its current age and the time to its next
      // stage.
      slots.add(b == null ? null : new VatWindow.Shelved(b, VatInfo.msToNextAge(b.aged(), cool, settings)));
      any |= b != null;
    }
    if (!any) {
      return false; // no bottles: vanilla handles the shelf
    }
    if (claimRefuses(player, block)) {
      // Returns true so the click is consumed even though the window stays shut.
      return true; // consumed: the book must not open beneath the protection message
    }
    vatWindow.openCellar(player, slots, cool, settings);
    return true;
  }

  /** Cellar temperature, decided from open sky above the shelf and ice beside it. */
  private static boolean cool(Block block) {
    // True when the highest block in this column is at or below the shelf, meaning nothing stands
    // above it.
    boolean skyAbove = block.getWorld().getHighestBlockYAt(block.getX(), block.getZ()) <= block.getY();
    boolean ice = false;
    // Ice of the three kinds listed, touching any of the six faces, counts.
    for (BlockFace f : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST,
        BlockFace.UP, BlockFace.DOWN}) {
      Material m = block.getRelative(f).getType();
      if (m == Material.ICE || m == Material.PACKED_ICE || m == Material.BLUE_ICE) {
        ice = true;
        break;
      }
    }
    return Vintage.cool(skyAbove, ice);
  }

  /** Redraw the bottles on one shelf; false when it holds none. */
  private boolean drawCellar(String spot, Block block) {
    boolean any = false;
    // A block that is no longer a shelf, or has no facing, gives no inventory; every slot is then
    // cleared and false is returned.
    ChiseledBookshelfInventory inv = block.getType() == Material.CHISELED_BOOKSHELF
        && block.getState(false) instanceof ChiseledBookshelf shelf ? shelf.getInventory() : null;
    BlockFace face = block.getBlockData() instanceof Directional d ? d.getFacing() : null;
    boolean art = VineyardPack.enabled();
    for (int slot = 0; slot < 6; slot++) {
      String tag = "c:" + spot + ":" + slot;
      ItemStack in = inv != null && face != null ? inv.getItem(slot) : null;
      // A non-null bottle implies a non-null facing, which the drawing below relies on.
      Pressing.Bottle b = items.isCellarToken(in) ? items.readBottle(in) : null;
      if (b == null) {
        removeEntity(shown.remove(tag));
        continue;
      }
      any = true;
      if (liveEntity(shown.get(tag)) instanceof ItemDisplay live
          && live.getItemDisplayTransform() == ItemDisplay.ItemDisplayTransform.NONE == art) {
        continue;
      }
      removeEntity(shown.remove(tag)); // missing, or drawn for the other skin: rebuild it
      if (art) {
        Transformation pose = VineyardPack.shelfBottlePose(face.name(), slot);
        // The pack's great-vintage look is decided at draw time from the token's storage time and
        // the shelf's coolness; it is not rechecked until the display is rebuilt.
        boolean great = Vintage.age(
            Vintage.aged(b.aged(), items.storedAt(in), System.currentTimeMillis(), cool(block), settings),
            settings) == Vintage.Age.GREAT;
        ItemStack end = VineyardPack.shelfBottle(b.kind(), b.terroir(), great);
        Location at = anchorOf(block, face);
        if (pose == null || end == null || at == null) {
          continue;
        }
        ItemDisplay display = block.getWorld().spawn(at, ItemDisplay.class, d -> {
          d.setItemStack(end);
          d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
          d.setTransformation(pose);
          d.setViewRange(0.4f);
          mark(d, tag);
        });
        shown.put(tag, display.getUniqueId());
        continue;
      }
      // Vanilla bottles are placed from CellarGeometry by facing and slot.
      double[] pos = CellarGeometry.position(face.name(), slot);
      if (pos == null) {
        continue; // no position for this facing: nothing drawn
      }
      Location at = block.getLocation().add(pos[0], pos[1], pos[2]);
      // Shelves facing east or west turn their bottles 90 degrees.
      at.setYaw(face == BlockFace.EAST || face == BlockFace.WEST ? 90f : 0f);
      ItemDisplay display = block.getWorld().spawn(at, ItemDisplay.class, d -> {
        shelfBottle(d, b, face);
        d.setViewRange(0.4f);
        mark(d, tag);
      });
      shown.put(tag, display.getUniqueId());
    }
    rackPanel("r:" + spot, block, face, any && art);
    return any;
  }

  /** Where an artwork display anchors on a shelf face, or null without one. */
  private static Location anchorOf(Block block, BlockFace face) {
    // The anchor gives x and z offsets from the block's centre; the height is always the middle of
    // the block.
    double[] a = face == null ? null : CellarGeometry.anchor(face.name());
    return a == null ? null : block.getLocation().add(0.5 + a[0], 0.5, 0.5 + a[1]);
  }

  /** The rack panel behind a shelf's bottles; present only while art is enabled and the shelf
   *  holds any. An existing panel is left as it is. */
  private void rackPanel(String tag, Block block, BlockFace face, boolean wanted) {
    Transformation pose = wanted && face != null
        ? VineyardPack.shelfPose(CellarGeometry.from(CellarGeometry.panel(face.name()), face.name()))
        : null;
    ItemStack look = pose == null ? null : VineyardPack.rackPanel();
    Location at = anchorOf(block, face);
    if (look == null || at == null) {
      removeEntity(shown.remove(tag));
      return;
    }
    if (liveEntity(shown.get(tag)) instanceof ItemDisplay) {
      return;
    }
    ItemDisplay display = block.getWorld().spawn(at, ItemDisplay.class, d -> {
      d.setItemStack(look);
      d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
      d.setTransformation(pose);
      d.setViewRange(0.4f);
      mark(d, tag);
    });
    shown.put(tag, display.getUniqueId());
  }

  /** One potion lying on its side, tinted as the wine. */
  private static void shelfBottle(ItemDisplay d, Pressing.Bottle b, BlockFace face) {
    ItemStack look = new ItemStack(Material.POTION);
    if (look.getItemMeta() instanceof PotionMeta meta) {
      meta.setColor(Color.fromRGB(WineColor.of(b.kind(), b.terroir())));
      look.setItemMeta(meta);
    }
    d.setItemStack(look);
    d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
    // A quarter turn about z lays the potion on its side, and the 0.3 scale fits six on one shelf
    // face.
    d.setTransformation(new Transformation(new Vector3f(), new Quaternionf().rotateZ((float) Math.PI / 2f),
        new Vector3f(0.3f, 0.3f, 0.3f), new Quaternionf()));
  }

  /**
   * Removes the cellar, its chunk index entry and all seven of its displays: six bottles and the
   * rack.
   */
  private void forgetCellar(String spot) {
    cellars.remove(spot);
    VineyardState.Spot s = VineyardState.Spot.parse(spot);
    if (s != null) {
      unindex(s);
    }
    for (int slot = 0; slot < 6; slot++) {
      removeEntity(shown.remove("c:" + spot + ":" + slot));
    }
    removeEntity(shown.remove("r:" + spot));
    dirty = true;
  }

  /** A cellar shelf may have changed: redraw it, or forget it when it holds nothing. */
  private void cellarTouched(Block block) {
    String spot = spotOf(block);
    if (!cellars.contains(spot)) {
      return;
    }
    // One tick later, once the shelf's contents have settled.
    Bukkit.getScheduler().runTask(plugin, () -> {
      Block shelf = blockAt(VineyardState.Spot.parse(spot));
      if (shelf == null || !drawCellar(spot, shelf)) {
        forgetCellar(spot);
      }
    });
  }

  /** A cellar token that turns up as a dropped item becomes a bottle again. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onItemSpawn(ItemSpawnEvent event) {
    Item item = event.getEntity();
    // Any token appearing as a dropped item is converted, using the coolness of the block where it
    // appears.
    ItemStack bottle = fromToken(item.getItemStack(), item.getLocation().getBlock());
    if (bottle != null) {
      item.setItemStack(bottle);
      cellarTouched(item.getLocation().getBlock());
    }
  }

  /** Tokens among a broken shelf's drops turn back into bottles. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onShelfDrops(BlockDropItemEvent event) {
    // The block state is checked because the block itself may already be gone when the drops are
    // handed out.
    if (event.getBlockState().getType() != Material.CHISELED_BOOKSHELF) {
      return;
    }
    for (Item item : event.getItems()) {
      ItemStack bottle = fromToken(item.getItemStack(), event.getBlock());
      if (bottle != null) {
        item.setItemStack(bottle);
      }
    }
    // Runs even when no token dropped, so a shelf that emptied this way is forgotten.
    cellarTouched(event.getBlock());
  }

  /**
   * Returns null for anything that is not a token; a token becomes its aged bottle with the origin
   * kept.
   */
  private ItemStack fromToken(ItemStack stack, Block where) {
    if (!items.isCellarToken(stack)) {
      return null;
    }
    return marks.marked(items.fromToken(stack, System.currentTimeMillis(), cool(where), null),
        marks.originOf(stack));
  }

  /** Hoppers may not move items into or out of a cellar shelf. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onCellarHopper(InventoryMoveItemEvent event) {
    if (cellars.isEmpty()) {
      return;
    }
    if (cellarInventory(event.getSource()) || cellarInventory(event.getDestination())) {
      event.setCancelled(true);
    }
  }

  /**
   * True only for a shelf inventory whose block spot is a known cellar.
   */
  private boolean cellarInventory(Inventory inv) {
    if (inv.getType() != InventoryType.CHISELED_BOOKSHELF) {
      return false;
    }
    Location at = inv.getLocation();
    return at != null && at.getWorld() != null && cellars.contains(spotOf(at.getBlock()));
  }

  /** The admin baton: ripens a vine, finishes a vat or ages a cellar shelf by a day. False when it did nothing. */
  private boolean baton(Player player, Block block, String spot, boolean vineFence, Press vatPress, int shelfSlot) {
    long now = System.currentTimeMillis();
    // Checks run in a fixed order: vine fence first, then a vat with wine, then a shelf.
    if (vineFence) {
      Vine vine = vines.get(fenceToBase.get(spot));
      Block base = vine == null ? null : blockAt(vine.base);
      if (base == null) {
        return false;
      }
      // A refused claim still returns true, so the click is consumed with nothing done.
      if (claimRefuses(player, block)) {
        return true;
      }
      for (int i = 0; i < vine.height; i++) {
        vine.bunches[i] = VineCycle.ripenNow(vine.bunches[i], now);
      }
      dirty = true;
      drawVine(vine, base, now);
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.baton.ripe")));
      return true;
    }
    if (vatPress != null && vatPress.vat != null) {
      if (claimRefuses(player, block)) {
        return true;
      }
      // Vat.finished returns the vat as completed at now, so it is ready for bottling at once.
      vatPress.vat = vatPress.vat.finished(now);
      dirty = true;
      Block composter = blockAt(vatPress.spot);
      if (composter != null) {
        drawPress(vatPress, composter, now);
      }
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.baton.vat")));
      return true;
    }
    if (block.getState(false) instanceof ChiseledBookshelf shelf) {
      boolean cool = cool(block);
      List<Pressing.Bottle> bottles = new ArrayList<>();
      for (int slot = 0; slot < 6; slot++) {
        ItemStack in = shelf.getInventory().getItem(slot);
        ItemStack drawn = items.isCellarToken(in) ? items.fromToken(in, now, cool, null) : null;
        bottles.add(drawn == null ? null : items.readBottle(drawn));
      }
      // dayOlder returns null when no slot holds a readable token, and the baton then does
      // nothing.
      VatInfo.DayOlder older = VatInfo.dayOlder(bottles, cool, settings);
      if (older == null) {
        return false; // no cellar bottles: just a bookshelf
      }
      if (claimRefuses(player, block)) {
        return true;
      }
      // The skip length is worked out once and applied to every token slot alike.
      long skip = VatInfo.skipOneDay(cool, settings);
      for (int slot = 0; slot < 6; slot++) {
        ItemStack in = shelf.getInventory().getItem(slot);
        if (bottles.get(slot) != null && items.isCellarToken(in)) {
          // The whole shelf grows a day older, not just the clicked slot.
          shelf.getInventory().setItem(slot,
              marks.marked(items.olderToken(in, skip), marks.originOf(in)));
        }
      }
      Pressing.Bottle young = older.youngest();
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.baton.cellar-day", Map.of(
          "days", Long.toString(Vintage.days(young.aged())),
          "age", items.ageName(player, Vintage.age(young.aged(), settings))))));
      drawCellar(spot, block);
      return true;
    }
    return false;
  }

  // Handing out kits ------------------------------------------------------

  /** Hands over everything needed to try the vineyard at once. */
  public void giveKit(Player player) {
    // The kit's grapes are dated today in the server's time zone and name the player as grower.
    long day = VineRules.harvestDay(System.currentTimeMillis(), ZoneId.systemDefault());
    String me = player.getUniqueId().toString();
    List<ItemStack> kit = new ArrayList<>(List.of(
        new ItemStack(Material.SHEARS), new ItemStack(Material.VINE, 16),
        new ItemStack(Material.OAK_FENCE, 12), new ItemStack(Material.GLASS_BOTTLE, 8),
        new ItemStack(Material.COMPOSTER), new ItemStack(Material.CAULDRON),
        new ItemStack(Material.CHISELED_BOOKSHELF)));
    // Four sample grapes, all on the classic terroir: sour red, ripe red, ripe white and raisin
    // red.
    kit.add(items.grape(new Grapes.Grape(VineCycle.Variety.RED, VineCycle.Maturity.SOUR,
        Terroir.CLASSIC, day, me), 1, player));
    kit.add(items.grape(new Grapes.Grape(VineCycle.Variety.RED, VineCycle.Maturity.RIPE,
        Terroir.CLASSIC, day, me), 1, player));
    kit.add(items.grape(new Grapes.Grape(VineCycle.Variety.WHITE, VineCycle.Maturity.RIPE,
        Terroir.CLASSIC, day, me), 1, player));
    kit.add(items.grape(new Grapes.Grape(VineCycle.Variety.RED, VineCycle.Maturity.RAISIN,
        Terroir.CLASSIC, day, me), 1, player));
    for (ItemStack stack : kit) {
      give(player, stack);
    }
  }

  public void giveBaton(Player player) {
    give(player, items.baton(player));
  }

  /** A bottle that has already aged the given number of days. */
  public void giveWine(Player player, VineGive.Give g) {
    long day = VineRules.harvestDay(System.currentTimeMillis(), ZoneId.systemDefault());
    // Days become milliseconds of ageing: 3 days is 3 × 86,400,000 = 259,200,000 ms. The bottle
    // takes its defect from the wine kind.
    give(player, items.bottle(new Pressing.Bottle(g.kind(), g.terroir(), g.stars(), day, Sips.PER_BOTTLE,
        player.getUniqueId().toString(), g.days() * Vintage.DAY_MS, g.kind().defect()), player));
  }

  /**
   * Whatever the inventory cannot take is dropped at the player's feet.
   */
  private static void give(Player player, ItemStack stack) {
    for (ItemStack rest : player.getInventory().addItem(stack).values()) {
      player.getWorld().dropItemNaturally(player.getLocation(), rest);
    }
  }

  // Protection ----------------------------------------------------------

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onBreak(BlockBreakEvent event) {
    Block block = event.getBlock();
    // Shelves are never guarded at this priority; onBroken handles what a broken shelf leaves.
    if (block.getType() == Material.CHISELED_BOOKSHELF) {
      return; // shelves are never protected here
    }
    Player player = event.getPlayer();
    // vineAt also matches the block under a vine's base, so breaking the soil is held to the same
    // owner check.
    Vine vine = vineAt(block);
    if (vine != null) {
      if (!mayUse(player, vine.planter)) {
        event.setCancelled(true);
        player.sendMessage(VineyardItems.line(accessText(player, "vineyard.vine.no-access",
            "vineyard.vine.no-access-town", vine.planter)));
      }
      return;
    }
    Press press = pressAt(block);
    // A press guards its blocks only while it holds grapes or wine.
    if (press != null && !press.idle() && !mayUse(player, press.owner)) {
      event.setCancelled(true);
      player.sendMessage(VineyardItems.line(accessText(player, "vineyard.press.no-access",
          "vineyard.press.no-access-town", press.owner)));
    }
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBroken(BlockBreakEvent event) {
    Block block = event.getBlock();
    if (block.getType() == Material.CHISELED_BOOKSHELF) {
      cellarTouched(block);
      return;
    }
    Player player = event.getPlayer();
    Vine vine = vineAt(block);
    if (vine != null) {
      // A player's break drops one vine item whatever the vine's height.
      uproot(vine, true);
      player.sendActionBar(VineyardItems.line(msg(player, "vineyard.vine.uprooted")));
      return;
    }
    Press press = pressAt(block);
    // The lost-wine message is sent only when a cauldron with wine broke.
    if (press != null && breakPress(press, block)) {
      player.sendMessage(VineyardItems.line(msg(player, "vineyard.press.lost")));
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onEntityExplode(EntityExplodeEvent event) {
    exploded(event.blockList());
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onBlockExplode(BlockExplodeEvent event) {
    exploded(event.blockList());
  }

  /**
   * Each exploded block is torn down as a player break would be, with no access check.
   */
  private void exploded(List<Block> blocks) {
    for (Block block : blocks) {
      blownUp(block);
    }
  }

  private void blownUp(Block block) {
    if (block.getType() == Material.CHISELED_BOOKSHELF) {
      cellarTouched(block);
      return;
    }
    Vine vine = vineAt(block);
    if (vine != null) {
      uproot(vine, true);
      return;
    }
    Press press = pressAt(block);
    if (press != null) {
      breakPress(press, block);
    }
  }

  /** Tear down whatever of ours a horde breaks, the same way a player break would. */
  public void hordeBreaks(Block block) {
    // Returns early when there is nothing to protect at all.
    if (block == null || vines.isEmpty() && presses.isEmpty() && cellars.isEmpty()) {
      return;
    }
    // A cellar shelf hands out its bottles before it breaks.
    if (block.getType() == Material.CHISELED_BOOKSHELF && cellars.contains(spotOf(block))) {
      // The shelf's bottles are dropped before the block is torn down.
      handOutShelf(block);
    }
    // Read before blownUp, which may forget the press.
    boolean press = block.getType() == Material.COMPOSTER && presses.containsKey(spotOf(block));
    blownUp(block);
    if (press) {
      // The composter's level is emptied here, since its load was dropped by breakPress.
      setLevel(block, 0); // the load is dropped: empty the composter
    }
  }

  /** Drop everything on a shelf, tokens turned back into bottles. */
  private void handOutShelf(Block shelfBlock) {
    if (!(shelfBlock.getState(false) instanceof ChiseledBookshelf shelf)) {
      return;
    }
    var inv = shelf.getInventory();
    Location at = shelfBlock.getLocation().add(0.5, 0.5, 0.5);
    // Every slot is emptied; tokens drop as bottles and anything else drops unchanged.
    for (int slot = 0; slot < inv.getSize(); slot++) {
      ItemStack in = inv.getItem(slot);
      if (in == null || in.getType().isAir()) {
        continue;
      }
      inv.setItem(slot, null);
      ItemStack bottle = fromToken(in, shelfBlock);
      shelfBlock.getWorld().dropItemNaturally(at, bottle != null ? bottle : in);
    }
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBurn(BlockBurnEvent event) {
    // Runs for any burning block; cellarTouched ignores blocks that are not cellars.
    cellarTouched(event.getBlock());
    Vine vine = vineAt(event.getBlock());
    if (vine != null) {
      uproot(vine, false); // burnt crop, nothing left to take
    }
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onFade(BlockFadeEvent event) {
    // vineAt matches fences and the block under the base, so a fading soil block uproots the vine
    // too.
    Vine vine = vineAt(event.getBlock());
    if (vine != null) {
      uproot(vine, true);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPistonExtend(BlockPistonExtendEvent event) {
    // Any moved block belonging to a vine, the block under its base, or a press cancels the whole
    // push.
    if (event.getBlocks().stream().anyMatch(this::guarded)) {
      event.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPistonRetract(BlockPistonRetractEvent event) {
    if (event.getBlocks().stream().anyMatch(this::guarded)) {
      event.setCancelled(true);
    }
  }

  /**
   * True for vine fences, the block under a vine's base, a press's composter and its cauldron.
   */
  private boolean guarded(Block block) {
    if (vineAt(block) != null) {
      return true;
    }
    return pressAt(block) != null;
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onCauldronLevel(CauldronLevelChangeEvent event) {
    Press press = presses.get(spotOf(event.getBlock().getRelative(BlockFace.UP)));
    if (press != null) {
      event.setCancelled(true); // only our code moves the surface, or the model and the wine part ways
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onHopper(InventoryMoveItemEvent event) {
    // A destination with no location, such as a non-block inventory, is ignored.
    Location to = event.getDestination().getLocation();
    if (to == null || to.getWorld() == null) {
      return;
    }
    Block block = to.getBlock();
    if (block.getType() != Material.COMPOSTER) {
      return;
    }
    Press press = presses.get(spotOf(block));
    // No hopper feeds a press, and no grapes go into any composter.
    if (items.isGrape(event.getItem()) || press != null) {
      event.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGH)
  public void onCompost(CompostItemEvent event) {
    Press press = presses.get(spotOf(event.getBlock()));
    // Grapes never compost, and a press's level is ours alone.
    if (items.isGrape(event.getItem()) || press != null) {
      event.setWillRaiseLevel(false);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onDispense(BlockDispenseEvent event) {
    if (!(event.getBlock().getBlockData() instanceof Directional facing)) {
      return;
    }
    // The dispenser's target is the block in front of its facing.
    Press press = pressAt(event.getBlock().getRelative(facing.getFacing()));
    if (press != null) {
      event.setCancelled(true); // no dispenser works on a press
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onWineWear(PlayerItemDamageEvent event) {
    if (items.isWine(event.getItem())) {
      event.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onWineMend(PlayerItemMendEvent event) {
    if (items.isWine(event.getItem())) {
      event.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onWineAnvil(PrepareAnvilEvent event) {
    Inventory inv = event.getInventory();
    // The result is cleared when either input slot or the result itself is wine.
    if (items.isWine(inv.getItem(0)) || items.isWine(inv.getItem(1)) || items.isWine(event.getResult())) {
      event.setResult(null);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onWineGrindstone(PrepareGrindstoneEvent event) {
    Inventory inv = event.getInventory();
    if (items.isWine(inv.getItem(0)) || items.isWine(inv.getItem(1)) || items.isWine(event.getResult())) {
      event.setResult(null);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onWineRepairCraft(PrepareItemCraftEvent event) {
    boolean wine = items.isWine(event.getInventory().getResult());
    for (ItemStack in : event.getInventory().getMatrix()) {
      wine |= items.isWine(in);
    }
    // Only repair crafts are refused; other recipes that take wine are left alone.
    if (wine && event.isRepair()) {
      event.getInventory().setResult(null);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onConsume(PlayerItemConsumeEvent event) {
    // Grapes are never food; wine can't be drunk while the drinkers are off.
    if (items.isGrape(event.getItem()) || drinkers == null && items.isWine(event.getItem())) {
      event.setCancelled(true);
    }
  }

  /** Grapes are never placed as blocks. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPlace(BlockPlaceEvent event) {
    if (items.isGrape(event.getItemInHand())) {
      event.setCancelled(true);
    }
  }

  /** Grapes can't be fed to foxes. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onInteractEntity(PlayerInteractEntityEvent event) {
    if (event.getRightClicked() instanceof Fox
        && items.isGrape(event.getPlayer().getInventory().getItem(event.getHand()))) {
      event.setCancelled(true);
    }
  }

  /** Foxes don't pick up our grapes. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPickup(EntityPickupItemEvent event) {
    if (event.getEntity() instanceof Fox && items.isGrape(event.getItem().getItemStack())) {
      event.setCancelled(true);
    }
  }

  // Relabelling held drinks ---------------------------------------------

  /** Grapes rot and wine ages while the holder is away too; name from current data. */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoinRelabel(PlayerJoinEvent event) {
    // Both the inventory and the ender chest are swept, since either may have been held while
    // offline.
    Player p = event.getPlayer();
    DrinkRelabel.sweep(p, p.getInventory(), this::relabel);
    DrinkRelabel.sweep(p, p.getEnderChest(), this::relabel);
  }

  /** Relabel an opened world container and the player's own inventory. */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onOpenRelabel(InventoryOpenEvent event) {
    if (!(event.getPlayer() instanceof Player p)) {
      return;
    }
    // DrinkRelabel.worldContainer decides which opened inventories are swept; the player's own
    // inventory always is.
    if (DrinkRelabel.worldContainer(event.getInventory())) {
      DrinkRelabel.sweep(p, event.getInventory(), this::relabel);
    }
    DrinkRelabel.sweep(p, p.getInventory(), this::relabel);
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onPickupRelabel(EntityPickupItemEvent event) {
    if (!(event.getEntity() instanceof Player p)) {
      return;
    }
    ItemStack stack = event.getItem().getItemStack();
    // The stack is set back on the item only when relabel changed it.
    if (relabel(p, stack)) {
      event.getItem().setItemStack(stack);
    }
  }

  /** Rebuild {@code stack}'s text from current data, keeping its origin; false when it already reads so. */
  boolean relabel(Player holder, ItemStack stack) {
    if (stack == null || !stack.hasItemMeta()) {
      return false;
    }
    // The origin is read before any rebuild and put back on the fresh item.
    byte origin = marks.originOf(stack);
    if (marks.current(stack)) {
      return false;
    }
    // Each kind is rebuilt from the data it carries; an unreadable item, or one of no listed kind,
    // is left as it is.
    ItemStack fresh = null;
    if (items.isGrape(stack)) {
      Grapes.Grape g = items.readGrape(stack);
      fresh = g == null ? null : items.grape(g, 1, holder);
    } else if (items.isCellarToken(stack)) {
      // A token keeps the time it was stored.
      Pressing.Bottle b = items.readBottle(stack);
      fresh = b == null ? null : items.cellarToken(b, items.storedAt(stack));
    } else if (items.isWine(stack)) {
      Pressing.Bottle b = items.readBottle(stack);
      fresh = b == null ? null : items.bottle(b, holder);
    } else if (items.isBaton(stack)) {
      fresh = items.baton(holder);
    }
    // The fresh item is marked with the old origin and BrewItems.adoptText copies its text onto
    // the stack, returning whether anything changed.
    return fresh != null && BrewItems.adoptText(stack, marks.marked(fresh, origin));
  }

  // Queries & teardown ---------------------------------------------------

  private Vine vineAt(Block block) {
    // A fence spot maps straight to its vine; otherwise the block is tried as the one directly
    // under a vine's base.
    String base = fenceToBase.get(spotOf(block));
    if (base == null) {
      base = spotOf(block.getRelative(BlockFace.UP)); // break from under the lowest fence
      if (!vines.containsKey(base)) {
        return null;
      }
    }
    return vines.get(base);
  }

  /**
   * A composter spot, or a cauldron directly under a registered composter.
   */
  private Press pressAt(Block block) {
    Press press = presses.get(spotOf(block));
    if (press != null) {
      return press;
    }
    return block.getType() == Material.CAULDRON
        ? presses.get(spotOf(block.getRelative(BlockFace.UP))) : null;
  }

  /** Remove the whole vine; ripe bunches burst as it goes. */
  private void uproot(Vine vine, boolean dropVine) {
    // When the base's world is not loaded, nothing bursts or drops, but the vine is still
    // forgotten.
    Block base = blockAt(vine.base);
    if (base != null) {
      long now = System.currentTimeMillis();
      for (int i = 0; i < vine.height; i++) {
        VineCycle.Stage stage = vine.bunches[i].stage(now);
        if (VineCycle.crushedWithoutShears(stage)) {
          puff(base.getRelative(0, i, 0), stage);
        }
      }
      // A single vine item drops for the whole vine, whatever its height.
      if (dropVine) {
        base.getWorld().dropItemNaturally(base.getLocation().add(0.5, 0.5, 0.5), new ItemStack(Material.VINE));
      }
    }
    forgetVine(vine, true);
  }

  /**
   * Removes the vine from every index, takes down all its displays and marks state dirty.
   */
  private void forgetVine(Vine vine, boolean undraw) {
    String base = vine.base.toString();
    vines.remove(base);
    for (int i = 0; i < vine.height; i++) {
      fenceToBase.remove(vine.base.up(i).toString());
    }
    unindex(vine.base);
    undrawVine(vine);
    dirty = true;
  }

  /**
   * Tear a press down. A broken composter drops its load; a broken cauldron loses its wine.
   * Returns whether wine was lost.
   */
  private boolean breakPress(Press press, Block broken) {
    boolean wineLost = false;
    String spot = press.spot.toString();
    // A broken composter ends the treading and drops the grapes; any other broken block is taken
    // as the cauldron, and any wine in it is lost.
    if (broken.getType() == Material.COMPOSTER) {
      treadings.remove(spot);
      dropLoad(press, broken);
    } else if (press.vat != null) {
      // The cauldron broke: the wine in it is lost.
      press.vat = null;
      wineLost = true;
    }
    dirty = true;
    // Either way the press no longer stands, so only its remaining grapes or wine keep it
    // registered.
    press.built = false;
    if (press.idle()) {
      forgetPress(press);
    } else {
      // A press that keeps its grapes after losing the cauldron stays registered, minus its vat
      // surface.
      removeEntity(shown.remove("s:" + spot)); // the vat surface goes with the cauldron
    }
    return wineLost;
  }

  /**
   * Removes the press from the maps, ends any treading and takes down all its displays.
   */
  private void forgetPress(Press press) {
    String spot = press.spot.toString();
    presses.remove(spot);
    treadings.remove(spot);
    unindex(press.spot);
    undrawPress(spot);
    dirty = true;
  }

  /** Whether a claim plugin refuses this player here. */
  private boolean claimRefuses(Player player, Block block) {
    return host.claimRefuses(player, block);
  }

  private boolean mayUse(Player player, String owner) {
    // An owner of null counts as the player's own, so an unowned press or vine is open to
    // everyone.
    boolean own = owner == null || player.getUniqueId().toString().equals(owner);
    // VineRules.mayUse gets the admin flag, the ownership result, and the town ids of owner and
    // player.
    return VineRules.mayUse(player.hasPermission(ADMIN), own, townIdOf(owner), townIdOf(player.getUniqueId().toString()));
  }

  private String townIdOf(String playerId) {
    DrinkTown town = townOf(playerId);
    return town == null ? null : town.id();
  }

  private DrinkTown townOf(String playerId) {
    // A null owner has no town.
    if (playerId == null) {
      return null;
    }
    try {
      return host.townOf(UUID.fromString(playerId));
    } catch (IllegalArgumentException e) {
      return null; // an id that isn't a uuid has no town
    }
  }

  /** The no-access text naming the owner — or their town when they belong to one. */
  private String accessText(Player p, String key, String townKey, String owner) {
    DrinkTown town = townOf(owner);
    if (town != null) {
      return msg(p, townKey, Map.of("town", town.name()));
    }
    return msg(p, key, Map.of("owner", VineyardItems.nameOf(owner)));
  }

  /**
   * Only blocks in the wooden-fence tag count as vine supports.
   */
  private static boolean isFence(Material material) {
    return Tag.WOODEN_FENCES.isTagged(material);
  }

  /**
   * Rounds up to whole seconds and never goes below zero. Example: 61,001 ms becomes 62 seconds,
   * shown as 1:02.
   */
  private static String clock(long ms) {
    long s = Math.max(0, (ms + 999) / 1000);
    return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
  }

  private static void deny(Player p) {
    p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.7f);
  }

  /**
   * Shifting by 4 turns a block coordinate into its chunk coordinate; this only asks whether that
   * chunk is loaded.
   */
  private static boolean loaded(Block block) {
    return block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4);
  }

  static String spotOf(Block block) {
    return VineyardState.spot(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
  }

  private static VineyardState.Spot spotValue(Block block) {
    return new VineyardState.Spot(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
  }

  /**
   * Null when the spot is null or its world is not loaded.
   */
  private static Block blockAt(VineyardState.Spot spot) {
    if (spot == null) {
      return null;
    }
    World world = Bukkit.getWorld(spot.world());
    return world == null ? null : world.getBlockAt(spot.x(), spot.y(), spot.z());
  }

  /**
   * Accepts null, so callers can pass the result of shown.remove straight in.
   */
  private static void removeEntity(UUID id) {
    Entity entity = id == null ? null : Bukkit.getEntity(id);
    if (entity != null) {
      entity.remove();
    }
  }

  /** The entity if it still exists and is valid, else null. */
  private static Entity liveEntity(UUID id) {
    if (id == null) {
      return null;
    }
    Entity entity = Bukkit.getEntity(id);
    return entity != null && entity.isValid() ? entity : null;
  }

  private String msg(Player reader, String key) {
    return messages.msg(reader, key);
  }

  private String msg(Player reader, String key, Map<String, String> placeholders) {
    return messages.msg(reader, key, placeholders);
  }
}

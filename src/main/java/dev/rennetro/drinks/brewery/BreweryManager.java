/*
 * Runs the brewing side of the drinks plugin: it reads settings, loads and once-migrates the saved
 * cauldron, barrel, dressing, facing and journal state, registers the malt and mug recipes, and
 * drives a once-a-second vat tick. The tick walks the spot-keyed worts and casks maps to refresh
 * floating labels, liquid surfaces and particles, forgets spots whose block changed, decorates
 * open cauldron and barrel menus, fades drunkenness and autosaves. The display, liquid, overlay
 * and gauge maps hold entity ids so shutdown can remove every entity it spawned. start must run
 * before any tick exists; shutdown cancels each task, removes the entities and recipes, and writes
 * state only when asked to persist.
 */
package dev.rennetro.drinks.brewery;
import dev.rennetro.drinks.fx.FloatingText;
import dev.rennetro.drinks.host.DrinkHost;
import dev.rennetro.drinks.host.DrinkTown;
import dev.rennetro.drinks.host.TavernMove;
import dev.rennetro.drinks.look.DrinkLook;
import dev.rennetro.drinks.text.DrinkMessages;
import dev.rennetro.drinks.vineyard.GiveWine;
import dev.rennetro.drinks.vineyard.VineyardManager;
import dev.rennetro.drinks.vineyard.WineDrinkers;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Villager;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerBucketEntityEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * All state lives in plain maps and fields; chatTiers is the only concurrent map and chatPrank the
 * only volatile field.
 */
public final class BreweryManager implements Listener {

    /**
     * Per-player chug state; shutdown cancels chugTask and then clears this map.
     *
     * One chug per player; chugTask is null whenever the map is empty.
     */
    private final Map<UUID, Chug> chugs = new HashMap<>();
    private BukkitTask chugTask;

    /** A drink being handed to another player, with the mug it is poured in. */
    private static final class Giving {
        /**
         * The player the drink is handed to, the drink itself and the mug it is poured into, fixed
         * at construction.
         */
        final UUID target;
        final GiveWine state;
        final ItemStack mug;

        Giving(UUID target, GiveWine state, ItemStack mug) {
            this.target = target;
            this.state = state;
            this.mug = mug;
        }

    }

    // Each drinker's latest tier.
    /** Last known tier per player; written by the drunk task, read by the async chat listener. */
    /** Current drunk tier per player. */
    /**
     * Cleared on shutdown right after the drunk task is cancelled.
     */
    private final Map<UUID, DrunkRules.Tier> chatTiers = new ConcurrentHashMap<>();
    /** Hangover end times (epoch ms). */
    /** When each player's hangover ends, in epoch milliseconds. */
    /**
     * Wall-clock millisecond at which each player's hangover ends; milk moves it earlier and
     * soberUp removes it.
     */
    private final Map<UUID, Long> hangoverEnds = new HashMap<>();
    /**
     * Started by startDrunkTask in start before the enabled check, so it runs even with the
     * brewery off; shutdown cancels it and sets it back to null.
     */
    private BukkitTask drunkTask;

    /** Default effect display mode; a journal's own mode overrides it. */
    /** The server's effects mode, read at startup. */
    private EffectRules.Mode hudMode = EffectRules.Mode.EFFECTS;

    /** Keys of the tags on the label and liquid displays. */
    private static final String DISPLAY_KEY = "brew_display";
    /**
     * Both keys become NamespacedKeys in the constructor, giving displayTag and liquidTag.
     */
    private static final String LIQUID_KEY = "brew_liquid";

    /** The vat ticks once a second. */
    private static final long TICK_PERIOD = 20L;

    private static final long STIR_STEP_TICKS = 4L;
    /** Seconds a change may wait before it is autosaved. */
    private static final int AUTOSAVE_SECONDS = 30;
    /**
     * Five seconds, in milliseconds.
     */
    private static final long BREAK_CONFIRM_MS = 5_000L;
    /** How high above the vat the label floats, in blocks. */
    private static final double LABEL_HEIGHT = 1.35;
    /** How far up the block a full water cauldron's surface sits. */
    private static final float WATER_SURFACE = 0.9375f;

    /**
     * Formats day, month, hour and minute, with no year.
     *
     * Day/month and hours:minutes, used for the cask's filled time after converting its epoch
     * millis to the system default zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM HH:mm");

    private static final String ADMIN = "tavernvine.admin";

    /**
     * The plugin is taken from the host, and the journal store from the brewery store, so both
     * stores share one source.
     */
    private final JavaPlugin plugin;
    private final DrinkHost host;
    private final DrinkMarks marks;
    private final DrinkMessages messages;
    private final BrewItems items;
    private final BreweryStore store;
    private final JournalStore journalStore;

    /**
     * Built in the constructor from DISPLAY_KEY and LIQUID_KEY under this plugin's namespace.
     *
     * Data-container keys whose string value is the spot; orphan() compares that spot's map entry
     * with the entity's own id.
     */
    private final NamespacedKey displayTag;
    private final NamespacedKey liquidTag;

    /** The recipe keys, held so the recipes can be removed again. */
    private final NamespacedKey furnaceKey;
    private final NamespacedKey smokerKey;
    /**
     * Both recipe keys are discovered for the player each time a cauldron, barrel or journal menu
     * opens.
     */
    private final NamespacedKey mugRecipeKey;
    private final NamespacedKey bigRecipeKey;

    /** The drink powers, reading the brewery's settings. */
    private final PowerManager powers;

    /** Moonshine, with its own manager and store. */
    private final VodkaManager vodka;

    /**
     * Starts at the defaults so the settings supplier given to PowerManager returns a value before
     * start reads the config; start replaces it.
     *
     * Starts from the defaults; onInteract ignores every click while settings.enabled() is false.
     *
     * Not final and read again on every draw and click, so replacing it changes aroma costs, pour
     * radius and quality caps from the next redraw on.
     *
     * Not final and read on every call, so a replaced settings object takes effect the next time a
     * menu is drawn or a brew is scored.
     *
     * Not final and read at call time, so pouring and drinking always use whatever settings are
     * current.
     *
     * Starts from the defaults and is read on every drink, relabel and round, so later changes take
     * effect on the next event.
     *
     * Not final, so methods read the current settings on each call; only the daily-beer memo keeps
     * a copy, and it notices a new recipe book by identity.
     *
     * Starts from the defaults so handlers work before anything else is loaded; the field is not
     * final, so it can be replaced later.
     */
    private BrewSettings settings = BrewSettings.defaults();

    /** spot → the wort boiling in the cauldron there. */
    /** Cauldrons with a brew in them, by spot. */
    /**
     * At most one finished wort per cauldron spot; while one is present it blocks stirring and
     * enables the pour and bucket buttons.
     *
     * Finished worts waiting in a cauldron, keyed by the cauldron's spot string; an entry exists
     * only between the end of the stir game and a full pour or bucket fill.
     *
     * Spots holding wort; the piston, cauldron-level and break handlers refuse changes to any spot
     * found here.
     *
     * Keyed by spot string; LinkedHashMap keeps the order in which entries were added when the map
     * is iterated.
     */
    private final Map<String, BrewItems.Wort> worts = new LinkedHashMap<>();
    /** spot → the cask filled in the barrel there. */
    /** Casks by barrel spot. */
    /** Barrels holding something, by spot. */
    /**
     * Barrel state per spot; a missing or empty cask means the pour button shows no blend line.
     *
     * Barrel casks keyed by the barrel's spot string, the same key kind that the menus carry in
     * their spot field.
     *
     * Keyed by spot string in insertion order; tickLooks looks up a barrel's cask here to decide
     * whether it gets a gauge.
     */
    private final Map<String, Cask> casks = new LinkedHashMap<>();

    /** spot → the label floating above each brewing unit. */
    /** The floating labels and liquid tops by spot, so shutdown can clear them. */
    private final Map<String, UUID> displays = new HashMap<>();
    /** spot → the surface liquid shown inside each unit. */
    /**
     * Entity ids of the liquid surfaces by spot; the tick removes any whose spot has no wort and
     * is not brewing this tick.
     */
    private final Map<String, UUID> liquids = new HashMap<>();
    /** spot → who last opened the unit's menu. */
    /**
     * Spots in this map keep their label in the tick even when they hold neither a wort nor a
     * cask.
     *
     * Spot to the UUID of the player holding that spot's menu; unlock releases an entry only for
     * that same player.
     *
     * Maps a spot to the UUID holding it; closeViewers drops the entry after closing every
     * viewer's inventory.
     */
    private final Map<String, UUID> locks = new HashMap<>();
    /** Drunkenness per player. */
    /**
     * Per-player drunkenness; tickDrunkenness decays each online player's entry and drops it once
     * it is forgettable.
     *
     * Created on a player's first counted drink and kept afterwards, so onJoin can find it and apply
     * a hangover.
     */
    private final Map<UUID, Drunkenness> drunk = new HashMap<>();
    /** Breaks waiting for confirmation, by player. */
    /**
     * One pending break per player: the last spot they were warned about and the epoch
     * milliseconds of that warning.
     */
    private final Map<UUID, PendingBreak> pendingBreaks = new HashMap<>();

    /** Discovery journals per player; {@code journalsDirty} marks unsaved changes. */
    /** Every player's journal, loaded from the store at startup. */
    private final Map<UUID, Journal> journals = new HashMap<>();
    // Effect names that do not exist on this server, warned about once rather
    // than on every drink.
    private final Set<String> unknownEffects = new HashSet<>();

    // Spots dressed with an overlay, which way each faces, and the display
    // entities drawn over them.
    /** Units wearing the tavern's dressing. */
    /** Barrels whose menu stays open while they are empty. */
    /** Dressed spots, saved with the brewery state. */
    /**
     * Spots already decorated; beerBarrelAt counts a dressed spot as a beer barrel even when its
     * cask is empty.
     */
    private final Set<String> dressed = new LinkedHashSet<>();
    /**
     * Reads the live casks map on every call, so callers always see the current cask at a spot.
     *
     * Lets BrewRules.holdsBeer look up a cask without being handed the map itself.
     */
    private final Function<String, Cask> caskAtSpot = spot -> casks.get(spot);
    /** spot → the overlay display of its dressing. */
    /**
     * Overlay display entities by spot; shutdown removes each entity and clears the map.
     *
     * Spot to the UUID of its overlay display; the entity is looked up again on every use and
     * respawned when it is gone.
     */
    private final Map<String, UUID> overlays = new HashMap<>();
    /** spot → the facing of its dressing. */
    /** Facings by spot, saved with the brewery state. */
    /**
     * Tap yaw per spot, taken from the pouring player the first time a spot is dressed.
     *
     * Yaw in degrees per spot; spots with no entry face 0.
     */
    private final Map<String, Integer> facings = new HashMap<>();
    /**
     * One shared generator for all stir paces; each restart draws a fresh double to pick the beat
     * interval.
     */
    private final Random stirRandom = new Random();
    /**
     * Wall-clock milliseconds of each player's last held-wheat hint, kept only in memory and used
     * by onHoldWheat to throttle the hint.
     */
    private final Map<UUID, Long> wheatHinted = new HashMap<>();
    /** spot → the display holding a barrel's gauge. */
    /** The gauge display entities, by spot. */
    /**
     * Maps a spot to a gauge entity's UUID; forget(spot) removes the entry and passes that UUID to
     * removeEntity.
     */
    private final Map<String, UUID> gauges = new HashMap<>();
    /**
     * Pending hand-overs by player; shutdown cancels givingTask first, then clears this map.
     *
     * While a player has an entry here, onUseMug denies every right-click item use.
     */
    private final Map<UUID, Giving> givings = new HashMap<>();
    /** viewer → the journal chapter they had open last. */
    private final Map<UUID, JournalChapter> lastChapter = new HashMap<>();
    private BukkitTask givingTask;
    /**
     * Like the other keys, namespaced to this plugin and built in the constructor.
     */
    private final NamespacedKey thrownKey;
    /** Marks the tavern keeper entity. */
    private final NamespacedKey tavernKey;
    // Stamps each overlay display with its spot.
    /** Tags every dressing/gauge display with its spot ("g:" prefix for gauges). */
    /** Marks overlay displays. */
    private final NamespacedKey overlayTag;

    /**
     * Stays null when the brewery is disabled, since start returns before scheduling it.
     */
    private BukkitTask tick;
    /** True after a brew changed and is waiting to be saved. */
    private boolean dirty;
    /** True after a journal changed and is waiting to be saved. */
    /**
     * Set only when a drink or taste changed a journal.
     *
     * Set to true by buyDaily and hudTip right after they change a journal, so the change can be
     * told apart from saved state.
     *
     * Set to true after every journal change in this class; nothing here clears it.
     */
    private boolean journalsDirty;

    /**
     * Counts ticks while something is dirty; save resets it to zero.
     */
    private int secondsSinceSave;
    /** Chat prank hook; read from the async chat thread, hence volatile. */
    /** A chat mask registered from outside, returning the text to show. */
    private volatile BiFunction<UUID, String, String> chatPrank;

    /** A break waiting for confirmation: the spot and when it happened. */
    /**
     * at holds System.currentTimeMillis() from the warning, compared against the five second
     * window in onBreak.
     */
    private record PendingBreak(String spot, long at) {}

    /**
     * Builds the namespaced keys and the helper objects but schedules nothing and reads no config.
     * PowerManager gets a supplier over the settings field rather than its value, so the settings
     * assigned later in start reach it. VodkaManager receives this manager.
     */
    public BreweryManager(DrinkHost host, DrinkMessages messages, BreweryStore store) {
        this.host = host;
        this.plugin = host.plugin();
        this.messages = messages;
        this.marks = new DrinkMarks(host);
        this.items = new BrewItems(plugin, messages);
        this.store = store;
        this.journalStore = store.journals();

        this.displayTag = new NamespacedKey(plugin, DISPLAY_KEY);
        this.liquidTag = new NamespacedKey(plugin, LIQUID_KEY);
        this.thrownKey = new NamespacedKey(plugin, "brew_thrown");
        this.tavernKey = new NamespacedKey(plugin, "brew_tavern");
        this.overlayTag = new NamespacedKey(plugin, "brew_overlay");
        this.furnaceKey = new NamespacedKey(plugin, "brew_malt_furnace");
        this.smokerKey = new NamespacedKey(plugin, "brew_malt_smoker");
        this.mugRecipeKey = new NamespacedKey(plugin, "brew_empty_mug");
        this.bigRecipeKey = new NamespacedKey(plugin, "brew_big_tankard");

        this.powers = new PowerManager(host, messages, () -> settings);
        this.vodka = new VodkaManager(host, messages, this,
            store.vodka());
    }

    /** Loads the config and the saved state, starts the powers, vodka and the vat. */
    public void start() {
        // The config is passed as small lookups; the list readers return null for an absent key,
        // so a missing key reaches BrewSettings as null rather than as the empty list the Bukkit
        // getters would give.
        BrewSettings.Read read = BrewSettings.read((key, def) -> plugin.getConfig().getInt(key, def),
            (key, def) -> plugin.getConfig().getBoolean(key, def),
            key -> plugin.getConfig().contains(key) ? plugin.getConfig().getMapList(key) : null,
            key -> plugin.getConfig().contains(key) ? plugin.getConfig().getList(key) : null,
            key -> plugin.getConfig().getString(key));
        // Problems found while reading are logged as warnings, one per line, and the resulting
        // settings are used anyway.
        settings = read.settings();
        for (String warning : read.warnings()) plugin.getLogger().warning("Tavern & Vine brewery: " + warning);

        // Migrate the saved files once, before they are restored.
        BreweryState loaded = store.load();
        // Journals are loaded before restore because the migration may replace them with a
        // migrated copy.
        Journal.State journalsOnDisk = journalStore.load();
        // The migration runs only while the store's mark differs from the one migrate writes, so
        // after a successful run it is skipped on later starts.
        if (!"book-2026-11-17".equals(store.migrationMark()))
            journalsOnDisk = migrate(loaded, journalsOnDisk);

        // Fills worts, casks, dressed and facings from the loaded state, replacing whatever the
        // maps held.
        restore(loaded);
        // Each saved key must parse as a UUID; a key that does not is skipped and the rest still
        // load.
        for (Map.Entry<String, Journal.Row> e : journalsOnDisk.players().entrySet()) {
            try {
                journals.put(UUID.fromString(e.getKey()), Journal.fromRow(e.getValue()));
            } catch (IllegalArgumentException ignored) { /* a corrupt id loses one player, not all */ }
        }

        // Clear display entities left behind in loaded chunks.
        purgeLoadedDisplays();

        // Hook the drink effects and drunkenness into the powers HUD.
        hudMode = EffectRules.Mode.read(key -> plugin.getConfig().getString(key));
        // The powers listener is registered and its mode and effect source set before
        // powers.start; the extra line, layout and first-effect hooks are set after it.
        Bukkit.getPluginManager().registerEvents(powers, plugin);
        powers.setMode(this::effectMode);
        powers.addEffectSource(this::drinkEffects);
        powers.start();
        powers.setExtraLine(this::drunkLine);
        powers.setLayout(this::hudLayout);
        powers.setFirstEffect(this::hudTip);
        // Runs whether or not the brewery is enabled.
        startDrunkTask();
        // Vodka is registered even when the brewery is off.
        Bukkit.getPluginManager().registerEvents(vodka, plugin);
        // Vodka is told whether the brewery is enabled and started either way.
        vodka.start(settings.enabled());

        // With the brewery disabled, no recipes are added and no vat tick is scheduled, but the
        // powers, the drunk task and vodka are already running.
        if (!settings.enabled()) return;

        addRecipes();
        // Waits one period, then runs every 20 server ticks, about once a second at the normal
        // tick rate.
        tick = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, TICK_PERIOD, TICK_PERIOD);
    }

    /** Flushes the store and tears the vat's entities down. */
    public void shutdown(boolean persist) {
        // Vodka shuts down first, with the same persist flag.
        vodka.shutdown(persist);
        // Close every brewery menu still open.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only each player's top inventory is checked; a cauldron menu goes through
            // closeCauldron before the view is closed, barrel and journal menus are just closed.
            InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
            if (holder instanceof CauldronMenu menu) {
                closeCauldron(menu);
                player.closeInventory();
            } else if (holder instanceof BarrelMenu || holder instanceof JournalMenu) {
                player.closeInventory();
            }
        }

        powers.stop();
        if (drunkTask != null) { drunkTask.cancel(); drunkTask = null; }
        chatTiers.clear();

        if (tick != null) { tick.cancel(); tick = null; }
        // Each loop removes entities from a snapshot of the map's values; the maps are cleared
        // afterwards.
        for (UUID id : new ArrayList<>(displays.values())) removeEntity(id);
        for (UUID id : new ArrayList<>(liquids.values())) removeEntity(id);
        for (UUID id : new ArrayList<>(overlays.values())) removeEntity(id);
        for (UUID id : new ArrayList<>(gauges.values())) removeEntity(id);
        overlays.clear();
        gauges.clear();
        if (givingTask != null) { givingTask.cancel(); givingTask = null; }
        givings.clear();
        if (chugTask != null) { chugTask.cancel(); chugTask = null; }
        chugs.clear();
        displays.clear();
        liquids.clear();
        // Runs even when start returned early and no recipes were added, since removing an absent
        // recipe key only returns false.
        removeRecipes();

        // Brews and journals are written only when persist is true; otherwise unsaved changes are
        // dropped.
        if (persist) {
            save();
            saveJournals();
        }
    }

    public BrewItems items() {
        return items;
    }

    /** The moonshine manager. */
    public VodkaManager vodka() {
        return vodka;
    }

    /** The drink powers. */
    PowerManager powers() {
        return powers;
    }

    /** Makes the player drink once per point. */
    void addDrunk(Player p, int points) {
        // Calls drink once per point, so zero or a negative count does nothing.
        for (int i = 0; i < points; i++) {
            drink(p);
        }
    }

    /** Registers the chat mask source. */
    void setChatPrank(BiFunction<UUID, String, String> prank) {
        // The field is volatile, so the new mask is visible to any thread that reads it
        // afterwards.
        this.chatPrank = prank;
    }

    public BrewSettings settings() {
        return settings;
    }

    /* Recipes */

    private void addRecipes() {
        // Any recipes already under these keys are removed first, so calling this again does not
        // add the same key twice.
        removeRecipes();

        RecipeChoice wheat = new RecipeChoice.MaterialChoice(Material.WHEAT);
        // One wheat gives one malt with 0.1 experience; the furnace takes 200 ticks, the smoker
        // 100, half as long.
        FurnaceRecipe furnace = new FurnaceRecipe(furnaceKey,
            items.malt(1), wheat, 0.1f, 200);
        SmokingRecipe smoker = new SmokingRecipe(smokerKey,
            items.malt(1), wheat, 0.1f, 100);

        // Yields two empty mugs: any planks at the three P slots and an iron nugget in the top
        // middle.
        ShapedRecipe mug = new ShapedRecipe(mugRecipeKey, items.emptyMug(2));
        mug.shape("PNP", " P ");
        mug.setIngredient('P', new RecipeChoice.MaterialChoice(Tag.PLANKS));
        mug.setIngredient('N', Material.IRON_NUGGET);

        // The big tankard holds the configured number of portions.
        ShapedRecipe bigTankard =
            new ShapedRecipe(bigRecipeKey,
                items.emptyBigTankard(null, 1, settings.extras().bigTankardPortions()));
        // Planks ring the grid with an iron ingot in the top middle; the result holds the
        // configured number of portions.
        bigTankard.shape("PIP", "P P", "PPP");
        bigTankard.setIngredient('P', new RecipeChoice.MaterialChoice(
            Tag.PLANKS));
        bigTankard.setIngredient('I', Material.IRON_INGOT);

        // One try covers all four adds, so a failure on an earlier recipe skips the rest and is
        // logged once.
        try {
            Bukkit.addRecipe(furnace);
            Bukkit.addRecipe(smoker);
            Bukkit.addRecipe(mug);
            Bukkit.addRecipe(bigTankard);
        } catch (IllegalStateException e) {
            plugin.getLogger().warning("Tavern & Vine: the malt recipes could not be added: " + e.getMessage());
        }
    }

    private void removeRecipes() {
        Bukkit.removeRecipe(furnaceKey);
        Bukkit.removeRecipe(smokerKey);
        Bukkit.removeRecipe(mugRecipeKey);
        Bukkit.removeRecipe(bigRecipeKey);
    }

    /* Persistence */

    /**
     * Migrates the saved brews and journals to the current recipe book. The files are backed up
     * before anything is written, and a marker is stored so the migration runs only once.
     */
    private Journal.State migrate(BreweryState state, Journal.State journalsOnDisk) {
        // The migration result is computed before the files are checked and is discarded when
        // neither file exists.
        BrewMigration.Result result = BrewMigration.migrate(journalsOnDisk, state,
            BrewMigration.previousBook(), settings.book(), settings.barrelCapacity());

        // One stamp for every backup of this run.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path dir = plugin.getDataFolder().toPath();
        List<String> files = List.of("brewery.json", "brewery-journals.json");

        // No files yet: nothing to migrate.
        if (files.stream().noneMatch(name -> Files.exists(dir.resolve(name)))) {
            store.markMigrated("book-2026-11-17");
            return journalsOnDisk;
        }

        for (String name : files) {
            Path file = dir.resolve(name);
            // A missing file is skipped; the other is still backed up.
            if (!Files.exists(file)) continue;
            try {
                // For example brewery.json is copied to brewery.json.bak- followed by the stamp,
                // overwriting a backup with the same name.
                Files.copy(file,
                    dir.resolve(name + ".bak-" + stamp),
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // Without a backup nothing is migrated.
                plugin.getLogger().warning("Tavern & Vine brewery: could not back up " + name
                    + " before the migration, nothing migrated: " + e.getMessage());
                // Returns before the mark is written, so the migration is tried again on the next
                // start.
                return journalsOnDisk;
            }
        }

        // Journals are saved before the mark, so a failure between the two leaves the migration
        // unmarked and it runs again rather than being skipped with the journals unwritten.
        if (result.journalsChanged()) journalStore.save(result.journals()); // before the marker
        store.markMigrated("book-2026-11-17");

        plugin.getLogger().info("Tavern & Vine brewery: player files migrated to the "
            + settings.book().size() + "-recipe book (backups *.bak-"
            + stamp + "): " + result.summary() + ".");
        // The migrated journals are returned whether or not they changed, and start loads them
        // into memory.
        return result.journals();
    }

    /**
     * Rows whose wort or cask is null are dropped; every other row replaces the maps' earlier
     * contents.
     */
    private void restore(BreweryState state) {
        worts.clear();
        casks.clear();
        for (BreweryState.CauldronRow row : state.cauldrons()) {
            BrewItems.Wort wort = row.wort();
            if (wort != null) worts.put(row.spot(), wort);
        }
        for (BreweryState.BarrelRow row : state.barrels()) {
            Cask cask = row.cask();
            if (cask != null) casks.put(row.spot(), cask);
        }
        dressed.clear();
        dressed.addAll(state.dressed());
        facings.clear();
        facings.putAll(state.facings());
    }

    /** Writes the brews and the non-empty barrels to the store. */
    private void save() {
        // Every wort is written, but a barrel only when its cask is not empty. This resets dirty
        // and the autosave counter but not journalsDirty.
        List<BreweryState.CauldronRow> cauldrons = new ArrayList<>();
        for (Map.Entry<String, BrewItems.Wort> e : worts.entrySet()) {
            cauldrons.add(BreweryState.CauldronRow.of(e.getKey(), e.getValue()));
        }
        List<BreweryState.BarrelRow> barrels = new ArrayList<>();
        for (Map.Entry<String, Cask> e : casks.entrySet()) {
            Cask c = e.getValue();
            if (!c.empty()) barrels.add(BreweryState.BarrelRow.of(e.getKey(), c));
        }
        store.save(new BreweryState(cauldrons, barrels, new ArrayList<>(dressed),
            new HashMap<>(facings)));
        dirty = false;
        secondsSinceSave = 0;
    }

    /** Writes the non-empty journals. */
    private void saveJournals() {
        // Empty journals are not written, so a journal created on first use without anything
        // learned never reaches the file.
        Map<String, Journal.Row> rows = new LinkedHashMap<>();
        for (Map.Entry<UUID, Journal> e : journals.entrySet()) {
            if (!e.getValue().empty()) rows.put(e.getKey().toString(), e.getValue().toRow());
        }
        journalStore.save(new Journal.State(rows));
        journalsDirty = false;
    }

    /**
     * Only sets the flag; the tick performs the write once the autosave counter runs out.
     */
    private void changed() {
        dirty = true;
    }

    /** The journal a player learns into. Created on first use. */
    public Journal journal(UUID player) {
        // computeIfAbsent creates and keeps an empty journal on the first call for a player.
        return journals.computeIfAbsent(player, id -> new Journal());
    }

    /* Looks */

    /**
     * What a reader is shown for a brew, given what the knower's journal holds. The knower
     * defaults to the reader; with neither, the brew is unknown.
     */
    private BrewItems.Look look(Player reader, UUID knower, String brew) {
        // The knower wins over the reader; with neither, the view is UNKNOWN and no journal is
        // created.
        UUID who = knower != null ? knower : reader != null ? reader.getUniqueId() : null;
        Journal.View view = who == null ? new Journal.View(Journal.Sight.UNKNOWN, null)
            : journal(who).view(brew, settings.book());
        // A known brew shows its recipe's name prefixed with its category colour code, the recipe
        // colour, and the recipe's maximum quality from the match.
        if (view.known()) {
            Recipe r = view.recipe();
            return new BrewItems.Look(colourOf(r) + msg(reader, r.nameKey()),
                items.text().coloured(colourOf(r), r.nameKey()), r.rgb(), Journal.Sight.KNOWN, r,
                view.match().maxQuality());
        }
        // A failed brew and an unknown liquid use different message keys but share the same fixed
        // colour and a quality of 5.
        String key = view.sight() == Journal.Sight.FAILED ? "brewery.failed-brew" : "brewery.unknown-liquid";
        return new BrewItems.Look(msg(reader, key), items.text().part(key), RecipeBook.UNKNOWN_RGB, view.sight(), null, BrewRules.MAX_QUALITY);
    }

    private BrewItems.Look look(Player reader, String brew) {
        return look(reader, null, brew);
    }


    /**
     * Null and unparsable ids both come back as null, which look then treats as no knower.
     */
    private static UUID uuid(String id) {
        try {
            return id == null ? null : UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null; // a mangled id counts as no id
        }
    }

    /**
     * Maps a recipe category to a colour code; every category not listed gets the same default
     * code.
     */
    private static String colourOf(Recipe r) {
        return switch (r.category()) {
            case POWER -> "&d";
            case NEGATIVE -> "&c";
            case SECRET -> "&b";
            default -> "&6";
        };
    }

    /** The quality capped by the brew's recipe, or only clamped when no recipe matches. */
    private int capped(String brew, int quality) {
        // With no matching recipe the quality is only clamped; with a match, the match applies its
        // cap.
        RecipeBook.Match match = settings.book().find(brew);
        return match == null ? BrewRules.clamp(quality) : match.cap(quality);
    }

    /* The vat */

    private void tick() {
        // One timestamp for the whole tick, shared by the barrel labels and the drunkenness decay.
        long now = System.currentTimeMillis();

        // Iterates a copy of the keys because forget can remove spots from the map during the
        // loop.
        for (String spot : new ArrayList<>(worts.keySet())) {
            Block block = blockAt(spot);
            // Spots in unloaded chunks are skipped but kept, so they resume once their chunk loads
            // again.
            if (block == null || !loaded(block)) continue;
            if (block.getType() != Material.WATER_CAULDRON) { // the vat was emptied without us
                forget(spot);
                continue;
            }
            BrewItems.Wort wort = worts.get(spot);
            // With no reader, the brewer's journal decides what the label shows, so everyone sees
            // the brew as its brewer knows it.
            BrewItems.Look look = look(null, uuid(wort.brewer()), wort.brew());
            label(spot, block, line(messages.msg("brewery.display-wort",
                Map.of("beer", look.name(), "stars", BrewRules.starBar(wort.quality())))));
            // Our own liquid surface in the brew's colour.
            liquid(spot, block, look.known() ? look.recipe().liquid() : "BROWN_CONCRETE_POWDER", look.rgb());
            // Particles tinted to the brew.
            Color tint = Color.fromRGB(look.rgb());
            // Three dust particles just above the middle of the cauldron, spread 0.2 blocks across
            // and 0.05 up.
            block.getWorld().spawnParticle(Particle.DUST,
                block.getLocation().add(0.5, 1.0, 0.5), 3, 0.2, 0.05, 0.2, 0,
                new Particle.DustOptions(tint, 1f));
        }

        for (String spot : new ArrayList<>(casks.keySet())) {
            Block block = blockAt(spot);
            if (block == null || !loaded(block)) continue;
            Cask cask = casks.get(spot);
            // A barrel is forgotten once its block is no longer a barrel or its cask is empty.
            if (block.getType() != Material.BARREL || cask.empty()) {
                forget(spot);
                continue;
            }
            label(spot, block, barrelLabel(block, cask, now));
        }

        // Vats with a brewing menu open, and barrels someone has open.
        Set<String> brewing = new HashSet<>();
        // Only cauldron menus for spots without a saved wort are handled here; a spot that already
        // holds a wort was labelled above.
        for (Player p : Bukkit.getOnlinePlayers()) {
            InventoryHolder holder = p.getOpenInventory().getTopInventory().getHolder();
            if (holder instanceof CauldronMenu menu && !worts.containsKey(menu.spot)) {
                label(menu.spot, menu.block, brewingLabel(menu));
                // The liquid only shows once there is something brewing.
                if (fullWater(menu.block) && (menu.running() || anyIngredient(menu))) {
                    liquid(menu.spot, menu.block, "BROWN_CONCRETE_POWDER", RecipeBook.UNKNOWN_RGB);
                    brewing.add(menu.spot);
                }

                // Bubbles, and steam while it runs.
                Location top = menu.block.getLocation().add(0.5, 1.0, 0.5);
                menu.block.getWorld().spawnParticle(Particle.BUBBLE_POP, top, 4, 0.2, 0.05, 0.2, 0);
                if (menu.running()) {
                    menu.block.getWorld().spawnParticle(Particle.CLOUD,
                        top.add(0, 0.2, 0), 2, 0.15, 0.1, 0.15, 0.01);
                }
                // A cauldron menu holder cannot also be a barrel menu, so the check below is
                // skipped.
                continue;
            }
            if (holder instanceof BarrelMenu barrel) {
                drawBarrel(barrel);
            }
        }

        // Drop labels and liquids with nothing left behind them.
        for (String spot : new ArrayList<>(displays.keySet())) {
            // A label stays while its spot holds a wort, a cask or a lock; otherwise it is
            // removed.
            if (!worts.containsKey(spot) && !casks.containsKey(spot) && !locks.containsKey(spot)) {
                removeLabel(spot);
            }
        }
        for (String spot : new ArrayList<>(liquids.keySet())) {
            // A liquid stays only while its spot holds a wort or was marked brewing earlier in
            // this tick.
            if (!worts.containsKey(spot) && !brewing.contains(spot)) removeLiquid(spot);
        }
        tickLooks();

        tickDrunkenness(now);

        // The counter only advances while something is dirty; after 30 such ticks both brews and
        // journals are written, even if only one was dirty. save resets the counter.
        if ((dirty || journalsDirty) && ++secondsSinceSave >= AUTOSAVE_SECONDS) {
            save();
            saveJournals();
        }
    }

    /** True if any ingredient slot of the menu holds something. */
    private static boolean anyIngredient(CauldronMenu menu) {
        // A null slot counts as empty.
        for (ItemStack s : menu.ingredients) {
            if (s != null) return true;
        }
        return false;
    }

    /** Fades drunkenness back down and lands any hangover that is due. */
    private void tickDrunkenness(long nowMs) {
        // Only online players decay; an offline player's drunkenness is left as it was until they
        // return.
        for (Player player : Bukkit.getOnlinePlayers()) {
            Drunkenness d = drunk.get(player.getUniqueId());
            if (d == null) continue;
            d.decay(nowMs, settings.drunkDecayMs());
            maybeHangover(player, d);
            if (d.forgettable()) drunk.remove(player.getUniqueId());
        }
    }

    /**
     * If a hangover is due, lands it: mining fatigue and slowness, a message, and the time
     * it ends.
     */
    private void maybeHangover(Player player, Drunkenness d) {
        // The hangover is due according to the world's full time; when takeHangover returns false
        // nothing happens.
        if (!d.takeHangover(player.getWorld().getFullTime())) return;
        // Seconds become ticks at 20 a second and the end time uses 50 ms a tick: 60 seconds gives
        // 1200 ticks and ends 60,000 ms from now. With zero seconds the end is now and no effects
        // are added, but the message is still sent.
        int ticks = settings.hangoverSeconds() * 20;
        hangoverEnds.put(player.getUniqueId(), System.currentTimeMillis() + ticks * 50L);
        if (ticks > 0) {
            // Amplifier 0 gives the first level of each effect.
            player.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, ticks, 0));
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, 0));
        }
        player.sendMessage(line(msg(player, "brewery.hangover")));
    }

    /*
     * Runs brewing at cauldrons and barrels: each unit is keyed by a spot string, with the boiling
     * wort kept in worts and the filled cask in casks. Right-clicks reach onInteract, which sends
     * barrels and water cauldrons to their own handlers; these weigh hand, sneaking, claim and brewer
     * access before pouring, drawing, chugging or opening a locked menu. Labels, surface liquids,
     * dressing overlays and gauges are display entities tracked by UUID per spot and tagged with that
     * spot in their data container. The tag lets orphan() remove any display its map no longer points
     * at, both in a world scan and as chunks load. Chugs live in a per-player map driven by a two-tick
     * timer that starts with the first chug and stops once none are left.
     *
     * Entity maps hold UUIDs, not entity objects, so every use resolves the id again through Bukkit
     * and must allow for an entity that is gone.
     */

    /** The cauldron's label: a check per ingredient, all checked once the brew runs. */
    private Component brewingLabel(CauldronMenu menu) {
        // Slots 0, 1 and 2 of the menu are checked against 3, 1 and 1 items; with 2 in slot 0 malt
        // shows a red cross until a third is added, and once the brew runs all three are ticked
        // whatever the counts.
        java.util.Map<String, String> vars = new java.util.HashMap<>();
        boolean taken = menu.running();
        vars.put("malt", mark(taken || count(menu, CauldronMenu.MALT) >= BrewRules.MALT_PER_BREW));
        vars.put("sugar", mark(taken || count(menu, CauldronMenu.SUGAR) >= BrewRules.SUGAR_PER_BREW));
        vars.put("yeast", mark(taken || count(menu, CauldronMenu.YEAST) >= BrewRules.YEAST_PER_BREW));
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
            Location at = block.getLocation().add(0.5, LABEL_HEIGHT, 0.5);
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
                        d.setTransformation(BreweryPack.surfaceTransform(WATER_SURFACE));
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
    private record Chug(String spot, Cask cask, GiveWine state) {
    }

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
                new GiveWine(now, settings.gifts().chugMillis())));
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
            GiveWine.State state = c.state().tick(now, ok);
            if (state == GiveWine.State.RUNNING) {
                p.sendActionBar(line(msg(p, "brewery.chug-progress",
                        Map.of("bar", "&6" + BrewRules.gauge(c.state().progress(now), 12)))));
                continue;
            }
            // Any state other than RUNNING ends the chug; only DONE drinks, and the cancel message
            // goes to players still online.
            chugs.remove(e.getKey());
            if (state == GiveWine.State.DONE) {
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
        Inventory inv = Bukkit.createInventory(menu, CauldronMenu.SIZE, packTitle(player, "brewery.cauldron-title", "\ue001\ue004\ue003"));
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
        Inventory inv = Bukkit.createInventory(menu, BarrelMenu.SIZE, packTitle(player, "brewery.barrel-title", "\ue001\ue005\ue003"));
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
        Inventory inv = Bukkit.createInventory(menu, JournalMenu.SIZE, journalTitle(viewer));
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

    /*
     * Runs the brewery's cauldron menu. It draws the menu's face from the cauldron block and the
     * ingredients held in the menu, and turns clicks into loading, unloading, stirring, pouring and
     * bucketing. Finished worts and barrel casks sit in insertion-ordered maps keyed by a spot string:
     * menus use menu.spot and barrels use spotOf(block). Each click handler changes menu.ingredients
     * or those maps and then redraws the whole face with drawCauldron. startStir must pass stirBlocker
     * first; it then moves the consumed stacks into menu.reserved and starts a StirGame, and from then
     * on the ingredient slots are frozen and the recipe is fixed.
     */

    /** A barrel to pour into. */
    /** A barrel to pour into, the room it offers, and its squared distance. */
    /** A barrel within reach of a cauldron: where the wort could be poured. */
    private record Target(Block block, int room, double distanceSquared) {}

    /** The mug icon for a brew: its own colour when known, a murky one otherwise. */
    private ItemStack mugIcon(int rgb, boolean known) {
        // The tint uses the brew's own colour only when the brew is known, otherwise a fixed murky
        // colour, while the raw rgb and the known flag are still handed to the mug builder.
        return BreweryPack.mug(tinted(known ? rgb : RecipeBook.UNKNOWN_RGB),
                rgb, known, false, plugin.getLogger());
    }

    /**
     * A plain potion stack whose PotionMeta colour is set; the cast holds because a POTION item's
     * meta is a PotionMeta.
     */
    private static ItemStack tinted(int rgb) {
        ItemStack bottle = new ItemStack(Material.POTION);
        PotionMeta meta = (PotionMeta) bottle.getItemMeta();
        meta.setColor(Color.fromRGB(rgb));
        bottle.setItemMeta(meta);
        return bottle;
    }

    /**
     * Rebuilds every slot of the face from current state, so any handler can call it after a
     * change without tracking what moved.
     */
    private void drawCauldron(CauldronMenu menu) {
        Inventory inv = menu.getInventory();
        Player p = menu.viewer;
        boolean art = BreweryPack.enabled();
        // With the resource pack the inventory is cleared and empty slots stay blank for the
        // pack's art; without it a frame and inner filler are drawn first and later setItem calls
        // overwrite them.
        if (art) {
            inv.clear();
        } else {
            frame(inv, CauldronMenu.SIZE);
            inner(inv, CauldronMenu.INNER);
        }

        // ingredient slots: the player's own items, or dyed markers telling them what fits
        String[] names = { "brewery.slot-malt", "brewery.slot-sugar", "brewery.slot-yeast",
                "brewery.slot-aroma", "brewery.slot-aroma-2" };
        String[] hints = { "brewery.slot-malt-lore", "brewery.slot-sugar-lore",
                "brewery.slot-yeast-lore", "brewery.slot-aroma-lore", "brewery.slot-aroma-2-lore" };
        // Each ingredient slot shows the loaded stack itself if there is one, else nothing under
        // the pack, else a hint pane: purple for aroma indices, yellow for the others.
        for (int i = 0; i < CauldronMenu.INGREDIENT_SLOTS.length; i++) {
            ItemStack real = menu.ingredients[i];
            Material hint = CauldronMenu.isAromaIndex(i)
                    ? Material.PURPLE_STAINED_GLASS_PANE : Material.YELLOW_STAINED_GLASS_PANE;
            inv.setItem(CauldronMenu.INGREDIENT_SLOTS[i], real != null ? real
                    : art ? null
                    : decorate(new ItemStack(hint), line(msg(p, names[i])),
                            List.of(line(msg(p, hints[i])))));
        }

        // fire on the left, water on the right
        boolean fire = hasFire(menu.block);
        boolean water = fullWater(menu.block);
        // Soul fire is only checked when there is fire at all, so blue is never true over a cold
        // cauldron.
        boolean blue = fire && soulFire(menu.block);
        List<Component> fireLore = new ArrayList<>();
        fireLore.add(line(msg(p, fire ? "brewery.fire-ok-lore" : "brewery.fire-missing-lore")));
        fireLore.add(line(msg(p, blue ? "brewery.fire-blue" : "brewery.fire-blue-hint")));
        inv.setItem(CauldronMenu.SLOT_FIRE, decorate(
                new ItemStack(blue ? Material.SOUL_CAMPFIRE : Material.CAMPFIRE),
                line(msg(p, fire ? "brewery.fire-ok" : "brewery.fire-missing")), fireLore));
        inv.setItem(CauldronMenu.SLOT_WATER, decorate(new ItemStack(water ? Material.WATER_BUCKET : Material.BUCKET),
                line(msg(p, water ? "brewery.water-ok" : "brewery.water-missing")),
                List.of(line(msg(p, water ? "brewery.water-ok-lore" : "brewery.water-missing-lore")))));

        // the preview: what would come of the stirring with the loaded ingredients
        inv.setItem(CauldronMenu.SLOT_PREVIEW, preview(menu));

        // the stirring bar and the stir button
        drawBar(menu);
        // The stir button gets the same fire and water readings as the two labels above, so they
        // cannot disagree within one draw.
        inv.setItem(CauldronMenu.SLOT_STIR, stirButton(menu, fire, water));

        // the wort actions: pour it into a barrel, or take it in a bucket
        drawWortButtons(menu);

        inv.setItem(CauldronMenu.SLOT_INFO, decorate(new ItemStack(Material.BOOK), line(msg(p, "brewery.info-name")),
                List.of(
                        line(msg(p, "brewery.info-cauldron-1")),
                        line(msg(p, "brewery.info-cauldron-2")),
                        line(msg(p, "brewery.info-cauldron-3")),
                        line(msg(p, "brewery.info-cauldron-4")),
                        line(msg(p, "brewery.info-cauldron-5")))));

        // the journal: how many public recipes this brewer knows, and a button to open it
        Journal j = journal(p.getUniqueId());
        // The lore counts the public recipes this player's journal knows against the public size
        // of the current book.
        inv.setItem(CauldronMenu.SLOT_JOURNAL, decorate(items.journalBook(), line(msg(p, "brewery.journal-button")),
                List.of(line(msg(p, "brewery.journal-count", Map.of(
                                "known", Integer.toString(j.publicKnown(settings.book())),
                                "total", Integer.toString(settings.book().publicSize())))),
                        line(msg(p, "brewery.journal-button-lore")))));
    }

    /**
     * The two actions for a finished wort: pour it into a nearby barrel, or fill a bucket.
     * Unavailable ones stay visible with the reason.
     */
    private void drawWortButtons(CauldronMenu menu) {
        Inventory inv = menu.getInventory();
        Player p = menu.viewer;
        // The wort is looked up by the menu's spot, the same key startStir and stirBlocker use.
        BrewItems.Wort wort = worts.get(menu.spot);
        String pourTitle = msg(p, "brewery.pour-name");
        String bucketTitle = msg(p, "brewery.bucket-name");
        // Without a wort both actions are drawn disabled with the same reason and no barrel search
        // is made.
        if (wort == null) {
            String reason = msg(p, "brewery.need-wort");
            inv.setItem(CauldronMenu.SLOT_POUR, button(false, Material.BARREL, pourTitle, List.of(), reason));
            inv.setItem(CauldronMenu.SLOT_BUCKET, button(false, Material.BUCKET, bucketTitle, List.of(), reason));
            return;
        }
        Target target = findBarrel(p, menu.block, wort.brew());
        List<Component> pourLore = new ArrayList<>();
        String pourReason = null;
        if (target == null) {
            pourReason = msg(p, "brewery.pour-none",
                    Map.of("radius", Integer.toString(settings.pourRadius())));
        } else {
            // The distance is the rounded square root of the squared distance, e.g. 10 becomes
            // 3.16 and shows as 3.
            pourLore.add(line(msg(p, "brewery.pour-target", Map.of(
                    "distance", Integer.toString((int) Math.round(Math.sqrt(target.distanceSquared))),
                    "room", Integer.toString(target.room)))));
            // the barrel's current quality, and the quality after blending in this wort
            Cask existing = casks.get(spotOf(target.block));
            // The blend line compares the barrel's quality now with its quality after adding
            // min(room, mugs) of this wort, e.g. room 4 and 6 mugs previews a blend of 4.
            if (existing != null && !existing.empty()) {
                long now = System.currentTimeMillis();
                pourLore.add(line(msg(p, "brewery.pour-blend", Map.of(
                        "from", BrewRules.starBar(existing.quality(now,
                                fermentOf(target.block, existing), ageOf(target.block))),
                        "to", BrewRules.starBar(existing.blendPreview(
                                Math.min(target.room, wort.mugs()), wort.quality()))))));
            }
        }
        inv.setItem(CauldronMenu.SLOT_POUR, button(target != null, Material.BARREL, pourTitle, pourLore, pourReason));
        // Bucketing needs a plain bucket in the player's inventory; the no-bucket reason is passed
        // to button whether or not one is found.
        boolean bucket = hasPlainBucket(p);
        inv.setItem(CauldronMenu.SLOT_BUCKET, button(bucket, Material.BUCKET, bucketTitle,
                List.of(line(msg(p, "brewery.bucket-lore",
                        Map.of("mugs", Integer.toString(wort.mugs()))))),
                msg(p, "brewery.no-bucket-reason")));
    }

    /** The brew the loaded aromas would make, or the running stir's brew. */
    private String brewOf(CauldronMenu menu) {
        // While stirring, gameBrew set by startStir stands even though the aroma stacks were taken
        // out of the slots.
        if (menu.running()) return menu.gameBrew; // the stirring owns the recipe now
        List<String> aromas = new ArrayList<>();
        // Only the two aroma slots decide the brew: their material names in slot order, with empty
        // slots skipped.
        for (int i : new int[] { CauldronMenu.AROMA_1, CauldronMenu.AROMA_2 }) {
            ItemStack s = menu.ingredients[i];
            if (s != null) aromas.add(s.getType().name());
        }
        return RecipeBook.combo(aromas);
    }

    /** What the loaded ingredients would make, without spending anything. */
    private ItemStack preview(CauldronMenu menu) {
        Player p = menu.viewer;
        BrewItems.Wort wort = worts.get(menu.spot);
        // Three cases pick the values: a finished wort as it is, a running stir scored by its
        // greens so far, or an idle estimate.
        String brew; int stars; boolean honey; int boost;
        if (wort != null) {
            // a finished wort is shown as it is
            brew = wort.brew(); stars = wort.quality(); honey = false; boost = wort.boost();
        } else if (menu.running()) {
            brew = menu.gameBrew;
            honey = false;
            boost = menu.gameBoost;
            stars = BrewRules.quality(menu.game.greens(), boost > 0, menu.gameYeast,
                    settings.gifts().noYeastMaxStars());
        } else {
            // The idle estimate assumes 2 greens, counts the blue-fire boost, and counts yeast
            // only when at least one is loaded.
            boost = blueBoost(menu.block);
            // With no malt, sugar, yeast or aroma at all, an empty glass bottle is shown and no
            // brew lookup is made.
            if (count(menu, CauldronMenu.MALT) == 0 && count(menu, CauldronMenu.SUGAR) == 0 && count(menu, CauldronMenu.YEAST) == 0
                    && !anyAroma(menu)) {
                return decorate(new ItemStack(Material.GLASS_BOTTLE),
                        line(msg(p, "brewery.preview-none")),
                        List.of(line(msg(p, "brewery.preview-none-lore"))));
            }
            brew = brewOf(menu);
            honey = false;
            stars = BrewRules.quality(2, boost > 0, count(menu, CauldronMenu.YEAST) >= BrewRules.YEAST_PER_BREW,
                    settings.gifts().noYeastMaxStars());
        }

        var look = look(p, brew);
        // For a known brew the stars are clamped and then capped at that recipe's maximum quality,
        // so the estimate never beats what the recipe allows.
        if (look.known()) stars = Math.min(BrewRules.clamp(stars), look.maxQuality());
        List<Component> lore = new ArrayList<>(items.describe(p, look,
                new BrewItems.Wort(brew, stars, 1, null, boost, false), settings, false));
        lore.add(line(msg(p, wort != null ? "brewery.preview-quality" : "brewery.preview-estimate",
                Map.of("stars", BrewRules.starBar(stars)))));
        if (honey) lore.add(line(msg(p, "brewery.preview-blue")));
        // The blue-fire line is only added while no finished wort is shown.
        if (boost > 0 && wort == null) lore.add(line(msg(p, "brewery.preview-blue")));
        if (wort == null) {
            int need = settings.aromaPerBrew(brew);
            // The aroma cost line only appears when a brew needs more than one aroma.
            if (need > 1) lore.add(line(msg(p, "brewery.preview-cost",
                    Map.of("count", Integer.toString(need)))));
        }
        // A known brew or one seen as FAILED shows its name; any other brew shows the unknown
        // placeholder.
        String name = look.known() ? look.name()
                : look.sight() == Journal.Sight.FAILED ? look.name()
                : msg(p, "brewery.preview-unknown");
        ItemStack bottle = decorate(mugIcon(look.rgb(), look.known()),
                line(msg(p, "brewery.preview-name", Map.of("beer", name))), lore);
        // Known recipes that carry power get the enchantment glint on the preview.
        if (look.known() && look.recipe().hasPower()) {
            ItemMeta meta = bottle.getItemMeta();
            meta.setEnchantmentGlintOverride(true);
            bottle.setItemMeta(meta);
        }
        return bottle;
    }

    private static boolean anyAroma(CauldronMenu menu) {
        return menu.ingredients[CauldronMenu.AROMA_1] != null || menu.ingredients[CauldronMenu.AROMA_2] != null;
    }

    /** Nine cells coloured by score; the runner's current position is lit. */
    private void drawBar(CauldronMenu menu) {
        Inventory inv = menu.getInventory();
        Player p = menu.viewer;
        // The bar fills slots 27 to 35, coloured by each cell's score: the scoring cell lime,
        // every other cell red.
        for (int i = 0; i < BrewRules.BAR_LENGTH; i++) {
            int score = BrewRules.score(i);
            Material material = score > 0 ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE;
            String key = score > 0 ? "brewery.bar-green" : "brewery.bar-plain";
            ItemStack item;
            // The runner's cell is lit white with a glint even under the resource pack; the other
            // cells go blank under the pack.
            if (menu.running() && menu.game.position() == i) {
                item = decorate(new ItemStack(Material.WHITE_STAINED_GLASS_PANE),
                        line(msg(p, "brewery.bar-light")), List.of(line(msg(p, key))));
                ItemMeta meta = item.getItemMeta();
                meta.setEnchantmentGlintOverride(true);
                item.setItemMeta(meta);
            } else {
                item = BreweryPack.enabled() ? null
                        : decorate(new ItemStack(material), line(msg(p, key)), List.of());
            }
            inv.setItem(CauldronMenu.BAR_START + i, item);
        }
    }

    private ItemStack stirButton(CauldronMenu menu, boolean fire, boolean water) {
        Player p = menu.viewer;
        // A running stir shows a clock with the attempts left and skips the blocker check.
        if (menu.running()) {
            return decorate(new ItemStack(Material.CLOCK),
                    line(msg(p, "brewery.stir-running",
                            Map.of("left", Integer.toString(menu.game.attemptsLeft())))),
                    List.of(line(msg(p, "brewery.stir-running-lore"))));
        }
        String reason = stirBlocker(menu, fire, water);
        return button(reason == null, Material.WOODEN_SHOVEL, msg(p, "brewery.stir-name"),
                List.of(line(msg(p, "brewery.stir-lore"))), reason);
    }

    /** Whether the two aroma slots together hold enough aroma for one brew. */
    private static boolean aromasEnough(CauldronMenu menu, int need) {
        // An empty aroma slot counts as zero items with a max stack of one; BrewRules weighs the
        // two slots against the need.
        int[] slots = { CauldronMenu.AROMA_1, CauldronMenu.AROMA_2 };
        int[] amounts = new int[slots.length];
        int[] max = new int[slots.length];
        for (int k = 0; k < slots.length; k++) {
            ItemStack s = menu.ingredients[slots[k]];
            amounts[k] = s == null ? 0 : s.getAmount();
            max[k] = s == null ? 1 : s.getMaxStackSize();
        }
        return BrewRules.aromasEnough(amounts, max, need);
    }

    /**
     * What keeps the stirring from starting. A wort still waiting in the cauldron blocks it too.
     *
     * @param menu  the menu to check
     * @param fire  whether fire is under the cauldron
     * @param water whether the cauldron is full
     * @return the reason, or {@code null} when the stirring can start
     */
    private String stirBlocker(CauldronMenu menu, boolean fire, boolean water) {
        Player p = menu.viewer;
        // A waiting wort is checked before everything else, so it is the reason reported even when
        // fire or water is also missing.
        if (worts.containsKey(menu.spot)) return msg(p, "brewery.blocked-wort");
        String brew = brewOf(menu);
        int need = settings.aromaPerBrew(brew);
        // The order of the fire, water, malt, sugar and aroma checks is BrewRules.blocker's; each
        // outcome maps to one message, and READY gives null.
        return switch (BrewRules.blocker(fire, water,
                count(menu, CauldronMenu.MALT), count(menu, CauldronMenu.SUGAR), count(menu, CauldronMenu.YEAST),
                aromasEnough(menu, need))) {
            case NO_FIRE -> msg(p, "brewery.blocked-fire");
            case NO_WATER -> msg(p, "brewery.blocked-water");
            case NO_MALT -> msg(p, "brewery.blocked-malt");
            case NO_SUGAR -> msg(p, "brewery.blocked-sugar");
            case NO_AROMA -> msg(p, "brewery.blocked-aroma",
                    Map.of("count", Integer.toString(need)));
            case READY -> null;
        };
    }

    private void onCauldronMenuClick(InventoryClickEvent event, CauldronMenu menu) {
        Player player = menu.viewer;
        Inventory top = menu.getInventory();
        Inventory clicked = event.getClickedInventory();
        // A click outside any inventory window is ignored.
        if (clicked == null) return;

        // In the player's own inventory, shift-clicks are cancelled and routed through shiftIn,
        // and collect-to-cursor is cancelled so a double-click cannot gather items off the menu
        // face; other clicks go through untouched.
        if (clicked != top) {
            if (event.isShiftClick()) {
                event.setCancelled(true);
                shiftIn(menu, event.getCurrentItem(), clicked, event.getSlot());
            } else if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                event.setCancelled(true);
            }
            return;
        }
        event.setCancelled(true); // the face is displays and buttons, never loose items

        int slot = event.getSlot();
        int index = CauldronMenu.ingredientAt(slot);
        if (index >= 0) {
            // Number-key swaps on an ingredient slot are dropped; the event is already cancelled,
            // so nothing moves.
            if (event.getClick().isKeyboardClick()) return; // number-key swaps are ignored
            clickIngredient(menu, index, event.getCursor(), event.isShiftClick());
            return;
        }
        if (CauldronMenu.isBar(slot)) {
            // Clicking any bar cell during a stir stops it; with no stir running the click does
            // nothing.
            if (menu.running()) stopStir(menu);
            return;
        }
        switch (slot) {
            case CauldronMenu.SLOT_JOURNAL -> { // the journal book
                // The journal is opened from a scheduled task rather than inside the click event,
                // and the player is checked to still be online when the task runs; nothing opens
                // during a stir.
                if (!menu.running()) Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) openJournal(player, player.getUniqueId());
                });
                return;
            }
            case CauldronMenu.SLOT_STIR -> startStir(menu);
            case CauldronMenu.SLOT_POUR -> pourFromCauldron(menu);
            case CauldronMenu.SLOT_BUCKET -> bucketFromCauldron(menu);
            default -> {
                return; // filler
            }
        }
        // the action may have moved items around (a pour drains the cauldron, a stir takes
        // the loaded ingredients): redraw from the resolved state
        if (player.isOnline() && viewing(player, menu.spot)) drawCauldron(menu);
    }

    /** Which ingredient slot a stack fills when shift-clicked in. Aroma goes to the first
     *  cradle when it is empty or holds the same item, else to the second when that one is
     *  empty or holds the same item, else to the first. */
    private int targetIndex(CauldronMenu menu, BrewItems.Ingredient ingredient, ItemStack stack) {
        // Example: first aroma slot holds item X and the second is empty; a stack of Y goes to
        // index 4, while a stack of X stacks onto index 3. When both slots hold other items it
        // falls back to 3, which shiftIn treats as a swap.
        return switch (ingredient) {
            case MALT -> CauldronMenu.MALT;
            case SUGAR -> CauldronMenu.SUGAR;
            case YEAST -> CauldronMenu.YEAST;
            case AROMA -> {
                ItemStack first = menu.ingredients[CauldronMenu.AROMA_1];
                ItemStack second = menu.ingredients[CauldronMenu.AROMA_2];
                yield first == null || first.isSimilar(stack) ? CauldronMenu.AROMA_1
                        : second == null || second.isSimilar(stack) ? CauldronMenu.AROMA_2 : CauldronMenu.AROMA_1;
            }
        };
    }

    /** The ingredient family a slot accepts — what its outline advertises. */
    private static BrewItems.Ingredient slotFamily(int index) {
        return index == CauldronMenu.MALT ? BrewItems.Ingredient.MALT
                : index == CauldronMenu.SUGAR ? BrewItems.Ingredient.SUGAR
                : index == CauldronMenu.YEAST ? BrewItems.Ingredient.YEAST
                : BrewItems.Ingredient.AROMA;
    }

    /** Whether a slot takes an ingredient of the given family. */
    private static boolean accepts(int index, BrewItems.Ingredient ingredient) {
        return switch (ingredient) {
            case MALT -> index == CauldronMenu.MALT;
            case SUGAR -> index == CauldronMenu.SUGAR;
            case YEAST -> index == CauldronMenu.YEAST;
            case AROMA -> CauldronMenu.isAromaIndex(index);
        };
    }

    /** Shift-click loading: the stack goes into a matching slot, stacking with the same
     *  ingredient or swapping a different one out into the slot it came from. */
    private void shiftIn(CauldronMenu menu, ItemStack stack, Inventory from, int fromSlot) {
        // A null or air stack means the shift-click hit an empty slot.
        if (stack == null || stack.getType().isAir()) return;
        Player p = menu.viewer;
        BrewItems.Ingredient ingredient = items.ingredientOf(stack, settings.book());
        // Unknown items are refused with a message even during a stir, because this check comes
        // before the running check.
        if (ingredient == null) {
            p.sendMessage(line(msg(p, "brewery.refused-item")));
            deny(p);
            return;
        }
        if (menu.running()) return; // the stirring has begun: nothing joins the kettle now
        // a yeast that differs from the yeast already loaded goes to an aroma slot if it fits there
        ItemStack yeastHeld = menu.ingredients[CauldronMenu.YEAST];
        // Example: yeast A is loaded and yeast B is shift-clicked; if B also fits as an aroma it
        // goes to an aroma slot instead of swapping A out.
        if (ingredient == BrewItems.Ingredient.YEAST
                && yeastHeld != null && !yeastHeld.isSimilar(stack)
                && items.fits(BrewItems.Ingredient.AROMA, stack, settings.book())) {
            ingredient = BrewItems.Ingredient.AROMA;
        }
        int index = targetIndex(menu, ingredient, stack);
        ItemStack current = menu.ingredients[index];
        // An empty target takes a copy of the whole stack and the source slot is cleared.
        if (current == null) {
            menu.ingredients[index] = stack.clone();
            from.setItem(fromSlot, null);
        } else if (current.isSimilar(stack)) {
            int room = current.getMaxStackSize() - current.getAmount();
            int moved = Math.min(room, stack.getAmount());
            // A full matching slot moves nothing and skips the redraw.
            if (moved <= 0) return;
            current.setAmount(current.getAmount() + moved);
            ItemStack rest = stack.clone();
            rest.setAmount(stack.getAmount() - moved);
            from.setItem(fromSlot, rest.getAmount() <= 0 ? null : rest);
        } else {
            menu.ingredients[index] = stack.clone();
            from.setItem(fromSlot, current);
        }
        drawCauldron(menu);
    }

    /** Click on an ingredient slot: fill it from the cursor, or take the loaded stack back —
     *  onto the cursor, or into the inventory with shift. A cursor of the wrong family is
     *  refused. */
    private void clickIngredient(CauldronMenu menu, int index, ItemStack cursor, boolean shift) {
        Player p = menu.viewer;
        // Slots are frozen during a stir, so taking or loading does nothing.
        if (menu.running()) return;
        ItemStack current = menu.ingredients[index];
        boolean holding = cursor != null && !cursor.getType().isAir();
        if (!holding) {
            if (current == null) return; // nothing to take
            menu.ingredients[index] = null;
            // Shift sends the taken stack to the inventory or drops it; a plain click puts it on
            // the cursor.
            if (shift) giveOrDrop(p, current);
            else p.setItemOnCursor(current);
            drawCauldron(menu);
            return;
        }
        // The cursor must fit the slot's family; both aroma indices check AROMA.
        if (!items.fits(slotFamily(index), cursor, settings.book())) {
            p.sendMessage(line(msg(p, "brewery.refused-item")));
            deny(p);
            return;
        }
        if (current == null) {
            menu.ingredients[index] = cursor.clone();
            p.setItemOnCursor(null);
        } else if (current.isSimilar(cursor)) {
            // Clamping moved at zero leaves both stacks unchanged if the loaded stack is already
            // at or above its max size.
            int moved = Math.min(current.getMaxStackSize() - current.getAmount(), cursor.getAmount());
            current.setAmount(current.getAmount() + Math.max(0, moved));
            ItemStack rest = cursor.clone();
            rest.setAmount(cursor.getAmount() - Math.max(0, moved));
            p.setItemOnCursor(rest.getAmount() <= 0 ? null : rest);
        } else {
            // A different fitting stack swaps with the loaded one, which goes onto the cursor.
            menu.ingredients[index] = cursor.clone();
            p.setItemOnCursor(current);
        }
        drawCauldron(menu);
    }

    /**
     * Starts the stirring: reserves the ingredients this brew consumes and starts the pacing.
     */
    private void startStir(CauldronMenu menu) {
        Player p = menu.viewer;
        if (menu.running()) return;
        // Fire, water and ingredients are checked again here because they can change between the
        // draw and the click.
        String reason = stirBlocker(menu, hasFire(menu.block), fullWater(menu.block));
        if (reason != null) {
            p.sendMessage(line("&c[" + msg(p, "brewery.tag") + "] &7" + reason));
            deny(p);
            return;
        }
        String brew = brewOf(menu);
        int need = settings.aromaPerBrew(brew);
        // The brew, boost and yeast are fixed on the menu now, since the slots they were read from
        // are emptied below and brewOf and preview read these fields while running.
        menu.gameBrew = brew;
        menu.gameHoney = false;
        menu.gameBoost = blueBoost(menu.block);
        menu.gameYeast = count(menu, CauldronMenu.YEAST) >= BrewRules.YEAST_PER_BREW;
        dress(menu.spot, menu.block);
        // reserved is cleared and then holds exactly what this brew consumes: 3 malt, 1 sugar, 1
        // yeast only if loaded, and each aroma slot's share.
        menu.reserved.clear();
        // reserved carries exactly what this brew consumes
        menu.reserved.add(take(menu, CauldronMenu.MALT, BrewRules.MALT_PER_BREW));
        menu.reserved.add(take(menu, CauldronMenu.SUGAR, BrewRules.SUGAR_PER_BREW));
        if (menu.gameYeast) menu.reserved.add(take(menu, CauldronMenu.YEAST, BrewRules.YEAST_PER_BREW));
        for (int i : new int[] { CauldronMenu.AROMA_1, CauldronMenu.AROMA_2 }) { // take the aroma this brew needs from each slot
            // Each aroma slot gives up an amount worked out by BrewRules.aromaTake from the brew's
            // need and that slot's max stack size.
            if (menu.ingredients[i] != null) menu.reserved.add(take(menu, i,
                    BrewRules.aromaTake(need, menu.ingredients[i].getMaxStackSize())));
        }
        // A fresh StirGame starts at 0 and paceStir drives it; running() turns true from here,
        // freezing the slots and switching the face to the running views.
        menu.game = new StirGame(0);
        paceStir(menu);
        p.playSound(menu.block.getLocation(), Sound.BLOCK_BUBBLE_COLUMN_UPWARDS_AMBIENT,
                0.8f, 1.0f);
    }

    /*
     * Runs the brewery's cauldron and barrel menus as a Bukkit listener. In the stir game, paceStir
     * drives a repeating timer that moves the bar. Each stop is scored by stopStir. After the last
     * round, the reserved ingredients become a wort, stored in worts under the cauldron's spot key.
     * That wort is then either poured into a nearby barrel's cask or filled into a bucket. The barrel
     * menu draws a cask's gauge, clock and buttons, and its clicks draw mugs, fill big tankards or
     * empty the cask. Every change to worts or casks is followed by changed().
     *
     * The brewery's brains: the cauldron and barrel menus, the stir game, the wort
     * pouring and the cask flow.
     */

    /** Restarts the stir timer at a random pace; each beat moves the bar while the game runs and the menu is open. */
    private void paceStir(CauldronMenu menu) {
        // Cancelling first keeps at most one timer per menu; without it, each new round would
        // stack another timer and the bar would step faster.
        cancelGame(menu);
        Player p = menu.viewer;
        // The tick count comes from the configured min/max and a random double, and serves as both
        // the first delay and the period, so a whole round runs at one pace.
        int ticks = BrewRules.stirTicks(settings.extras().stirMinTicks(),
                settings.extras().stirMaxTicks(), stirRandom.nextDouble());
        menu.gameTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The timer is not cancelled when the game pauses or the viewer looks elsewhere; beats
            // simply do nothing until the game is running and the viewer is on this cauldron
            // again.
            if (menu.running() && viewing(p, menu.spot)) {
                menu.game.step();
                drawBar(menu);
            }
        }, ticks, ticks);
    }

    /** They stopped the control: score the attempt, stop if the rounds are done. */
    private void stopStir(CauldronMenu menu) {
        Player p = menu.viewer;
        // A positive score means the stop landed on green; it picks both the chat line and the
        // sound (bell at a higher pitch versus a plain click).
        int score = menu.game.stop();
        // The attempt shown is 3 minus the attempts left, so after the first stop with two left it
        // reports attempt 1.
        p.sendMessage(line(msg(p, score > 0 ? "brewery.stir-stop-green" : "brewery.stir-stop-miss",
                Map.of("attempt", Integer.toString(BrewRules.ATTEMPTS - menu.game.attemptsLeft())))));
        p.playSound(p.getLocation(), score > 0 ? Sound.BLOCK_NOTE_BLOCK_BELL
                : Sound.UI_BUTTON_CLICK, 0.8F, score > 0 ? 1.5F : 1.0F);
        // Rounds remain: restart the timer at a new random pace and redraw, leaving the reserved
        // ingredients untouched.
        if (!menu.game.finished()) {
            paceStir(menu);
            drawCauldron(menu);
            return;
        }
        // The last round is done, so the timer stops before the wort is built and cannot step a
        // finished game.
        cancelGame(menu);
        String brew = menu.gameBrew;
        // Quality is built from the number of green stops, whether any boost was reserved, the
        // yeast flag and the no-yeast star cap, then capped again per brew.
        int quality = capped(brew, BrewRules.quality(menu.game.greens(), menu.gameBoost > 0,
                menu.gameYeast, settings.gifts().noYeastMaxStars()));
        // The origin mark of the reserved ingredients carries into the wort;
        // their leftover containers are handed back.
        byte origin = marks.originOf(menu.reserved);
        for (ItemStack used : menu.reserved) {
            // leftover maps an ingredient's material name to a container name, or null when
            // nothing comes back; matchMaterial returns null for unknown names, so such
            // ingredients return nothing. The returned container count equals the ingredient
            // stack's amount.
            String back = used == null ? null : BrewRules.leftover(used.getType().name());
            Material container = back == null ? null : Material.matchMaterial(back);
            if (container != null) giveOrDrop(p, new ItemStack(container, used.getAmount()));
        }
        // Clearing here stops closeCauldron from handing the consumed ingredients back a second
        // time.
        menu.reserved.clear();
        // The new wort holds the per-brew mug count, the brewer's UUID string, the boost and the
        // merged origin mark; its sixth argument is false here, the same slot the barrel view
        // fills with its grand flag.
        worts.put(menu.spot, new BrewItems.Wort(brew, quality, settings.mugsPerBrew(brew),
                p.getUniqueId().toString(), menu.gameBoost, false, origin));
        changed();
        // Nulling the game ends running(), so a late timer beat or click cannot step or stop it
        // again.
        menu.game = null;
        p.playSound(menu.block.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7F, 1.2F);
        p.sendMessage(line(msg(p, "brewery.wort-ready",
                Map.of("beer", look(p, brew).name(), "stars", BrewRules.starBar(quality)))));
        drawCauldron(menu);
    }

    /**
     * The task is nulled after cancelling, so repeated calls (from stopStir, paceStir and
     * closeCauldron) are no-ops.
     */
    private static void cancelGame(CauldronMenu menu) {
        if (menu.gameTask != null) {
            menu.gameTask.cancel();
            menu.gameTask = null;
        }
    }

    /** Pours the cauldron's wort into a nearby barrel; whatever doesn't fit stays in the cauldron. */
    private void pourFromCauldron(CauldronMenu menu) {
        Player p = menu.viewer;
        BrewItems.Wort wort = worts.get(menu.spot);
        if (wort == null) {
            deny(p);
            return;
        }
        // findBarrel is given the brew so it can match the barrel; a null result means no suitable
        // barrel within the pour radius shown in the message.
        Target target = findBarrel(p, menu.block, wort.brew());
        if (target == null) {
            p.sendMessage(line(msg(p, "brewery.pour-none-chat",
                    Map.of("radius", Integer.toString(settings.pourRadius())))));
            deny(p);
            return;
        }
        // pour reports how many mugs the barrel took; zero or less means nothing moved and the
        // wort stays as it was.
        int poured = pour(p, target.block, wort);
        if (poured <= 0) {
            deny(p);
            return;
        }
        // For example, an 8-mug wort into a barrel with room for 5 leaves 3 mugs, stored back
        // through withMugs under the same spot.
        int left = wort.mugs() - poured;
        if (left > 0) {
            worts.put(menu.spot, wort.withMugs(left));
            p.sendMessage(line(msg(p, "brewery.poured-rest", Map.of("mugs", Integer.toString(left)))));
        } else {
            // Fully poured: the wort entry, its liquid record and the water block all go, so the
            // cauldron can brew again.
            worts.remove(menu.spot);
            removeLiquid(menu.spot);
            emptyCauldron(menu.block);
        }
        changed();
    }

    /** Fills the whole wort into a plain bucket and empties the cauldron. */
    private void bucketFromCauldron(CauldronMenu menu) {
        Player p = menu.viewer;
        BrewItems.Wort wort = worts.get(menu.spot);
        if (wort == null) {
            deny(p);
            return;
        }
        // Checking before removing means the player loses no bucket when the wort is missing or no
        // plain bucket is held.
        if (!hasPlainBucket(p)) {
            p.sendMessage(line(msg(p, "brewery.no-bucket")));
            deny(p);
            return;
        }
        removePlainBucket(p);
        // The whole wort, whatever its mug count, goes into one bucket that carries the wort's
        // origin mark; if the inventory is full it is dropped instead.
        giveOrDrop(p, marks.marked(items.wortBucket(p, look(p, wort.brew()), wort), wort.origin()));
        worts.remove(menu.spot);
        removeLiquid(menu.spot);
        emptyCauldron(menu.block);
        changed();
        p.playSound(menu.block.getLocation(), Sound.ITEM_BUCKET_FILL, 0.8F, 1.0F);
        p.sendMessage(line(msg(p, "brewery.bucketed")));
    }

    private static void emptyCauldron(Block block) {
        // Only a water cauldron is turned back into an empty one; any other block type is left as
        // it is.
        if (block.getType() == Material.WATER_CAULDRON) block.setType(Material.CAULDRON);
    }

    /** Closing the cauldron menu hands reserved ingredients back and flushes slot items. */
    private void closeCauldron(CauldronMenu menu) {
        // The timer is stopped first so no beat runs against a closed menu.
        cancelGame(menu);
        Player p = menu.viewer;
        // Unlike finishing a brew, which returns only leftover containers, closing returns the
        // reserved ingredient stacks whole.
        for (ItemStack stack : menu.reserved) if (stack != null) giveOrDrop(p, stack);
        menu.reserved.clear();
        menu.game = null;
        // Each slot is nulled after handing back so a repeated close cannot give the same item
        // twice.
        for (int i = 0; i < menu.ingredients.length; i++) {
            if (menu.ingredients[i] != null) {
                giveOrDrop(p, menu.ingredients[i]);
                menu.ingredients[i] = null;
            }
        }
    }

    // -- Barrel menu ----------------------------------------------------------

    private void drawBarrel(BarrelMenu menu) {
        // Rebuilds the whole barrel inventory from the cask's current state. It is called on open,
        // after clicks, and by gauge updates.
        Inventory inv = menu.getInventory();
        Player p = menu.viewer;
        Cask cask = casks.get(menu.spot);
        // An empty or missing cask shows the empty layout only for dressed barrels; any other
        // barrel's menu is closed on a later call through closeLater.
        if (cask == null || cask.empty()) {
            if (dressed.contains(menu.spot)) drawEmptyBarrel(menu);
            else closeLater(p);
            return;
        }
        // One timestamp feeds quality, phase, remaining time and progress, so every widget shows
        // the same moment.
        long now = System.currentTimeMillis();
        long ferment = fermentOf(menu.block, cask);
        long age = ageOf(menu.block);
        int capacity = capacityOf(menu.block);
        // Quality comes from the cask's timing model (now, ferment time, age time) and is then
        // capped per brew.
        int quality = capped(cask.brew(), cask.quality(now, ferment, age));
        Cask.Phase phase = cask.phase(now, ferment, age);
        BrewItems.Look look = look(p, cask.brew());

        if (BreweryPack.enabled()) {
            // The resource pack paints the background; only live widgets go on top.
            inv.clear();
        } else {
            // Border frame, then the inner area.
            frame(inv, BarrelMenu.SIZE);
            inner(inv, BarrelMenu.INNER);
        }

        Component gaugeName = line(msg(p, "brewery.gauge",
                Map.of("mugs", Integer.toString(cask.mugs()), "capacity", Integer.toString(capacity))));
        List<Component> gaugeLore = List.of(
                line("&6" + BrewRules.gauge((double) cask.mugs() / Math.max(1, capacity), 10)),
                line(msg(p, "brewery.gauge-lore", Map.of("capacity", Integer.toString(capacity)))));
        // Lit panes are ceil(5 × mugs ÷ capacity), with capacity at least 1 to avoid dividing by
        // zero. For example, 3 mugs of 10 gives ceil(1.5) = 2: index 0 is orange, index 1 is white
        // as the top of the level, and the rest are plain glass.
        int lit = (int) Math.ceil(5.0 * cask.mugs() / Math.max(1, capacity));
        for (int i = 0; i < BarrelMenu.GAUGE.length; i++) {
            Material pane = i >= lit ? Material.GLASS_PANE
                    : i == lit - 1 ? Material.WHITE_STAINED_GLASS_PANE : Material.ORANGE_STAINED_GLASS_PANE;
            inv.setItem(BarrelMenu.GAUGE[i], decorate(new ItemStack(pane), gaugeName, gaugeLore));
        }

        // Grand cru needs a known recipe, the AGED phase and a quality that passes grandCru;
        // unknown combos never qualify.
        boolean grand = look.known() && BrewRules.grandCru(phase == Cask.Phase.AGED, quality);
        String beerName = grand ? msg(p, "brewery.grand-cru", Map.of("beer", look.name())) : look.name();
        // A known combo also shows its recipe in the cask's lore.
        List<Component> beerLore = new ArrayList<>(items.describe(p, look,
                new BrewItems.Wort(cask.brew(), quality, 1, null, cask.boost(), grand), settings, false));
        if (look.known() && journal(p.getUniqueId()).knowsCombo(cask.brew())) {
            beerLore.add(Component.text("", NamedTextColor.GRAY)
                    .append(line(msg(p, "brewery.barrel-recipe")))
                    .append(aromaComponent(p, cask.brew(), NamedTextColor.WHITE))
                    .decoration(TextDecoration.ITALIC, false));
        }
        if (menu.readOnly) beerLore.add(line(msg(p, "brewery.read-only-lore")));
        ItemStack bottle = decorate(mugIcon(look.rgb(), look.known()),
                line(msg(p, "brewery.barrel-beer", Map.of("beer", beerName, "stars", BrewRules.starBar(quality)))),
                beerLore);
        // && binds tighter than ||, so the glint shows for any grand cru, or for a known recipe
        // whose recipe has power.
        if (grand || look.known() && look.recipe().hasPower()) {
            ItemMeta meta = bottle.getItemMeta();
            meta.setEnchantmentGlintOverride(true);
            bottle.setItemMeta(meta);
        }
        // The bottle icon sits in the centre slot of the second row; slots 11 and 15 flank it with
        // the brewer tag and the clock.
        inv.setItem(BarrelMenu.SLOT_BEER, bottle);

        inv.setItem(BarrelMenu.SLOT_BREWER, decorate(new ItemStack(Material.NAME_TAG),
                line(msg(p, "brewery.barrel-brewer", Map.of("brewer", BrewItems.nameOf(cask.brewer())))),
                List.of(line(msg(p, "brewery.info-filled",
                        Map.of("date", DATE.format(Instant.ofEpochMilli(cask.filledAt()).atZone(ZoneId.systemDefault()))))))));

        // Remaining milliseconds become whole seconds, floored at 1 so the clock never shows zero
        // while a phase is still counting.
        String remaining = items.duration(p, Math.max(1L,
                cask.remaining(now, ferment, age) / 1000L));
        // Only FERMENTING and READY show a countdown; every other phase, including AGED, shows the
        // aged line.
        Component clock = switch (phase) {
            case FERMENTING -> line(msg(p, "brewery.clock-fermenting", Map.of("time", remaining)));
            case READY -> line(msg(p, "brewery.clock-ready", Map.of("time", remaining)));
            default -> line(msg(p, "brewery.clock-aged"));
        };
        double progress = cask.fermentProgress(now, ferment);
        Component bar = line("&a" + BrewRules.gauge(progress, 10));
        List<Component> clockLore = new ArrayList<>();
        clockLore.add(bar);
        clockLore.add(line(msg(p, cool(menu.block) ? "brewery.cellar-cool" : "brewery.cellar-warm",
                Map.of("percent", Integer.toString(settings.extras().coolCellarPercent())))));
        inv.setItem(BarrelMenu.SLOT_CLOCK, decorate(new ItemStack(Material.CLOCK), clock, clockLore));
        boolean drawable = phase == Cask.Phase.READY || phase == Cask.Phase.AGED;
        // The seven panes in slots 19 to 25 show fermentation progress while fermenting: at 0.5
        // progress, floor(3.5) = 3 panes are lime. Once the cask is drawable all panes turn
        // yellow, and when aged all turn orange with a glint.
        int done = (int) Math.floor(progress * BarrelMenu.PROGRESS_LENGTH);
        for (int i = 0; i < BarrelMenu.PROGRESS_LENGTH; i++) {
            Material m = phase == Cask.Phase.AGED ? Material.ORANGE_STAINED_GLASS_PANE
                    : drawable ? Material.YELLOW_STAINED_GLASS_PANE
                    : i < done ? Material.LIME_STAINED_GLASS_PANE : Material.GRAY_STAINED_GLASS_PANE;
            ItemStack pane = decorate(new ItemStack(m), clock, List.of(bar));
            if (phase == Cask.Phase.AGED) {
                ItemMeta meta = pane.getItemMeta();
                meta.setEnchantmentGlintOverride(true);
                pane.setItemMeta(meta);
            }
            inv.setItem(BarrelMenu.PROGRESS_START + i, pane);
        }

        String notReady = msg(p, "brewery.not-ready-lore");
        // Both draw buttons get the not-ready text when the cask is not drawable; clicks still
        // reach draw, which refuses on its own.
        inv.setItem(BarrelMenu.SLOT_DRAW, button(drawable, Material.GLASS_BOTTLE, msg(p, "brewery.draw-name"),
                List.of(line(msg(p, "brewery.draw-lore"))), notReady));
        inv.setItem(BarrelMenu.SLOT_DRAW_ALL, button(drawable, Material.HOPPER, msg(p, "brewery.draw-all-name"),
                List.of(line(msg(p, "brewery.draw-all-lore"))), notReady));
        // The empty button has two faces: a lava bucket, and after one click a red concrete asking
        // for confirmation.
        inv.setItem(BarrelMenu.SLOT_EMPTY, menu.confirmEmpty
                ? decorate(new ItemStack(Material.RED_CONCRETE),
                        line(msg(p, "brewery.empty-confirm")), List.of(line(msg(p, "brewery.empty-confirm-lore"))))
                : decorate(new ItemStack(Material.LAVA_BUCKET), line(msg(p, "brewery.empty-name")),
                        List.of(line(msg(p, "brewery.empty-lore")))));
        List<Component> info = new ArrayList<>();
        if (look.known()) {
            info.add(line(msg(p, "brewery.info-buff",
                    Map.of("effects", items.effectList(p, look.recipe(), quality)))));
            info.add(line(msg(p, "brewery.info-duration",
                    Map.of("duration", items.duration(p, settings.seconds(look.recipe(), quality, grand))))));
        } else {
            info.add(line(msg(p, "brewery.lore-unknown")));
        }
        info.add(line(msg(p, "brewery.info-drunk")));
        inv.setItem(BarrelMenu.SLOT_INFO, decorate(new ItemStack(Material.BOOK), line(msg(p, "brewery.info-name")), info));
        inv.setItem(BarrelMenu.SLOT_MUG_HELP, mugHelp(p));
    }

    private void onBarrelMenuClick(InventoryClickEvent event, BarrelMenu menu) {
        // Every click is cancelled, including clicks in the player's own inventory, and only
        // clicks in the barrel's top inventory are acted on.
        event.setCancelled(true);
        if (event.getClickedInventory() != menu.getInventory()) return;
        Player p = menu.viewer;
        Cask cask = casks.get(menu.spot);
        // An emptied cask closes the menu on any click unless the barrel is dressed, in which case
        // the empty layout stays.
        if (cask == null || cask.empty()) {
            if (!dressed.contains(menu.spot)) closeLater(p);
            return;
        }
        int slot = event.getSlot();
        // Read-only view: the cask can be seen, not drawn or emptied.
        if (menu.readOnly && (slot == BarrelMenu.SLOT_DRAW || slot == BarrelMenu.SLOT_DRAW_ALL || slot == BarrelMenu.SLOT_EMPTY)) {
            p.sendMessage(line(accessText(p, "brewery.read-only", "brewery.read-only-town", cask.brewer())));
            deny(p);
            return;
        }
        // Any click on another slot drops a pending confirmation, so emptying needs two clicks on
        // slot 43 with nothing in between.
        if (slot != BarrelMenu.SLOT_EMPTY && menu.confirmEmpty) menu.confirmEmpty = false;
        switch (slot) {
            case BarrelMenu.SLOT_DRAW -> draw(p, menu.block, menu.spot, cask, 1);
            // MAX_VALUE means draw until the cask is empty or containers or room run out.
            case BarrelMenu.SLOT_DRAW_ALL -> draw(p, menu.block, menu.spot, cask, Integer.MAX_VALUE);
            case BarrelMenu.SLOT_EMPTY -> {
                if (!menu.confirmEmpty) {
                    menu.confirmEmpty = true;
                    p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8F, 0.6F);
                } else {
                    // The second click clears and forgets the cask, then returns before the redraw
                    // because the menu is closing.
                    cask.clear();
                    forget(menu.spot);
                    p.sendMessage(line(msg(p, "brewery.emptied")));
                    p.playSound(menu.block.getLocation(), Sound.ITEM_BUCKET_EMPTY, 0.8F, 0.8F);
                    closeLater(p);
                    return;
                }
            }
            default -> { return; }
        }
        // draw may have emptied the cask and scheduled a close, so the menu is redrawn only while
        // the player still views this spot.
        if (viewing(p, menu.spot)) drawBarrel(menu);
    }

    /** Draws up to {@code wanted} mugs from the menu, with no held container. */
    private void draw(Player p, Block block, String spot, Cask cask, int wanted) {
        // A null held container tells the shared draw to fill big tankards first, as a menu click
        // does.
        draw(p, block, spot, cask, wanted, null);
    }

    /**
     * Shared barrel draw. With no {@code held} container, big tankards in the
     * inventory are filled first; then mugs go into the containers that
     * {@code pickContainer} finds.
     */
    private void draw(Player p, Block block, String spot, Cask cask, int wanted, ItemStack held) {
        long now = System.currentTimeMillis();
        long ferment = fermentOf(block, cask);
        long age = ageOf(block);
        // Both the menu and any held-container path are refused here unless the cask's phase
        // allows drawing at this moment.
        if (!cask.drawable(now, ferment, age)) {
            p.sendMessage(line(msg(p, "brewery.not-ready")));
            deny(p);
            return;
        }
        String brew = cask.brew();
        // The drawn beer is worked out once for this moment, so every mug and tankard in one draw
        // gets the same quality and mark.
        BrewItems.Wort drawnMug = drawnBeer(block, cask, now);
        BrewItems.Look look = look(p, brew);
        if (held == null) {
            // A single draw fills at most one tankard; any larger request lets the plan fill as
            // many as the cask allows.
            int filled = fillTankardsFromMenu(p, block, cask, drawnMug,
                    wanted == 1 ? 1 : Integer.MAX_VALUE);
            if (filled > 0) {
                changed();
                // The tankards took the last portions, so the cask is forgotten and the menu
                // closes before any mug is tried.
                if (cask.empty()) { forget(spot); closeLater(p); return; }
                // The tankards ate some of the gauge: show it before the mugs.
                gauge(spot, block, cask);
                if (wanted == 1) return; // one click fills one tankard, like a plain mug
            }
        }
        int drawn = 0;
        while (drawn < wanted && cask.mugs() > 0) {
            ItemStack container = pickContainer(p, held);
            if (container == null) {
                // The no-container and full-inventory messages fire only when nothing was drawn; a
                // partial draw just ends and reports its count below.
                if (drawn == 0) { p.sendMessage(line(msg(p, "brewery.no-bottle"))); deny(p); }
                break;
            }
            boolean inMug = items.isEmptyMug(container);
            // Every mug carries the origin mark of the barrel's wort.
            ItemStack mug = marks.marked(items.mug(p, look, drawnMug, settings, inMug), drawnMug.origin());
            // A free slot, or the container's own single-item slot, takes the mug.
            if (roomFor(p, container)) {
                // roomFor has checked that the mug fits, either in an empty slot or in the one
                // freed by removing a single-item container stack; one container is spent per mug.
                p.getInventory().removeItem(container.asOne());
                p.getInventory().addItem(mug);
                cask.draw(1);
                drawn++;
            } else {
                if (drawn == 0) { p.sendMessage(line(msg(p, "brewery.inventory-full"))); deny(p); }
                break;
            }
        }
        if (drawn > 0) {
            changed();
            p.playSound(block.getLocation(), Sound.ITEM_BOTTLE_FILL, 0.8F, 1.0F);
            p.sendMessage(line(msg(p, "brewery.drawn", Map.of("mugs", Integer.toString(drawn)))));
            if (cask.empty()) {
                forget(spot);
                closeLater(p);
            } else {
                gauge(spot, block, cask);
            }
        }
    }

    /** Fills this barrel's beer into empty big tankards and into big tankards of the same
     *  beer that still have room. Returns the portions taken. */
    private int fillTankardsFromMenu(Player p, Block block, Cask cask, BrewItems.Wort barrelBeer, int maxTankards) {
        // Candidates are empty big tankards, counted as 0 portions, and tankards of the same beer
        // below capacity; the two lists stay index-aligned with the storage slots.
        int capacity = settings.extras().bigTankardPortions();
        ItemStack[] contents = p.getInventory().getStorageContents();
        List<Integer> slots = new ArrayList<>();
        List<Integer> heldPortions = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            ItemStack s = contents[i];
            if (items.isEmptyBigTankard(s)) { slots.add(i); heldPortions.add(0); continue; }
            if (!items.isBigTankard(s)) continue;
            BrewItems.Wort in = items.mugOf(s);
            if (BigTankard.sameBeer(in, barrelBeer) && in.mugs() < capacity) {
                slots.add(i);
                heldPortions.add(in.mugs());
            }
        }
        if (slots.isEmpty()) return 0;

        int[] held = heldPortions.stream().mapToInt(Integer::intValue).toArray();
        // plan returns one take per candidate in the same order, bounded by each tankard's free
        // room, the cask's mugs and the tankard limit.
        int[] takes = BigTankard.plan(held, capacity, cask.mugs(), maxTankards);
        int total = 0;
        for (int k = 0; k < slots.size(); k++) {
            int take = takes[k];
            if (take <= 0) continue;
            int slot = slots.get(k);
            // The slot is read again and checked to still hold a tankard, since the stack can
            // differ from the earlier scan after items are added in previous iterations.
            ItemStack stack = p.getInventory().getItem(slot);
            if (stack == null || !(items.isEmptyBigTankard(stack) || items.isBigTankard(stack))) continue;
            // A top-up keeps the tankard's own wort and only raises its portions; an empty tankard
            // takes the barrel's beer.
            BrewItems.Wort beer = held[k] > 0 ? items.mugOf(stack) : barrelBeer;
            // A topped-up tankard merges its own mark with the barrel's.
            byte origin = held[k] > 0
                    ? DrinkMarks.merged(barrelBeer.origin(), marks.originOf(stack))
                    : barrelBeer.origin();
            ItemStack filled = marks.marked(items.bigTankard(p, look(p, barrelBeer.brew()),
                    beer, settings, held[k] + take), origin);
            // A stack of several empty tankards is split: one leaves the stack and the filled
            // tankard needs its own free slot.
            if (stack.getAmount() > 1) {
                // The rest of the stack keeps its slot; the filled one needs a free slot.
                if (p.getInventory().firstEmpty() < 0) {
                    p.sendMessage(line(msg(p, "brewery.inventory-full")));
                    // With no free slot this tankard is skipped before cask.draw, so the cask
                    // loses nothing for it.
                    continue;
                }
                stack.setAmount(stack.getAmount() - 1);
                p.getInventory().setItem(slot, stack);
                p.getInventory().addItem(filled);
            } else {
                p.getInventory().setItem(slot, filled);
            }
            // Portions leave the cask only after the filled tankard is in the inventory.
            cask.draw(take);
            total += take;
            p.sendMessage(line(msg(p, "brewery.big-tankard-filled",
                    Map.of("portions", Integer.toString(held[k] + take),
                            "max", Integer.toString(capacity)))));
        }
        if (total > 0) p.playSound(block.getLocation(), Sound.ITEM_BOTTLE_FILL, 0.8F, 0.8F);
        return total;
    }

    /**
     * There is room when an empty slot exists, or when a similar single-item stack exists whose
     * removal frees its slot for the mug.
     */
    private static boolean roomFor(Player p, ItemStack container) {
        if (p.getInventory().firstEmpty() >= 0) return true;
        for (ItemStack s : p.getInventory().getStorageContents()) {
            if (s != null && s.isSimilar(container) && s.getAmount() == 1) return true;
        }
        return false;
    }

    private static final String JOURNAL_GLYPHS = "";
    private static final String CAULDRON_GLYPHS = "";
    private static final String BARREL_GLYPHS = "";
    private static final String TAVERN_GLYPHS = "";
    private static final String TAVERN_MOVE_GLYPHS = "";

    /** Ink colour of GUI titles drawn over the pack's background. */
    private static final int INK_TITLE = 0x4A2C17;
    /** Palette colours mapped to their parchment ink; see {@link #ink(Component)}. */
    private static final Map<Integer, TextColor> INKS = Map.of(
            NamedTextColor.GRAY.value(), TextColor.color(0xC9A882),
            NamedTextColor.DARK_GRAY.value(), TextColor.color(0x9C7B5B),
            NamedTextColor.WHITE.value(), TextColor.color(0xE8D5B5),
            NamedTextColor.RED.value(), TextColor.color(0xB84A3E),
            NamedTextColor.GREEN.value(), TextColor.color(0xE0B040),
            NamedTextColor.GOLD.value(), TextColor.color(0xE0B040));

    /** Daily-beer memo, keyed by day and recipe book so a new book rebuilds it. */
    private LocalDate dailyDay;
    /**
     * Compared with != against settings.book(), so any new book object forces a rebuild even if
     * its recipes are the same.
     */
    private RecipeBook dailyBook;
    private Recipe dailyRecipe;

    private void fillBigTankard(Player p, Block block, String spot, Cask cask, ItemStack held) {
        long now = System.currentTimeMillis();
        long ferment = fermentOf(block, cask);
        long age = ageOf(block);
        if (!cask.drawable(now, ferment, age)) {
            p.sendMessage(line(msg(p, "brewery.not-ready")));
            deny(p);
            return;
        }
        String brew = cask.brew();
        BrewItems.Wort beer = drawnBeer(block, cask, now);
        byte origin = beer.origin();
        int capacity = settings.extras().bigTankardPortions();
        int had = 0;
        if (items.isBigTankard(held)) {
            BrewItems.Wort in = items.mugOf(held);
            if (!BigTankard.sameBeer(in, beer)) {
                p.sendMessage(line(msg(p, "brewery.big-tankard-other-beer")));
                deny(p);
                return;
            }
            had = in.mugs();
            origin = DrinkMarks.merged(origin, marks.originOf(held));
            beer = in;
        }
        int take = BigTankard.fill(had, capacity, cask.mugs());
        if (take <= 0) {
            p.sendMessage(line(msg(p, "brewery.big-tankard-full")));
            deny(p);
            return;
        }
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (!hand.isSimilar(held)) {
            return; // the held stack changed meanwhile
        }
        ItemStack filled = marks.marked(items.bigTankard(p, look(p, brew), beer, settings, had + take), origin);
        if (hand.getAmount() > 1) {
            if (p.getInventory().firstEmpty() < 0) {
                p.sendMessage(line(msg(p, "brewery.inventory-full")));
                deny(p);
                return;
            }
            hand.setAmount(hand.getAmount() - 1);
            p.getInventory().setItemInMainHand(hand);
            p.getInventory().addItem(filled);
        } else {
            p.getInventory().setItemInMainHand(filled);
        }
        cask.draw(take);
        changed();
        p.playSound(block.getLocation(), Sound.ITEM_BOTTLE_FILL, 0.8F, 0.8F);
        p.sendMessage(line(msg(p, "brewery.big-tankard-filled",
                Map.of("portions", Integer.toString(had + take), "max", Integer.toString(capacity)))));
        if (cask.empty()) {
            forget(spot);
        } else {
            gauge(spot, block, cask);
        }
    }

    /**
     * What one sip leaves in the hand: another big tankard, or an emptied one
     * if that was the last sip.
     */
    private ItemStack bigAfterOne(Player holder, BrewItems.Wort beer, int portions, byte origin) {
        return bigAfter(holder, beer, BigTankard.afterSip(portions), origin);
    }

    /** What {@code left} portions leave in the hand; an empty big tankard once nothing is left. */
    private ItemStack bigAfter(Player holder, BrewItems.Wort beer, int left, byte origin) {
        return BigTankard.emptied(left)
                ? items.emptyBigTankard(holder, 1, settings.extras().bigTankardPortions())
                : marks.marked(items.bigTankard(holder, look(holder, beer.brew()), beer, settings, left), origin);
    }

    private void sayBigLeft(Player p, int left) {
        if (left > 0) {
            p.sendActionBar(line(msg(p, left == 1 ? "brewery.big-tankard-left-one" : "brewery.big-tankard-left",
                    Map.of("portions", Integer.toString(left), "max",
                            Integer.toString(settings.extras().bigTankardPortions())))));
        }
    }

    private ItemStack mugHelp(Player p) {
        return decorate(items.emptyMug(1),
                line(msg(p, "brewery.mug-help-name")),
                List.of(
                        line(msg(p, "brewery.mug-help-1")),
                        line(""), line(""),
                        line(msg(p, "brewery.mug-help-2")), line(msg(p, "brewery.mug-help-3")),
                        line(""), line(msg(p, "brewery.big-tankard-help-1")),
                        line(""), line(""), line(""),
                        line(msg(p, "brewery.big-tankard-help-2",
                                Map.of("max", Integer.toString(settings.extras().bigTankardPortions())))),
                        line(msg(p, "brewery.big-tankard-help-3"))));
    }

    private ItemStack pickContainer(Player p, ItemStack held) {
        ItemStack mug = null;
        ItemStack bottle = null;
        for (ItemStack s : p.getInventory().getStorageContents()) {
            if (items.isEmptyMug(s) && mug == null) {
                mug = s.asOne();
            } else if (s != null && s.getType() == Material.GLASS_BOTTLE && !s.hasItemMeta() && bottle == null) {
                bottle = s.asOne();
            }
        }
        if (held != null && !items.isEmptyMug(held) && bottle != null) {
            return bottle;
        }
        return mug != null ? mug : bottle;
    }

    /* ---------- journal ---------- */

    private void drawJournal(JournalMenu menu) {
        Inventory inv = menu.getInventory();
        Player p = menu.viewer;
        UUID owner = uuid(menu.owner);
        Journal j = journal(owner == null ? p.getUniqueId() : owner);
        RecipeBook book = settings.book();
        JournalChapter chapter = menu.chapter;

        List<ItemStack> entries = new ArrayList<>();
        switch (chapter) {
            case SUMMARY -> {
                for (JournalChapter c : JournalChapter.values()) {
                    if (c != JournalChapter.SUMMARY) {
                        entries.add(chapterLine(p, j, c));
                    }
                }
            }
            case RUMORS -> {
                for (Journal.RumorGroup group : j.rumorGroups(book)) {
                    entries.add(rumorEntry(p, j, group));
                }
            }
            case FAILED -> {
                for (String combo : j.failedCombos(book)) {
                    entries.add(failedEntry(p, combo));
                }
            }
            default -> {
                for (Recipe r : chapter.known(j, book)) {
                    entries.add(journalEntry(p, j, r));
                }
            }
        }

        int pages = JournalChapter.pages(entries.size(), JournalMenu.ENTRIES.length);
        menu.page = Math.max(0, Math.min(menu.page, pages - 1));
        // With the pack, empty slots stay empty so the GUI font underlay shows through them.
        boolean bookLook = BreweryPack.enabled();
        if (bookLook) {
            inv.clear();
        } else {
            frame(inv, JournalMenu.SIZE);
        }
        int start = menu.page * JournalMenu.ENTRIES.length;
        for (int i = 0; i < JournalMenu.ENTRIES.length; i++) {
            int at = start + i;
            inv.setItem(JournalMenu.ENTRIES[i], at < entries.size() ? entries.get(at)
                    : bookLook ? null : blank(Material.BLACK_STAINED_GLASS_PANE));
        }
        if (entries.isEmpty()) {
            inv.setItem(JournalMenu.ENTRIES[0], decorate(new ItemStack(Material.PAPER),
                    line(msg(p, chapter.emptyKey())), ink(List.of(line(msg(p, "brewery.journal-hint"))))));
        }
        // Tabs fill the top row from slot 0, one per chapter.
        for (JournalChapter c : JournalChapter.values()) {
            inv.setItem(c.ordinal(), tab(p, j, c, c == chapter));
        }

        String ownerName = owner != null && !owner.equals(p.getUniqueId()) ? BrewItems.nameOf(menu.owner) : p.getName();
        int secrets = j.secretKnown(book);
        String total = msg(p, "brewery.journal-count",
                Map.of("known", Integer.toString(j.publicKnown(book)), "total", Integer.toString(book.publicSize())))
                + (secrets > 0
                ? msg(p, "brewery.journal-secrets", Map.of("count", Integer.toString(secrets)))
                : msg(p, "brewery.journal-secrets-none"));
        inv.setItem(JournalMenu.SLOT_PAGE, decorate(items.journalBook(),
                line(msg(p, "brewery.journal-page-chapter",
                        Map.of("page", Integer.toString(menu.page + 1), "pages", Integer.toString(pages),
                                "chapter", msg(p, chapter.nameKey())))),
                ink(List.of(
                        line(total), line(msg(p, "brewery.journal-owner", Map.of("player", ownerName)))))));
        if (menu.page > 0) {
            inv.setItem(JournalMenu.SLOT_PREV, decorate(new ItemStack(Material.ARROW), line(msg(p, "brewery.journal-prev")), List.of()));
        }
        if (menu.page < pages - 1) {
            inv.setItem(JournalMenu.SLOT_NEXT, decorate(new ItemStack(Material.ARROW), line(msg(p, "brewery.journal-next")), List.of()));
        }
        inv.setItem(JournalMenu.SLOT_CLOSE, decorate(new ItemStack(Material.BARRIER), line(msg(p, "brewery.journal-close")), List.of()));
    }

    /** Count label for a tab: recipes learnt, rumors heard, failures made. */
    private String chapterCount(Player p, Journal j, JournalChapter c) {
        RecipeBook book = settings.book();
        return switch (c) {
            case SUMMARY -> msg(p, "brewery.journal-count",
                    Map.of("known", Integer.toString(j.publicKnown(book)), "total", Integer.toString(book.publicSize())));
            case RUMORS -> msg(p, "brewery.chapter-count-plain",
                    Map.of("count", Integer.toString(j.rumorGroups(book).size())));
            case FAILED -> msg(p, "brewery.chapter-count-plain",
                    Map.of("count", Integer.toString(j.failedCombos(book).size())));
            case SECRETS -> msg(p, "brewery.chapter-count",
                    Map.of("known", Integer.toString(c.known(j, book).size()), "total", "??"));
            default -> msg(p, "brewery.chapter-count",
                    Map.of("known", Integer.toString(c.known(j, book).size()), "total", Integer.toString(c.total(book))));
        };
    }

    /** A chapter ribbon: the pack's tab model tinted with the chapter colour, or a dye without the pack. */
    private ItemStack tab(Player p, Journal j, JournalChapter c, boolean open) {
        ItemStack ribbon = BreweryPack.enabled()
                ? DrinkLook.packTint(
                DrinkLook.packModel(new ItemStack(Material.PAPER),
                        open ? "tavernvine:brewery/journal_tab_active" : "tavernvine:brewery/journal_tab",
                        plugin.getLogger()),
                c.rgb(), plugin.getLogger())
                : new ItemStack(TAB_DYES[c.ordinal()]);
        ItemStack item = decorate(ribbon, line((open ? "" : "") + msg(p, c.nameKey())),
                ink(List.of(line("&7" + chapterCount(p, j, c)),
                        line(msg(p, open ? "brewery.chapter-open" : "brewery.chapter-click")))));
        if (open) {
            ItemMeta meta = item.getItemMeta();
            meta.setEnchantmentGlintOverride(true);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** One dye per chapter, by chapter ordinal: the ribbons without the pack. */
    private static final org.bukkit.Material[] TAB_DYES = {
            org.bukkit.Material.LIGHT_GRAY_DYE,
            org.bukkit.Material.ORANGE_DYE,
            org.bukkit.Material.BROWN_DYE,
            org.bukkit.Material.PURPLE_DYE,
            org.bukkit.Material.GREEN_DYE,
            org.bukkit.Material.LIGHT_BLUE_DYE,
            org.bukkit.Material.YELLOW_DYE,
            org.bukkit.Material.RED_DYE,
    };

    /** SUMMARY content: one line per chapter. */
    private ItemStack chapterLine(Player p, Journal j, JournalChapter c) {
        return decorate(new ItemStack(TAB_DYES[c.ordinal()]), line("&6" + msg(p, c.nameKey())),
                ink(List.of(line("&7" + chapterCount(p, j, c)), line(msg(p, "brewery.chapter-click")))));
    }

    /** The formula page for one recipe. */
    private ItemStack journalEntry(Player p, Journal j, Recipe r) {
        List<Component> lore = new ArrayList<>();
        lore.add(line(msg(p, "brewery.lore-rule")));
        lore.add(line(msg(p, r.category().nameKey())));
        if (r.hasPower()) {
            lore.add(line(msg(p, "brewery.lore-power", Map.of("power", msg(p, r.power().nameKey())))));
            lore.add(line(msg(p, r.power().loreKey())));
        } else {
            lore.add(line(msg(p, "brewery.lore-effect", Map.of("effects", items.effectList(p, r, BrewRules.MAX_QUALITY)))));
        }
        lore.add(line(msg(p, "brewery.lore-duration", Map.of("duration",
                items.duration(p, settings.seconds(r, BrewRules.MIN_QUALITY)) + " - " + items.duration(p, settings.seconds(r, BrewRules.MAX_QUALITY))))));
        lore.add(line(msg(p, "brewery.lore-rule")));
        lore.add(line(msg(p, "brewery.journal-combos")));
        if (!j.knowsRecipe(r)) {
            lore.add(line(msg(p, "brewery.journal-effect-only")));
        }
        for (Journal.Found f : j.foundCombos(r)) {
            lore.add(Component.text("", NamedTextColor.DARK_GRAY)
                    .append(aromaComponent(p, f.combo(), NamedTextColor.WHITE))
                    .append(Component.text("  ", NamedTextColor.DARK_GRAY))
                    .append(line(msg(p, f.great() ? "brewery.journal-combo-great" : "brewery.journal-combo-variant",
                            Map.of("stars", BrewRules.starBar(f.maxQuality())))))
                    .decoration(TextDecoration.ITALIC, false));
        }
        lore.add(line(msg(p, j.foundGreat(r) ? "brewery.journal-best" : "brewery.journal-maybe-better")));
        lore.add(line(msg(p, "brewery.yeast-optional",
                Map.of("stars", BrewRules.starBar(settings.gifts().noYeastMaxStars() + 2)))));
        // Aroma cost per brew, shown only when more than one is needed.
        int need = settings.aromaPerBrew(r.combo());
        if (need > 1) {
            lore.add(line(msg(p, "brewery.preview-cost", Map.of("count", Integer.toString(need)))));
        }
        ItemStack bottle = decorate(mugIcon(r.rgb(), true), line(colourOf(r) + msg(p, r.nameKey())), ink(lore));
        if (r.hasPower()) {
            ItemMeta meta = bottle.getItemMeta();
            meta.setEnchantmentGlintOverride(true);
            bottle.setItemMeta(meta);
        }
        return bottle;
    }

    /**
     * GUI title line. With the pack it is the glyph background followed by the
     * title text in ink; without the pack, the plain title.
     */
    private Component journalTitle(Player p) {
        return packTitle(p, "brewery.journal-title", JOURNAL_GLYPHS);
    }

    private Component packTitle(Player p, String key, String glyphs) {
        if (!BreweryPack.enabled()) {
            return line(msg(p, key));
        }
        Component background = Component.text(glyphs, NamedTextColor.WHITE)
                .font(Key.key("tavernvine", "brewery_gui"));
        String plain = PlainTextComponentSerializer.plainText()
                .serialize(line(msg(p, key)));
        // The title text itself goes back to the default font, in ink colour.
        return background.append(Component.text(plain, TextColor.color(INK_TITLE))
                .font(Key.key("minecraft", "default")));
    }

    /* ---------- lore ink ---------- */

    /**
     * Recolours a component and its children with the parchment ink palette;
     * colours not in the palette are left as they are.
     */
    static Component ink(Component c) {
        TextColor colour = c.color();
        Component out = colour == null ? c : c.color(INKS.getOrDefault(colour.value(), colour));
        List<Component> children = new ArrayList<>();
        for (Component child : c.children()) {
            children.add(ink(child));
        }
        return out.children(children);
    }

    static List<Component> ink(List<Component> lines) {
        List<Component> out = new ArrayList<>();
        for (Component l : lines) {
            out.add(ink(l));
        }
        return out;
    }

    /** A failed combination, struck through. */
    private ItemStack failedEntry(Player p, String combo) {
        List<Component> lore = new ArrayList<>();
        lore.add(aromaComponent(p, combo, NamedTextColor.RED).decoration(TextDecoration.STRIKETHROUGH, true)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(line(msg(p, "brewery.journal-failed-lore")));
        return decorate(new ItemStack(Material.FERMENTED_SPIDER_EYE), line(msg(p, "brewery.journal-failed")), ink(lore));
    }

    /** Aromas as a row of item names joined by " + "; unknown materials get a prettified id. */
    private Component aromaComponent(Player p, String combo, NamedTextColor colour) {
        List<String> aromas = RecipeBook.aromasOf(combo);
        if (aromas.isEmpty()) {
            return Component.text(msg(p, "brewery.no-aroma"), colour);
        }
        Component out = Component.empty();
        for (int i = 0; i < aromas.size(); i++) {
            if (i > 0) {
                out = out.append(Component.text(" + ", NamedTextColor.GRAY));
            }
            Material m = Material.matchMaterial(aromas.get(i));
            out = out.append(m == null
                    ? Component.text(BrewItems.pretty(aromas.get(i)), colour)
                    : Component.translatable(m.translationKey(), colour));
        }
        return out;
    }

    private void onJournalClick(InventoryClickEvent event, JournalMenu menu) {
        event.setCancelled(true);
        if (event.getClickedInventory() != menu.getInventory()) {
            return; // clicks outside the journal are only cancelled
        }
        Player p = menu.viewer;
        int slot = event.getSlot();
        JournalChapter target = JournalMenu.isTab(slot) ? JournalChapter.atTab(slot) : null;
        // Summary rows jump to their chapter, one click instead of two.
        if (target == null && menu.chapter == JournalChapter.SUMMARY) {
            int index = JournalMenu.entryIndex(slot);
            target = index >= 0 ? JournalChapter.atTab(index + 1) : null; // +1 skips the SUMMARY tab itself
        }
        if (target != null) {
            menu.chapter = target;
            menu.page = 0;
            lastChapter.put(p.getUniqueId(), target);
            drawJournal(menu);
            p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.6F, 1.2F);
            return;
        }
        switch (slot) {
            case JournalMenu.SLOT_CLOSE -> closeLater(p);
            case JournalMenu.SLOT_PREV -> {
                menu.page--;
                drawJournal(menu);
                p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.6F, 1.0F);
            }
            case JournalMenu.SLOT_NEXT -> {
                menu.page++;
                drawJournal(menu);
                p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.6F, 1.0F);
            }
            default -> {
            }
        }
    }

    /**
     * Nearest barrel within the pour radius: one already holding this brew with
     * room left, else the nearest empty vanilla barrel.
     */
    private Target findBarrel(Player player, Block cauldron, String brew) {
        int r = settings.pourRadius();
        Target best = null;
        Target bestEmpty = null;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    double d2 = (double) dx * dx + (double) dy * dy + (double) dz * dz;
                    if (d2 > (double) r * r) {
                        continue;
                    }
                    Block block = cauldron.getRelative(dx, dy, dz);
                    if (block.getType() != Material.BARREL || !claimAllows(player, block)) {
                        continue;
                    }
                    Cask cask = casks.get(spotOf(block));
                    if (cask != null && !cask.empty()) {
                        int room = cask.room(brew, capacityOf(block));
                        if (room > 0 && mayUse(player, cask.brewer())) {
                            if (best == null || d2 < best.distanceSquared) {
                                best = new Target(block, room, d2);
                            }
                        }
                    } else if (pourableVanilla(block)) {
                        if (bestEmpty == null || d2 < bestEmpty.distanceSquared) {
                            bestEmpty = new Target(block, capacityOf(block), d2);
                        }
                    }
                }
            }
        }
        return best != null ? best : bestEmpty;
    }

    /*
     * Keeps per-block brewery state for a Bukkit server and guards it through server events. Wort sits
     * at cauldron spots and aged beer sits in casks at barrel spots, both keyed by the string from
     * spotOf. Pouring a wort bucket onto an empty barrel starts or tops up a cask. Break, explosion,
     * piston, hopper and bucket handlers keep those blocks and items from being changed by vanilla
     * rules, and a real break or blast clears the spot's state. Drinking a mug looks its brew up in
     * the recipe book and applies a power, potion effects or nausea, counting several mugs together.
     *
     * Every handler reads or clears the spot-keyed collections below, so when a block goes away its
     * spot has to leave worts, casks, locks and the decoration set together.
     */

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
                    || now - pending.at() > BREAK_CONFIRM_MS) {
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
            frame(inv, BarrelMenu.SIZE);
            inner(inv, BarrelMenu.INNER);
        }
        for (int slot : BarrelMenu.GAUGE) {
            inv.setItem(slot, decorate(new ItemStack(Material.GLASS_PANE),
                    line(msg(p, "brewery.gauge",
                            Map.of("mugs", "0", "capacity", Integer.toString(capacityOf(menu.block))))),
                    List.of()));
        }
        inv.setItem(BarrelMenu.SLOT_BEER, decorate(new ItemStack(Material.GLASS_BOTTLE), line(msg(p, "brewery.barrel-empty")),
                List.of(line(msg(p, "brewery.barrel-empty-lore")))));
        String reason = msg(p, "brewery.barrel-empty");
        inv.setItem(BarrelMenu.SLOT_DRAW, button(false, Material.GLASS_BOTTLE, msg(p, "brewery.draw-name"), List.of(), reason));
        inv.setItem(BarrelMenu.SLOT_DRAW_ALL, button(false, Material.HOPPER, msg(p, "brewery.draw-all-name"), List.of(), reason));
        inv.setItem(BarrelMenu.SLOT_MUG_HELP, mugHelp(p));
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

    /*
     * Runs the brewing features as a Bukkit listener. Drinking goes through learn, which updates the
     * player's journal, and drink, which raises drunkenness, stores the new tier and refreshes the
     * HUD. Join, open and pickup events rebuild the text of drink items whose mark is out of date.
     * Barrel and cauldron spots in dressed get item-display overlays and barrel fill gauges, refreshed
     * by tickLooks. Other handlers keep empty mugs and big tankards from being used, dispensed,
     * damaged, mended or repaired, and sneak-using a known brew buys a round for nearby players.
     *
     * Owns brewing: casks, drinking, the journal, drunkenness, mug relabelling
     * and the overlays drawn on barrels and cauldrons.
     */

  /**
   * own picks drink for the player's own mug and taste for anything else, such as a round poured
   * by someone else.
   */
  private void learn(Player p, String brew, RecipeBook.Match match, boolean own) {
    Journal.Outcome outcome =
        own
            ? journal(p.getUniqueId()).drink(brew, settings.book())
            : journal(p.getUniqueId()).taste(brew, settings.book());

    // KNOWN and FAILED_KNOWN leave the dirty flag alone; every other outcome sets it.
    if (outcome != Journal.Outcome.KNOWN && outcome != Journal.Outcome.FAILED_KNOWN)
      journalsDirty = true;

    // Only the FAILED_NEW message uses this; the no-aroma text is the fallback passed in.
    String combo = BrewItems.aromaNames(brew, msg(p, "brewery.no-aroma"));

    switch (outcome) {
      case DISCOVERED -> {
        p.sendMessage(
            line(msg(p, "brewery.discovered", Map.of("beer", look(p, brew).name()))));
        p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.6F, 1.4F);
      }
      case NEW_COMBINATION ->
          p.sendMessage(
              line(
                  msg(
                      p,
                      "brewery.new-combination",
                      Map.of(
                          "beer",
                          look(p, brew).name(),
                          "stars",
                          BrewRules.starBar(match.maxQuality())))));
      case FAILED_NEW -> p.sendMessage(line(msg(p, "brewery.failed-noted", Map.of("aromas", combo))));
      case FAILED_KNOWN -> p.sendMessage(line(msg(p, "brewery.failed-again")));
      case TASTED ->
          p.sendMessage(line(msg(p, "brewery.tasted", Map.of("beer", look(p, brew).name()))));
      // KNOWN and any other outcome send nothing.
      default -> {}
    }
  }

  private void drink(Player p) {
    BrewSettings.Drunk cfg = settings.drunk();

    // With drunkenness off, nothing is recorded and no Drunkenness object is created.
    if (!cfg.enabled()) return;

    Drunkenness d = drunk.computeIfAbsent(p.getUniqueId(), id -> new Drunkenness());
    // Read before the drink is counted, so the message below can tell whether the tier moved.
    DrunkRules.Tier before = tierOf(p);

    // Passes wall-clock time with the decay length for fading and the world's full time, so the
    // state can track both real and game time.
    d.drink(
        System.currentTimeMillis(),
        settings.drunkDecayMs(),
        p.getWorld().getFullTime(),
        cfg.thresholds().drunk());

    DrunkRules.Tier tier = tierOf(p);
    // A concurrent map, so it can be read from other threads without locking.
    chatTiers.put(p.getUniqueId(), tier);

    String key =
        switch (tier) {
          case MERRY -> "brewery.drunk-merry";
          case TOASTED -> "brewery.drunk-toasted";
          case DRUNK -> "brewery.drunk-drunk";
          case WASTED -> "brewery.drunk-wasted";
          // The default covers SOBER and any remaining tier, so a drink that leaves the player
          // sober still shows the tipsy line.
          default -> "brewery.drunk-tipsy";
        };

    // Announce the tier only when it changes, or while still sober.
    if (tier != before || tier == DrunkRules.Tier.SOBER) p.sendActionBar(line(msg(p, key)));

    startDrunkTask();

    powers.refreshHud(p);
  }

  private PotionEffectType effectType(String id) {
    // Looks the id up in the minecraft namespace; an unknown id yields null.
    PotionEffectType type = Registry.MOB_EFFECT.get(NamespacedKey.minecraft(id));

    // Set.add is true only the first time, so each unknown id is logged once for the life of this
    // manager; callers must skip a null result.
    if (type == null && unknownEffects.add(id))
      plugin.getLogger().warning("Tavern & Vine brewery: no effect called '" + id + "' on this server; skipped.");

    return type;
  }

  // ---- join catch-up ----

  /**
   * Applies any hangover owed and refreshes the player's drink items.
   *
   * @param event The join.
   */
  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    Player p = event.getPlayer();
    Drunkenness d = drunk.get(p.getUniqueId());

    // A player with no drunkenness record owes no hangover.
    if (d != null) maybeHangover(p, d);

    // Refresh item models, then relabel inventory and ender chest.
    ItemStack[] contents = p.getInventory().getContents();

    // A changed stack is written back to its slot so the player's inventory gets the new model.
    for (int i = 0; i < contents.length; i++)
      if (items.refreshModel(contents[i])) p.getInventory().setItem(i, contents[i]);

    DrinkRelabel.sweep(p, p.getInventory(), this::relabel);
    DrinkRelabel.sweep(p, p.getEnderChest(), this::relabel);
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onOpenRelabel(InventoryOpenEvent event) {
    if (!(event.getPlayer() instanceof Player p)) return;

    // Other inventories opened are not swept; only the player's own stacks are.
    if (DrinkRelabel.worldContainer(event.getInventory()))
      DrinkRelabel.sweep(p, event.getInventory(), this::relabel);

    // The player's own stacks are relabelled on every open.
    DrinkRelabel.sweep(p, p.getInventory(), this::relabel);
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPickupRelabel(EntityPickupItemEvent event) {
    if (!(event.getEntity() instanceof Player p)) return;

    ItemStack stack = event.getItem().getItemStack();

    // The item entity is given the stack again so the new text is the one picked up.
    if (relabel(p, stack)) event.getItem().setItemStack(stack);
  }

  /**
   * Rewrites a drink item's text for the holder if its mark is out of date.
   *
   * @return whether the stack was changed
   */
  boolean relabel(Player holder, ItemStack stack) {
    // Stacks without meta carry no mark and are left alone.
    if (stack == null || !stack.hasItemMeta()) return false;

    // The origin is read from the old stack and stamped onto the rebuilt one, so relabelling keeps
    // where the drink came from.
    byte origin = marks.originOf(stack);

    if (marks.current(stack)) return false;

    ItemStack fresh = null;

    if (items.isMalt(stack)) {
      fresh = items.malt(1);
    } else if (items.isEmptyMug(stack)) {
      fresh = items.emptyMug(1);
    } else if (items.isEmptyBigTankard(stack)) {
      fresh = items.emptyBigTankard(holder, 1, settings.extras().bigTankardPortions());
    } else if (items.isMasterStick(stack)) {
      fresh = items.masterStick(holder);
    } else if (items.isBigTankard(stack)) {
      BrewItems.Wort beer = items.mugOf(stack);

      if (beer != null)
        fresh =
            items.bigTankard(
                holder,
                look(holder, beer.brew()),
                beer,
                settings,
                Math.max(1, items.portionsOf(stack)));
    } else if (items.isMug(stack)) {
      BrewItems.Wort mug = items.mugOf(stack);

      if (mug != null) fresh = items.mug(holder, look(holder, mug.brew()), mug, settings, false);
    } else if (items.isWort(stack)) {
      BrewItems.Wort wort = items.wortOf(stack);

      if (wort != null) fresh = items.wortBucket(holder, look(holder, wort.brew()), wort);
    }

    // Only the text of the fresh item is copied onto the original stack; the result is false when
    // no rebuild was possible or nothing changed.
    return fresh != null && BrewItems.adoptText(stack, marks.marked(fresh, origin));
  }

  // ---- cauldrons and barrels ----

  private static boolean soulFire(Block cauldron) {
    // Only a soul campfire directly below counts.
    return cauldron.getRelative(BlockFace.DOWN).getType() == Material.SOUL_CAMPFIRE;
  }

  private static int blueBoost(Block cauldron) {
    // Gives 1 only when the cauldron is heated and that fire is a soul campfire, otherwise 0.
    return hasFire(cauldron) && soulFire(cauldron) ? 1 : 0;
  }

  // A barrel is cool when the cellar rules say so, given the sky light above
  // it and whether any ice touches it.
  private static boolean cool(Block barrel) {
    boolean ice = false;

    // Checks all six neighbours and stops at the first ice block found.
    for (BlockFace face :
        new BlockFace[] {
          BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
        }) {
      Material m = barrel.getRelative(face).getType();

      if (m == Material.ICE || m == Material.PACKED_ICE || m == Material.BLUE_ICE) {
        ice = true;
        break;
      }
    }

    // Sky light is taken from the block above, since that is where daylight reaches the barrel.
    return BrewRules.coolCellar(barrel.getRelative(BlockFace.UP).getLightFromSky(), ice);
  }

  private long fermentOf(Block barrel, Cask cask) {
    // The brew's fermentation time is multiplied by the factor for a cool or warm cellar.
    return BrewRules.scaled(settings.fermentMs(cask.brew()), settings.cellarFactor(cool(barrel)));
  }

  private long ageOf(Block barrel) {
    return BrewRules.scaled(settings.ageMs(), settings.cellarFactor(cool(barrel)));
  }

  private BrewItems.Wort drawnBeer(Block barrel, Cask cask, long now) {
    String brew = cask.brew();

    // Aging uses the same cellar factor, and each quality the cask yields is passed through capped
    // for this brew.
    return CaskSpill.mug(cask, now, fermentOf(barrel, cask), ageOf(barrel), q -> capped(brew, q));
  }

  // ---- overlays ----

  private void dress(String spot, Block block) {
    // Only a newly added spot counts as a change; dressing it again just refreshes the overlay.
    if (dressed.add(spot)) changed();

    overlay(spot, block);
  }

  private void undress(String spot) {
    // Non-short-circuit so the facing is always dropped too.
    if (dressed.remove(spot) | facings.remove(spot) != null) changed();

    // Removing the map entries and the entities together keeps a stale UUID from being reused.
    removeEntity(overlays.remove(spot));
    removeEntity(gauges.remove(spot));
  }

  private void tickLooks() {
    // Iterates over a copy because undress removes entries from dressed during the loop.
    for (String spot : new ArrayList<>(dressed)) {
      Block block = blockAt(spot);

      // Unloaded spots are skipped but stay dressed until their chunk is loaded again.
      if (block == null || !loaded(block)) continue;

      Material m = block.getType();
      boolean cauldron =
          m == Material.CAULDRON
              || m == Material.WATER_CAULDRON
              || m == Material.LAVA_CAULDRON
              || m == Material.POWDER_SNOW_CAULDRON;

      // The block was replaced by something that is neither a cauldron nor a barrel, so its
      // overlay and gauge are taken down.
      if (!cauldron && m != Material.BARREL) {
        undress(spot);
        continue;
      }

      overlay(spot, block);

      Cask cask = casks.get(spot);

      // Only a barrel holding a non-empty cask keeps a gauge; cauldrons and empty barrels lose
      // theirs below.
      if (m == Material.BARREL && cask != null && !cask.empty()) {
        gauge(spot, block, cask);
        continue;
      }

      removeEntity(gauges.remove(spot));
    }
  }

  private void overlay(String spot, Block block) {
    // With the pack disabled the overlay entity is removed but the spot stays dressed, so the
    // overlay comes back once the pack is enabled.
    if (!BreweryPack.enabled()) {
      removeEntity(overlays.remove(spot));

      return;
    }

    boolean barrel = block.getType() == Material.BARREL;
    ItemStack look = BreweryPack.overlay(barrel ? "barrel" : "cauldron");

    // With no overlay item the existing display, if any, is left as it is.
    if (look == null) return;

    Entity live = liveEntity(overlays.get(spot));
    float yaw = facings.getOrDefault(spot, 0).intValue();

    // A live display is kept and only its light and facing are updated, and the rotation only when
    // it differs.
    if (live instanceof ItemDisplay shown) {
      if (barrel) shown.setBrightness(lightAbove(block));

      if (shown.getLocation().getYaw() != yaw) shown.setRotation(yaw, 0.0F);

      return;
    }

    // Spawned at the block's centre, not persistent so it is not saved with the chunk, and tagged
    // with its spot so it can be matched to the spot later.
    ItemDisplay display =
        block
            .getWorld()
            .spawn(
                block.getLocation().add(0.5, 0.5, 0.5),
                ItemDisplay.class,
                d -> {
                  d.setItemStack(look);
                  d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                  d.setTransformation(BreweryPack.overlayTransform());
                  d.setViewRange(0.6F);

                  if (barrel) d.setBrightness(lightAbove(block));

                  d.setRotation(yaw, 0.0F);
                  d.setPersistent(false);
                  d.getPersistentDataContainer().set(overlayTag, PersistentDataType.STRING, spot);
                });

    overlays.put(spot, display.getUniqueId());
  }

  // Draws the fill level of a barrel in the brew's colour.
  private void gauge(String spot, Block block, Cask cask) {
    if (!BreweryPack.enabled() || !dressed.contains(spot) || cask.empty()) {
      removeEntity(gauges.remove(spot));

      return;
    }

    // Fill is mugs over barrel capacity, capped at 1; for example 6 mugs in a capacity of 12 gives
    // 0.5, and a capacity of 0 is treated as 1 so nothing divides by zero.
    double fill = Math.min(1.0, (double) cask.mugs() / Math.max(1, capacityOf(block)));
    // The colour is resolved for the cask's brewer with no viewing player.
    BrewItems.Look look = look(null, uuid(cask.brewer()), cask.brew());
    ItemStack liquid = BreweryPack.gauge(look.rgb());

    // A fill of zero or no gauge item removes the gauge instead of drawing an empty one.
    if (liquid == null || fill <= 0.0) {
      removeEntity(gauges.remove(spot));

      return;
    }

    Entity live = liveEntity(gauges.get(spot));

    // A live gauge is redrawn in place each tick with the current liquid, height and light.
    if (live instanceof ItemDisplay shown) {
      shown.setItemStack(liquid);
      shown.setTransformation(BreweryPack.gaugeTransform(fill));
      shown.setBrightness(lightAbove(block));

      return;
    }

    ItemDisplay display =
        block
            .getWorld()
            .spawn(
                block.getLocation().add(0.5, 0.5, 0.5),
                ItemDisplay.class,
                d -> {
                  d.setItemStack(liquid);
                  d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                  d.setTransformation(BreweryPack.gaugeTransform(fill));
                  d.setBrightness(lightAbove(block));
                  d.setViewRange(0.6F);
                  d.setRotation(facings.getOrDefault(spot, 0).intValue(), 0.0F);
                  d.setPersistent(false);
                  d.getPersistentDataContainer()
                      .set(overlayTag, PersistentDataType.STRING, "g:" + spot);
                });

    gauges.put(spot, display.getUniqueId());
  }

  private static Display.Brightness lightAbove(Block block) {
    Block above = block.getRelative(BlockFace.UP);

    // The display takes the block and sky light of the block above.
    return new Display.Brightness(above.getLightFromBlocks(), above.getLightFromSky());
  }

  // ---- tankard protection ----

  /**
   * Empty mugs and tankards do nothing when used, except on a barrel.
   *
   * @param event The click.
   */
  @EventHandler(priority = EventPriority.LOW)
  public void onEmptyMug(PlayerInteractEvent event) {
    // Runs at LOW without ignoring cancelled events, so every click with an empty mug or tankard
    // passes through here.
    if (!items.isEmptyMug(event.getItem()) && !items.isEmptyBigTankard(event.getItem()))
      return;

    // Barrel clicks go through.
    Block clicked = event.getClickedBlock();
    if (clicked != null && clicked.getType() == Material.BARREL) return;

    // Clicks with the empty item anywhere but a barrel are cancelled.
    event.setCancelled(true);
  }

  /**
   * Empty mugs and tankards are never dispensed.
   *
   * @param event The dispense.
   */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onDispenseMug(BlockDispenseEvent event) {
    if (items.isEmptyMug(event.getItem()) || items.isEmptyBigTankard(event.getItem()))
      event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onTankardDamage(PlayerItemDamageEvent event) {
    // A big tankard never loses durability, and the next handler stops it being mended.
    if (items.isBigTankard(event.getItem())) event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onTankardMend(PlayerItemMendEvent event) {
    if (items.isBigTankard(event.getItem())) event.setCancelled(true);
  }

  /**
   * No anvil result when a big tankard is involved.
   *
   * @param event The anvil prepare.
   */
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onTankardAnvil(PrepareAnvilEvent event) {
    Inventory inv = event.getInventory();

    // Slots 0 and 1 are the anvil's two inputs; a tankard in either, or as the result, clears the
    // result.
    if (items.isBigTankard(inv.getItem(0))
        || items.isBigTankard(inv.getItem(1))
        || items.isBigTankard(event.getResult()))
      event.setResult(null);
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onTankardGrindstone(PrepareGrindstoneEvent event) {
    Inventory inv = event.getInventory();

    if (items.isBigTankard(inv.getItem(0))
        || items.isBigTankard(inv.getItem(1))
        || items.isBigTankard(event.getResult()))
      event.setResult(null);
  }

  // No crafting result when a big tankard is in the grid or would come out.
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onTankardRepairCraft(PrepareItemCraftEvent event) {
    boolean tankard = items.isBigTankard(event.getInventory().getResult());

    // A tankard in any slot of the grid clears the result, as does one in the result slot.
    for (ItemStack in : event.getInventory().getMatrix())
      tankard |= items.isBigTankard(in);

    if (tankard) event.getInventory().setResult(null);
  }

  // ---- buying a round ----

  /**
   * Sneak-using a known brew buys a round; a failed brew is thrown instead.
   * Sneaking at a barrel or cauldron is left alone.
   *
   * @param event Right-click with an item.
   */
  @EventHandler(priority = EventPriority.HIGH)
  public void onUseMug(PlayerInteractEvent event) {
    if (!settings.enabled()) return;

    // Off-hand and hand both fire; one round per click.
    if (event.getHand() != EquipmentSlot.HAND) return;

    Action action = event.getAction();
    if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;

    Player p = event.getPlayer();

    // Ignore item use while a giving is pending.
    if (givings.containsKey(p.getUniqueId())) {
      // Only using the held item is denied; the event itself is not cancelled.
      event.setUseItemInHand(Event.Result.DENY);

      return;
    }

    ItemStack hand = event.getItem();
    BrewItems.Wort mug = items.mugOf(hand);

    // Only a sneaking player holding a drink reaches the journal check.
    if (mug == null || !p.isSneaking()) return;

    // Barrels and cauldrons are handled elsewhere.
    Block clicked = event.getClickedBlock();

    // Every cauldron material name ends in CAULDRON, so one test covers water, lava and
    // powder-snow cauldrons.
    if (clicked != null
        && (clicked.getType() == Material.BARREL || clicked.getType().name().endsWith("CAULDRON")))
      return;

    Journal.View view = journal(p.getUniqueId()).view(mug.brew(), settings.book());

    // A failed brew is thrown and a known one poured as a round; a brew the journal doesn't know
    // leaves the event untouched.
    if (view.sight() == Journal.Sight.FAILED) {
      event.setCancelled(true);

      throwFailed(p, hand, mug);
    } else if (view.known()) {
      event.setCancelled(true);

      round(p, mug, view.recipe());
    }
  }

  private void round(Player p, BrewItems.Wort mug, Recipe recipe) {
    // Brews with a power can't be given as a round.
    if (recipe.hasPower()) {
      p.sendMessage(line(msg(p, "brewery.round-power")));

      deny(p);

      return;
    }

    int r = settings.extras().roundRadius();
    List<Player> drinkers = new ArrayList<>();

    // Counts players in the same world within roundRadius, compared on squared distance, so r = 8
    // admits anyone within 64; the giver is always in range and spectators never count.
    for (Player other : p.getWorld().getPlayers())
      if (other.getGameMode() != GameMode.SPECTATOR
          && other.getLocation().distanceSquared(p.getLocation()) <= (double) r * r)
        drinkers.add(other);

    // A cost of zero means there is nobody to serve.
    int cost = BrewRules.roundCost(drinkers.size(), settings.extras().roundMugs());

    if (cost == 0) {
      p.sendMessage(line(msg(p, "brewery.round-nobody")));

      deny(p);

      return;
    }

    // Not enough mugs: refuse rather than take some.
    if (countMugs(p, mug.brew()) < cost) {
      p.sendMessage(line(msg(p, "brewery.round-short", Map.of("count", Integer.toString(cost)))));

      deny(p);

      return;
    }

    // Mugs are taken only after the count check, so the giver pays the full cost or nothing.
    takeMugs(p, mug.brew(), cost);

    for (Player other : drinkers) {
      // The giver's own share counts as drinking their own mug; everyone else tastes it.
      drinkAs(other, mug, other.equals(p));

      other.sendMessage(
          line(
              msg(
                  other,
                  "brewery.round-drunk",
                  Map.of("player", p.getName(), "beer", look(other, mug.brew()).name()))));
    }

    p.getWorld().playSound(p.getLocation(), Sound.ENTITY_GENERIC_DRINK, 1.0F, 0.9F);

    p.sendMessage(
        line(
            msg(
                p,
                "brewery.round-given",
                Map.of("count", Integer.toString(drinkers.size()), "mugs", Integer.toString(cost)))));
  }

  // Mugs of this brew in storage; a big tankard counts its portions.
  private int countMugs(Player p, String brew) {
    int n = 0;

    // Only storage slots are counted, so armour and off-hand stacks never pay for a round.
    for (ItemStack s : p.getInventory().getStorageContents()) {
      BrewItems.Wort m = items.mugOf(s);

      // A stack of three mugs counts as 3, while a big tankard counts its stored portions whatever
      // its stack size.
      if (m != null && m.brew().equals(brew)) n += items.isBigTankard(s) ? m.mugs() : s.getAmount();
    }

    return n;
  }

    /**
     * Take {@code n} drams of one beer from the player's storage, handing the
     * empty containers back. The held slot goes first.
     */
    private void takeMugs(Player p, String brew, int n) {
        int left = n;
        int held = p.getInventory().getHeldItemSlot();
        ItemStack[] contents = p.getInventory().getStorageContents();
        List<Integer> order = new ArrayList<>();
        order.add(held);
        for (int i = 0; i < contents.length; i++) if (i != held) order.add(i);
        for (int i : order) {
            if (left <= 0) break;
            ItemStack s = contents[i];
            BrewItems.Wort m = items.mugOf(s);
            if (m == null || !m.brew().equals(brew)) continue;
            if (items.isBigTankard(s)) {
                int poured = BigTankard.take(m.mugs(), left);
                p.getInventory().setItem(i, bigAfter(p, m, m.mugs() - poured, marks.originOf(s)));
                left -= poured;
                continue;
            }
            int taken = Math.min(left, s.getAmount());
            ItemStack back = items.containerOf(s);
            s.setAmount(s.getAmount() - taken);
            p.getInventory().setItem(i, s.getAmount() <= 0 ? null : s);
            left -= taken;
            for (int k = 0; k < taken; k++) giveOrDrop(p, back.clone());
        }
    }

    private void throwFailed(Player p, ItemStack hand, BrewItems.Wort mug) {
        ItemStack splash = new ItemStack(org.bukkit.Material.SPLASH_POTION);
        PotionMeta meta = (PotionMeta) splash.getItemMeta();
        meta.setColor(org.bukkit.Color.fromRGB(RecipeBook.UNKNOWN_RGB));
        splash.setItemMeta(meta);
        ThrownPotion thrown = p.launchProjectile(ThrownPotion.class);
        thrown.setItem(splash);
        thrown.getPersistentDataContainer().set(thrownKey, PersistentDataType.BYTE, (byte) 1);
        if (items.isBigTankard(hand)) {
            p.getInventory().setItemInMainHand(
                    bigAfterOne(p, mug, mug.mugs(), marks.originOf(hand)));
        } else {
            hand.setAmount(hand.getAmount() - 1);
            p.getInventory().setItemInMainHand(hand.getAmount() <= 0 ? null : hand);
        }
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_SPLASH_POTION_THROW, 0.8f, 0.8f);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSplash(PotionSplashEvent event) {
        if (!event.getPotion().getPersistentDataContainer().has(thrownKey)) return;
        int ticks = settings.extras().throwSeconds() * 20;
        Player thrower = event.getPotion().getShooter() instanceof Player s ? s : null;

        // Players the thrower may not hurt are spared; everyone else hit
        // gets nausea and slowness scaled by the splash intensity.
        for (LivingEntity hit : new ArrayList<>(event.getAffectedEntities())) {
            if (hit instanceof Player victim && thrower != null && !host.mayHurt(thrower, victim)) {
                event.setIntensity(hit, 0);
                continue;
            }
            double intensity = event.getIntensity(hit);
            int t = Math.max(20, (int) Math.round(ticks * intensity));
            hit.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, t, 0));
            hit.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, t, 0));
        }
    }

    // --- giving another the cup ----------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onOffer(PlayerInteractEntityEvent event) {
        if (!settings.enabled()) return;
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!(event.getRightClicked() instanceof Player target)) return;
        Player giver = event.getPlayer();
        ItemStack hand = giver.getInventory().getItemInMainHand();
        if (items.mugOf(hand) == null) return;
        event.setCancelled(true);

        long now = System.currentTimeMillis();
        Giving running = givings.get(giver.getUniqueId());
        if (running != null && running.target.equals(target.getUniqueId())) {
            running.state.touch(now);
            return;
        }
        if (target.equals(giver) || target.getGameMode() == GameMode.SPECTATOR
                || giver.getGameMode() == GameMode.SPECTATOR) return;
        boolean busy = target.isHandRaised();
        for (Giving g : givings.values()) busy |= g.target.equals(target.getUniqueId());
        if (busy) {
            giver.sendActionBar(line(msg(giver, "brewery.give-busy",
                    Map.of("player", target.getName()))));
            return;
        }
        givings.put(giver.getUniqueId(),
                new Giving(target.getUniqueId(),
                        new GiveWine(now, settings.extras().giveDrinkMillis()),
                        hand.asOne()));
        if (givingTask == null) {
            givingTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickGivings, 2L, 2L);
        }
    }

    private void tickGivings() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Giving> e : new ArrayList<>(givings.entrySet())) {
            Player giver = Bukkit.getPlayer(e.getKey());
            Giving g = e.getValue();
            Player target = Bukkit.getPlayer(g.target);
            boolean ok = giver != null && target != null
                    && giver.isOnline() && target.isOnline()
                    && giver.getWorld().equals(target.getWorld())
                    && giver.getLocation().distanceSquared(target.getLocation()) <= 9.0
                    && g.mug.isSimilar(giver.getInventory().getItemInMainHand())
                    && target.equals(giver.getTargetEntity(4));
            GiveWine.State state = g.state.tick(now, ok);
            if (state == GiveWine.State.RUNNING) {
                String bar = BrewRules.gauge(g.state.progress(now), 12);
                giver.sendActionBar(line(msg(giver, "brewery.give-progress",
                        Map.of("player", target.getName(), "bar", bar))));
                target.sendActionBar(line(msg(target, "brewery.give-progress-target",
                        Map.of("player", giver.getName(), "bar", bar))));
                continue;
            }
            givings.remove(e.getKey());
            if (state == GiveWine.State.DONE) give(giver, target);
            else if (giver != null) giver.sendActionBar(line(msg(giver, "brewery.give-cancelled")));
        }
        if (givings.isEmpty() && givingTask != null) {
            givingTask.cancel();
            givingTask = null;
        }
    }

    private void give(Player giver, Player target) {
        ItemStack hand = giver.getInventory().getItemInMainHand();
        BrewItems.Wort mug = items.mugOf(hand);
        if (mug == null || mug.mugs() <= 0) return;
        if (!drinkAs(target, mug, false)) {
            giver.sendMessage(line(msg(giver, "brewery.give-refused",
                    Map.of("player", target.getName()))));
            return;
        }
        if (items.isBigTankard(hand)) {
            int remaining = BigTankard.afterSip(mug.mugs());
            giver.getInventory().setItemInMainHand(
                    bigAfter(giver, mug, remaining, marks.originOf(hand)));
            sayBigLeft(giver, remaining);
        } else {
            ItemStack left = items.containerOf(hand);
            hand.setAmount(hand.getAmount() - 1);
            giver.getInventory().setItemInMainHand(hand.getAmount() <= 0 ? null : hand);
            giveOrDrop(giver, left);
        }
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_GENERIC_DRINK, 1f, 1f);
        String stars = BrewRules.starBar(mug.quality());
        target.sendMessage(line(msg(target, "brewery.give-target",
                Map.of("player", giver.getName(),
                        "beer", look(target, mug.brew()).name(), "stars", stars))));
        giver.sendMessage(line(msg(giver, "brewery.give-giver",
                Map.of("player", target.getName(),
                        "beer", look(giver, mug.brew()).name(), "stars", stars))));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuitGiving(org.bukkit.event.player.PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        givings.remove(id);
        givings.values().removeIf(g -> g.target.equals(id));
    }

    // --- the horn of the brewery -----------------------------------------

    /**
     * Answer a horn wave. If enough loaded barrels in the town hold beer that
     * can be drawn, every participant online gets regeneration.
     */
    public void waveHorn(String townId, Collection<UUID> participants) {
        int seconds = settings.extras().moraleRegenSeconds();
        if (!settings.enabled() || seconds <= 0 || townId == null) return;
        long now = System.currentTimeMillis();
        int ready = 0;
        for (Map.Entry<String, Cask> e : casks.entrySet()) {
            Block block = blockAt(e.getKey());
            Cask cask = e.getValue();
            if (block == null || !loaded(block) || cask.empty()) continue;
            if (!cask.drawable(now, fermentOf(block, cask), ageOf(block))) continue;
            DrinkTown town = host.townAt(block.getLocation());
            if (town != null && townId.equals(town.id())) ready++;
        }
        if (ready < settings.extras().moraleBarrels()) return;
        for (UUID id : participants) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, seconds * 20, 0));
                p.sendActionBar(line(msg(p, "brewery.morale",
                        Map.of("count", Integer.toString(ready)))));
            }
        }
    }

    // --- the tavern -------------------------------------------------------

    public void spawnTavernKeeper(Player admin) {
        Villager keeper = admin.getWorld().spawn(admin.getLocation(), Villager.class, v -> {
            v.setAI(false);
            v.setInvulnerable(true);
            v.setPersistent(true);
            v.setRemoveWhenFarAway(false);
            v.setCollidable(false);
            v.customName(line(messages.msg("brewery.tavern-name")));
            v.setCustomNameVisible(true);
            v.getPersistentDataContainer().set(tavernKey, PersistentDataType.BYTE, (byte) 1);
        });
        keeper.setRotation(admin.getLocation().getYaw() + 180f, 0f);
        dressKeeper(keeper);
    }

    private void dressKeeper(Entity keeper) {
        host.dressTavernKeeper(keeper);
    }

    public boolean removeTavernKeeper(Player admin) {
        for (Entity e : admin.getNearbyEntities(6, 6, 6)) {
            if (e.getPersistentDataContainer().has(tavernKey)) {
                e.remove();
                return true;
            }
        }
        return false;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTavern(PlayerInteractEntityEvent event) {
        if (!event.getRightClicked().getPersistentDataContainer().has(tavernKey)) return;
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND || !settings.enabled()) return;
        openTavern(event.getPlayer(), null);
    }

    /** The tavern keeper never transforms. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTavernTransform(org.bukkit.event.entity.EntityTransformEvent event) {
        if (event.getEntity().getPersistentDataContainer().has(tavernKey)) event.setCancelled(true);
    }

    public void openTavernFor(Player p) { openTavern(p, null); }

    public void openTavernFor(Player p, Object employer) {
        TavernMove move = host.tavernMove();
        openTavern(p, employer != null && move != null && move.mayMove(p, employer) ? employer : null);
    }

    private void openTavern(Player p, Object moveTown) {
        TavernMenu menu = new TavernMenu(p, moveTown);
        Inventory inv = Bukkit.createInventory(menu,
                menu.hasMove() ? TavernMenu.SIZE_WITH_MOVE : TavernMenu.SIZE,
                packTitle(p, "brewery.tavern-title",
                        menu.hasMove() ? "" : ""));
        menu.attach(inv);
        drawTavern(menu);
        p.openInventory(inv);
        p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_TRADE, 0.8f, 1f);
    }

    private void drawTavern(TavernMenu menu) {
        Inventory inv = menu.getInventory();
        Player p = menu.viewer;
        if (BreweryPack.enabled()) inv.clear(); else frame(inv, inv.getSize());

        int price = settings.extras().tavernPrice();
        boolean left = journal(p.getUniqueId()).nextRumor(settings.book(), n -> 0) != null;
        boolean money = p.getInventory().containsAtLeast(new ItemStack(Material.EMERALD), price);
        String reason = !left ? msg(p, "brewery.tavern-nothing")
                : msg(p, "brewery.tavern-no-money", Map.of("price", Integer.toString(price)));
        inv.setItem(TavernMenu.SLOT_BUY, button(left && money, Material.EMERALD,
                msg(p, "brewery.tavern-buy", Map.of("price", Integer.toString(price))),
                List.of(line(msg(p, "brewery.tavern-buy-lore"))), reason));
        drawDaily(inv, p);
        inv.setItem(TavernMenu.SLOT_JOURNAL, decorate(new ItemStack(Material.WRITABLE_BOOK),
                line(msg(p, "brewery.journal-button")),
                List.of(line(msg(p, "brewery.journal-button-lore")))));

        // The sale panel, with what is left of today's sales allowance.
        BrewSettings.Tavern t = settings.tavern();
        Journal mine = journal(p.getUniqueId());
        int salesLeft = t.allowance(mine.salesOn(today()), Integer.MAX_VALUE);
        inv.setItem(TavernMenu.SLOT_SELL, button(salesLeft > 0, Material.EMERALD_BLOCK,
                msg(p, "brewery.tavern-sell"),
                List.of(line(msg(p, "brewery.tavern-sell-lore-1")),
                        line(msg(p, "brewery.tavern-sell-lore-2",
                                Map.of("star", Integer.toString(t.pricePerStar())))),
                        line(msg(p, "brewery.tavern-sell-left",
                                Map.of("left", Integer.toString(salesLeft),
                                        "max", Integer.toString(t.maxSalesPerDay()))))),
                msg(p, "brewery.tavern-sell-limit")));

        if (menu.hasMove()) {
            TavernMove move = host.tavernMove();
            inv.setItem(move.slot(), move.item(p));
        }
    }

    private static String today() { return LocalDate.now().toString(); }

    /**
     * Sell one mug, or the whole stack, to the tavern for emeralds, priced by
     * the recipe and the stars the journal can vouch for.
     */
    private void sell(Player p, Inventory from, int slot, boolean all) {
        ItemStack stack = from.getItem(slot);
        BrewItems.Wort mug = items.mugOf(stack);
        if (mug == null) return;
        if (items.isBigTankard(stack)) {
            p.sendMessage(line(msg(p, "brewery.big-tankard-tavern")));
            deny(p);
            return;
        }
        if (marks.originOf(stack) != 0) {
            p.sendMessage(line(msg(p, "brewery.tavern-refuse-generated")));
            deny(p);
            return;
        }
        Journal j = journal(p.getUniqueId());
        Journal.View view = j.view(mug.brew(), settings.book());
        if (!view.known()) {
            p.sendMessage(line(msg(p, view.sight() == Journal.Sight.FAILED
                    ? "brewery.tavern-refuse-failed" : "brewery.tavern-refuse-unknown")));
            deny(p);
            return;
        }
        // Stars are capped by how well the journal knows the recipe.
        int stars = view.match().cap(mug.quality());
        int price = settings.tavern().price(view.recipe(), stars, mug.grandCru());
        if (price <= 0) {
            p.sendMessage(line(msg(p, "brewery.tavern-refuse-unknown")));
            deny(p);
            return;
        }

        // The same daily allowance the sale panel shows.
        int n = settings.tavern().allowance(j.salesOn(today()), all ? stack.getAmount() : 1);
        if (n <= 0) {
            p.sendMessage(line(msg(p, "brewery.tavern-sell-limit")));
            deny(p);
            return;
        }

        ItemStack back = items.containerOf(stack);
        stack.setAmount(stack.getAmount() - n);
        from.setItem(slot, stack.getAmount() <= 0 ? null : stack);
        j.recordSales(today(), n);
        journalsDirty = true;
        for (int k = 0; k < n; k++) giveOrDrop(p, back.clone());
        for (int emeralds = price * n; emeralds > 0; ) {
            int part = Math.min(64, emeralds);
            giveOrDrop(p, new ItemStack(Material.EMERALD, part));
            emeralds -= part;
        }
        p.sendMessage(line(msg(p, "brewery.tavern-sold", Map.of(
                "count", Integer.toString(n),
                "beer", look(p, mug.brew()).name(),
                "price", Integer.toString(price * n)))));
        p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_YES, 0.8f, 1.1f);
    }

    private void onTavernClick(InventoryClickEvent event, TavernMenu menu) {
        event.setCancelled(true);
        Player p = menu.viewer;

        // Clicks out of the menu reach the player's own bag: that is where
        // the beer to be sold comes from.
        if (event.getClickedInventory() != null && event.getClickedInventory() != menu.getInventory()) {
            if (items.mugOf(event.getCurrentItem()) != null) {
                sell(p, event.getClickedInventory(), event.getSlot(), event.isShiftClick());
                drawTavern(menu);
            }
            return;
        }
        if (event.getClickedInventory() != menu.getInventory()) return;

        TavernMove move = host.tavernMove();
        if (menu.hasMove() && move != null && event.getSlot() == move.slot()) {
            if (move.lift(p, menu.moveTown)) p.closeInventory();
            return;
        }
        if (event.getSlot() == TavernMenu.SLOT_JOURNAL) {
            Bukkit.getScheduler().runTask(plugin, () -> openJournal(p, p.getUniqueId()));
            return;
        }
        if (event.getSlot() == TavernMenu.SLOT_DAILY) {
            buyDaily(p);
            drawTavern(menu);
            return;
        }
        if (event.getSlot() != TavernMenu.SLOT_BUY) return;

        int price = settings.extras().tavernPrice();
        Journal j = journal(p.getUniqueId());
        Random random = new Random();
        Journal.Rumor rumor = j.nextRumor(settings.book(), random::nextInt);
        if (rumor == null) {
            p.sendMessage(line(msg(p, "brewery.tavern-nothing-chat")));
            deny(p);
            return;
        }
        if (!p.getInventory().containsAtLeast(new ItemStack(Material.EMERALD), price)) {
            deny(p);
            return;
        }
        p.getInventory().removeItem(new ItemStack(Material.EMERALD, price));
        j.addRumor(rumor);
        journalsDirty = true;
        p.sendMessage(line(msg(p, "brewery.tavern-says",
                Map.of("rumor", rumorText(p, rumor)))));
        p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_YES, 0.8f, 1f);
        drawTavern(menu);   // the slot turns to "nothing more" when the book is empty
    }

    /*
     * Runs the tavern and drinking side of the brewery for online players, keeping per-player
     * drunkenness, discovery journals and hangover end times in memory. Tavern code builds the
     * daily-beer slot, sells it for emeralds and renders rumour and ranking text from the current
     * recipe book. Once startDrunkTask has scheduled it, a repeating task decays drunkenness, caches
     * each player's tier in chatTiers and applies random drunk effects. Event handlers then use that
     * state: chat is garbled from the cached tier, melee can miss, and hungover players are blinded by
     * nearby blasts, bells or damage.
     *
     * The brewery and tavern: discovery journals, the daily beer, rumours, drunkenness and hangovers.
     *
     * <p>Threading: the {@code chatTiers} map is read off the server thread by the async chat
     * listener, hence the concurrent map.
     */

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
        inv.setItem(TavernMenu.SLOT_DAILY, daily);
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
        return decorate(mugIcon(r == null ? RecipeBook.UNKNOWN_RGB : r.rgb(), named),
                line(msg(p, group.complete() ? "brewery.journal-rumor-full" : "brewery.journal-rumor")),
                ink(List.of(
                        line(msg(p, "brewery.journal-rumor-beer",
                                Map.of("beer", beer, "aromas", combo.toString()))),
                        line("&8" + family))));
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

    private final java.util.Random drunkRandom = new java.util.Random();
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
                // Lava is looked for in the target block itself and in the landing block, drop
                // blocks beneath it.
                boolean lava = to.getRelative(org.bukkit.block.BlockFace.DOWN, drop)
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
                .clickEvent(ClickEvent.runCommand("/brew hud test"))
                .hoverEvent(HoverEvent.showText(line(msg(p, "brewery.hud-tip-hover")))));
    }

    /*
     * Runs the brewing side of the game as a Bukkit listener. Per-vessel state (worts, casks, locks,
     * gauge entities) is keyed by a world:x:y:z spot string, and per-player state (drunkenness,
     * journals, hangover end times, chat tiers, wheat-hint times) is keyed by UUID. Commands and event
     * handlers read the current BrewSettings and change these maps. Journal edits only set
     * journalsDirty, and cask edits call changed(). Player-facing text goes through msg, which looks
     * up a key for the reading player, and then through line, which turns it into a Component.
     */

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

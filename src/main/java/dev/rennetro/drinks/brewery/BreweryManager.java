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
import dev.rennetro.drinks.host.DrinkHost;
import dev.rennetro.drinks.text.DrinkMessages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * All state lives in plain maps and fields; chatTiers is the only concurrent map and chatPrank the
 * only volatile field.
 */
public final class BreweryManager implements Listener {

    /**
     * Per-player chug state; shutdown cancels chugTask and then clears this map.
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
        final GiveDrink state;
        final ItemStack mug;

        Giving(UUID target, GiveDrink state, ItemStack mug) {
            this.target = target;
            this.state = state;
            this.mug = mug;
        }

    }

    /**
     * Cleared on shutdown right after the drunk task is cancelled.
     */
    private final Map<UUID, DrunkRules.Tier> chatTiers = new ConcurrentHashMap<>();
    /** When each player's hangover ends, in epoch milliseconds. */
    private final Map<UUID, Long> hangoverEnds = new HashMap<>();
    /**
     * Started by startDrunkTask in start before the enabled check, so it runs even with the
     * brewery off; shutdown cancels it and sets it back to null.
     */
    private BukkitTask drunkTask;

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
     */
    private final NamespacedKey displayTag;
    private final NamespacedKey liquidTag;

    /** The recipe keys, held so the recipes can be removed again. */
    private final NamespacedKey furnaceKey;
    private final NamespacedKey smokerKey;
    private final NamespacedKey mugRecipeKey;
    private final NamespacedKey bigRecipeKey;

    /** The drink powers, reading the brewery's settings. */
    private final PowerManager powers;

    /** Moonshine, with its own manager and store. */
    private final VodkaManager vodka;

    /**
     * Starts at the defaults so the settings supplier given to PowerManager returns a value before
     * start reads the config; start replaces it.
     */
    private BrewSettings settings = BrewSettings.defaults();

    /** Cauldrons with a brew in them, by spot. */
    private final Map<String, BrewItems.Wort> worts = new LinkedHashMap<>();
    /** Barrels holding something, by spot. */
    private final Map<String, Cask> casks = new LinkedHashMap<>();

    /** The floating labels and liquid tops by spot, so shutdown can clear them. */
    private final Map<String, UUID> displays = new HashMap<>();
    /**
     * Entity ids of the liquid surfaces by spot; the tick removes any whose spot has no wort and
     * is not brewing this tick.
     */
    private final Map<String, UUID> liquids = new HashMap<>();
    /**
     * Spots in this map keep their label in the tick even when they hold neither a wort nor a
     * cask.
     */
    private final Map<String, UUID> locks = new HashMap<>();
    /**
     * Per-player drunkenness; tickDrunkenness decays each online player's entry and drops it once
     * it is forgettable.
     */
    private final Map<UUID, Drunkenness> drunk = new HashMap<>();
    /** Breaks waiting for confirmation, by player. */
    private final Map<UUID, PendingBreak> pendingBreaks = new HashMap<>();

    /** Every player's journal, loaded from the store at startup. */
    private final Map<UUID, Journal> journals = new HashMap<>();
    private final Set<String> unknownEffects = new HashSet<>();

    /** Dressed spots, saved with the brewery state. */
    private final Set<String> dressed = new LinkedHashSet<>();
    /**
     * Reads the live casks map on every call, so callers always see the current cask at a spot.
     */
    private final Function<String, Cask> caskAtSpot = spot -> casks.get(spot);
    /**
     * Overlay display entities by spot; shutdown removes each entity and clears the map.
     */
    private final Map<String, UUID> overlays = new HashMap<>();
    /** Facings by spot, saved with the brewery state. */
    private final Map<String, Integer> facings = new HashMap<>();
    private final Random stirRandom = new Random();
    private final Map<UUID, Long> wheatHinted = new HashMap<>();
    /** The gauge display entities, by spot. */
    private final Map<String, UUID> gauges = new HashMap<>();
    /**
     * Pending hand-overs by player; shutdown cancels givingTask first, then clears this map.
     */
    private final Map<UUID, Giving> givings = new HashMap<>();
    private final Map<UUID, JournalChapter> lastChapter = new HashMap<>();
    private BukkitTask givingTask;
    /**
     * Like the other keys, namespaced to this plugin and built in the constructor.
     */
    private final NamespacedKey thrownKey;
    private final NamespacedKey tavernKey;
    /** Marks overlay displays. */
    private final NamespacedKey overlayTag;

    /**
     * Stays null when the brewery is disabled, since start returns before scheduling it.
     */
    private BukkitTask tick;
    /** True after a brew changed and is waiting to be saved. */
    private boolean dirty;
    /** True after a journal changed and is waiting to be saved. */
    private boolean journalsDirty;

    /**
     * Counts ticks while something is dirty; save resets it to zero.
     */
    private int secondsSinceSave;
    /** A chat mask registered from outside, returning the text to show. */
    private volatile BiFunction<UUID, String, String> chatPrank;

    /** A break waiting for confirmation: the spot and when it happened. */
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
        return new BrewItems.Look(msg(reader, key), items.text().part(key), 0x8C7A5B, view.sight(), null, 5);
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
                    liquid(menu.spot, menu.block, "BROWN_CONCRETE_POWDER", 0x8C7A5B);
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

}

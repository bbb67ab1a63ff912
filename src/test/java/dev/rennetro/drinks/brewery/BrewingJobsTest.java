/*
 * Drives the brewery end to end through StandinServer. Each test starts a server in a fresh JUnit
 * temp folder, joins players, places blocks and sends the commands, clicks, uses and ticks a
 * player would, then checks the printed replies and the world and inventory through the Bukkit
 * API. Saved state is set up by writing brewery.json and config.yml before start. Persistence is
 * checked by stopping and starting again on the same folder. Helpers at the end stock a player,
 * run a whole brew through the cauldron menu and fire events straight into the plugin manager.
 */
package dev.rennetro.drinks.brewery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennetro.tavernvine.TavernVinePlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** The brewery's brewing and drinking jobs, driven on the stand-in server as players would. */
class BrewingJobsTest {
    /**
     * A name-based (version 3) UUID of this string, the form an offline-mode server gives a player
     * called Alice. So saved entries whose brewer is this id belong to the Alice who joins, which
     * the ownership checks below rely on.
     */
    private static final String ALICE =
            UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)).toString();

    /** Alice's wort in the cauldron at 2 65 0 and her aged cask in the barrel at 4 65 0. */
    private static final String WORT_AND_CASK = "{\"cauldrons\": [{\"spot\": \"world:2:65:0\", \"brew\": "
            + "\"SWEET_BERRIES\", \"quality\": 3, \"mugs\": 6, \"brewer\": \"" + ALICE + "\"}], \"barrels\": ["
            + cask(4, "SWEET_BERRIES", 0) + "]}";

    /**
     * JUnit gives each test a new folder. Starting again on the same folder sees what the earlier
     * server wrote.
     */
    @TempDir
    File run;

    @Test
    void brewCommandVerbsGatesAndCompletion() throws Exception {
        StandinServer s = StandinServer.start(run);
        s.run("join Alice op");
        s.run("join Bob");
        // Bob is not op, so each admin verb, and the unknown "what", gets only the usage line for
        // the four player verbs.
        for (String verb : List.of("give", "skip", "stick", "discover Bob all", "forget Bob", "sobre", "what")) {
            assertTrue(s.run("Bob /brew " + verb).contains("Usage: /brew [carnet] | top | hud | vodka [livre]"), verb);
        }
        assertEquals("completions: [carnet, top, hud, vodka]", s.run("tab Bob /brew ").strip());
        // An op's completion for forget offers "all" and then the online player names.
        assertEquals("completions: [all, Alice, Bob]", s.run("tab Alice /brew forget ").strip());
        assertTrue(s.run("tab Alice /brew discover Bob fu").contains("[fury]"));
        assertTrue(s.run("Alice /brew discover Bob fury").contains("Bob learned 1 recipe(s)."));
        assertTrue(s.run("Alice /brew discover all nope").contains("Unknown recipe: nope"));
        // The single discovery made Bob the only entry on the leaderboard, even when the console
        // asks.
        assertTrue(s.run("console /brew top").contains("1. Bob - 1 beers"));
        s.run("Bob /brew carnet Alice");
        assertTrue(s.run("view Bob").contains("Journal of Bob"));
        s.run("Alice /brew carnet Bob");
        assertTrue(s.run("view Alice").contains("Beers known: 1/70 | Journal of Bob"));
        // Forgetting clears Bob's journal, which also empties the leaderboard checked next.
        assertTrue(s.run("Alice /brew forget Bob").contains("Bob's journal was cleared."));
        assertTrue(s.run("Alice /brew top").contains("No one has brewed yet."));
        assertTrue(s.run("Alice /brew give").contains("Given 72 aromas."));
        assertTrue(s.run("inv Alice").contains("12 WHEAT \"Malt\""));
        assertTrue(s.run("Alice /brew stick").contains("Master stick given."));
        // Nothing in view is a barrel with beer, so skip only answers with a hint.
        assertTrue(s.run("Alice /brew skip").contains("Look at a barrel with beer in it."));
        s.stop();

        // The second server runs in a subfolder whose config turns the brewery off before start.
        // Every /brew reply should then be the disabled notice.
        File other = new File(run, "off/plugins/TavernVine");
        other.mkdirs();
        Files.writeString(new File(other, "config.yml").toPath(), "brewery:\n  enabled: false\n");
        s = StandinServer.start(new File(run, "off"));
        s.run("join Alice op");
        assertTrue(s.run("Alice /brew top").contains("The brewery is disabled on this server."));
        s.stop();
    }

    @Test
    void recipesAndSavedWortsAndCasksLastAcrossRestarts() throws Exception {
        StandinServer s = StandinServer.start(run);
        List<NamespacedKey> keys = new ArrayList<>();
        for (String key : List.of("brew_malt_furnace", "brew_malt_smoker", "brew_empty_mug", "brew_big_tankard")) {
            keys.add(new NamespacedKey(s.plugin(), key));
        }
        // The four recipes exist while the server runs and are gone after stop.
        keys.forEach(k -> assertNotNull(Bukkit.getRecipe(k), k.toString()));
        Player alice = stock(s);
        brew(s, alice);
        // Slot 40 of the cauldron menu pours the finished wort into the barrel at 4 65 0.
        s.run("click Alice 40"); // into the barrel
        s.run("set 2 65 0 WATER_CAULDRON level=3");
        stock(s);
        // The cauldron is refilled and a second wort is brewed but not poured, so one saved cask
        // and one saved wort cross the restart.
        brew(s, alice); // this wort stays in the cauldron
        s.stop();
        keys.forEach(k -> assertNull(Bukkit.getRecipe(k), k.toString()));

        s = StandinServer.start(run);
        s.run("join Alice op");
        // The saved wort and cask are keyed by spot, so the same blocks are placed at those
        // coordinates before they are opened.
        s.run("set 2 64 0 CAMPFIRE lit=true");
        s.run("set 2 65 0 WATER_CAULDRON level=3");
        s.run("set 4 65 0 BARREL");
        s.run("use Alice 4 65 0");
        assertTrue(s.run("view Alice").contains("\"6/6 mugs\""));
        s.run("close Alice");
        s.run("use Alice 2 65 0");
        String cauldron = s.run("view Alice");
        // The reopened cauldron still shows the waiting wort's quality and asks for it to be taken
        // before a new brew.
        assertTrue(cauldron.contains("Quality: ") && cauldron.contains("Bottle or pour the waiting wort first"), cauldron);
        s.stop();
    }

    @Test
    void cauldronMenuStirsAWortThenPoursOrBucketsIt() throws Exception {
        StandinServer s = StandinServer.start(run);
        Player alice = stock(s);
        s.run("set 7 65 0 BARREL");
        s.run("use Alice 2 65 0");
        // The menu's slot 31 shows a lime pane as soon as Alice opens it.
        assertEquals(Material.LIME_STAINED_GLASS_PANE, top(alice, 31)); // the cell to stop on
        s.run("join Bob");
        // While Alice has the cauldron open, a second player is turned away.
        assertTrue(s.run("use Bob 2 65 0").contains("Alice is using this right now."));
        String stirred = brew(s, alice);
        assertTrue(stirred.contains("Green! (stir 3/3)") && stirred.contains("The wort is ready"), stirred);
        assertTrue(s.run("click Alice 40").contains("Poured 6 mugs into the barrel."));
        // Pouring leaves a plain, empty cauldron.
        assertEquals(Material.CAULDRON, block(2, 65, 0).getType());

        // The next wort finds the barrel full and the other one out of reach: it goes into a bucket.
        s.run("set 2 65 0 WATER_CAULDRON level=3");
        stock(s);
        brew(s, alice);
        // The barrel at 4 65 0 already holds the first wort, and the one at 7 65 0 is five blocks
        // from the cauldron. So this pour finds no barrel.
        assertTrue(s.run("click Alice 40").contains("No barrel within 4 blocks."));
        s.run("give Alice BUCKET");
        assertTrue(s.run("click Alice 42").contains("Wort poured into your bucket."));
        assertEquals(Material.CAULDRON, block(2, 65, 0).getType());
        s.run("close Alice");
        // first gives the inventory index of the bucket, which now holds the wort, so using the
        // barrel pours from it.
        s.run("hold Alice " + alice.getInventory().first(Material.BUCKET));
        assertTrue(s.run("use Alice 7 65 0").contains("Poured 6 mugs into the barrel."));
        assertFalse(alice.getInventory().getItemInMainHand().hasItemMeta()); // a plain bucket again
        s.stop();
    }

    @Test
    void caskAgesThenDrawsMugsTankardsChugsAndEmpties() throws Exception {
        // The cask at 4 started fermenting just now; the one at 6 started at time 0, so it has
        // long finished. Chugging is set to 600 ms.
        StandinServer s = startWith("{\"barrels\": [" + cask(4, "SWEET_BERRIES", System.currentTimeMillis())
                + ", " + cask(6, "SWEET_BERRIES", 0) + "]}", "brewery:\n  chug-millis: 600\n");
        s.run("join Alice op");
        s.run("join Bob");
        s.run("set 4 65 0 BARREL");
        s.run("set 6 65 0 BARREL");
        Player alice = Bukkit.getPlayerExact("Alice");
        BrewItems items = brewery(s).items();
        alice.getInventory().setItem(0, items.emptyMug(2));
        alice.getInventory().setItem(1, items.masterStick(alice));
        alice.getInventory().setItem(2, items.emptyBigTankard(alice, 1, 3));
        assertTrue(s.run("use Alice 4 65 0").contains("The beer isn't ready yet."));
        s.run("hold Alice 1");
        // With the master stick, each use moves the cask one phase on: first past fermentation,
        // then past ageing.
        assertTrue(s.run("use Alice 4 65 0").contains("Fermentation done."));
        assertTrue(s.run("use Alice 4 65 0").contains("The beer is fully aged."));
        s.run("hold Alice 0");
        // The stack of two empty mugs yields one filled mug.
        assertTrue(s.run("use Alice 4 65 0").contains("You drew 1 mug(s)."));
        s.run("hold Alice 2");
        // The empty big tankard takes three mugs at once.
        assertTrue(s.run("use Alice 4 65 0").contains("Big tankard filled: 3/3"));
        assertTrue(s.run("use Bob 4 65 0").contains("You can look, but this belongs to Alice."));
        // Clicking the menu's draw slot is refused to a non-owner just as using the block is.
        assertTrue(s.run("click Bob 38").contains("You can look, but this belongs to Alice."));
        s.run("close Bob");
        s.run("hold Alice 8");
        s.run("use Alice 4 65 0");
        // 6 mugs, less 1 drawn and 3 for the tankard, leaves 2.
        assertTrue(s.run("view Alice").contains("\"2/6 mugs\""));
        assertTrue(s.run("click Alice 39").contains("You drew 1 mug(s)."));
        // The first click on slot 43 only asks for confirmation; the second empties the barrel.
        assertTrue(s.run("click Alice 43").contains("\"Click again to confirm\""));
        assertTrue(s.run("click Alice 43").contains("The barrel was emptied."));
        assertEquals(3, count(alice, Material.POTION)); // two mugs and the tankard

        // Standing south of the barrel at 6 65 0 with yaw 180 faces -Z, towards it, and pitch 45
        // looks down onto it.
        s.run("tp Alice 6.5 65 2.5 180 45");
        s.run("sneak Alice on");
        String chug = "";
        // Up to 8 rounds of use plus a 0.2 s wait, 1.6 s in all, spans the 600 ms chug time. The
        // loop stops on the first reply that reports the chug.
        for (int i = 0; i < 8 && !chug.contains("You chugged"); i++) {
            chug = s.run("use Alice 6 65 0") + s.run("wait 0.2");
        }
        assertTrue(chug.contains("You chugged 6 mugs of Fury Red!"), chug);
        // The chug drank all 6 mugs, so the barrel in view no longer counts as one with beer.
        assertTrue(s.run("Alice /brew skip").contains("Look at a barrel with beer in it.")); // drunk dry
        s.stop();
    }

    @Test
    void drinkingGivesEffectsLearnsAndLeavesTheContainer() throws Exception {
        StandinServer s = startWith("{\"barrels\": [" + cask(4, "SWEET_BERRIES", 0) + ", "
                + cask(6, "GLOW_LICHEN+SWEET_BERRIES", 0) + "]}", null);
        s.run("join Alice op");
        s.run("set 4 65 0 BARREL");
        s.run("set 6 65 0 BARREL");
        Player alice = Bukkit.getPlayerExact("Alice");
        BrewItems items = brewery(s).items();
        alice.getInventory().setItem(0, items.emptyMug(2));
        alice.getInventory().setItem(1, items.emptyBigTankard(alice, 1, 3));
        s.run("use Alice 4 65 0"); // the mug goes to slot 2
        s.run("hold Alice 2");
        String first = s.run("consume Alice");
        // The first drink of a brew records it in the journal, reports the tipsy state and gives
        // strength.
        assertTrue(first.contains("New beer discovered: Fury Red!"), first);
        assertTrue(first.contains("actionbar: You feel a little tipsy."), first);
        assertNotNull(alice.getPotionEffect(PotionEffectType.STRENGTH));
        // Drinking hands back an empty mug in the same hand.
        assertTrue(items.isEmptyMug(alice.getInventory().getItemInMainHand()));
        s.run("hold Alice 1");
        s.run("use Alice 4 65 0");
        // One drink from the filled tankard leaves 2 of its 3 mugs, shown both in the action bar
        // and in the item's name line.
        assertTrue(s.run("consume Alice").contains("actionbar: 2/3 mugs left"));
        assertTrue(s.run("inv Alice").contains("\"Fury Red (big) ★★★★★\" | 2/3 mugs left"));
        s.run("hold Alice 0");
        s.run("use Alice 6 65 0");
        s.run("hold Alice " + alice.getInventory().first(Material.POTION));
        assertTrue(s.run("consume Alice").contains("Failed brew noted: Glow lichen + Sweet berries"));
        assertNotNull(alice.getPotionEffect(PotionEffectType.NAUSEA));
        s.stop();
    }

    @Test
    void journalMenuTurnsChaptersAndPages() throws Exception {
        StandinServer s = StandinServer.start(run);
        s.run("join Alice op");
        Player alice = Bukkit.getPlayerExact("Alice");
        s.run("Alice /brew discover Alice fury");
        BreweryManager brewery = brewery(s);
        // Twenty-five unknown drinks go straight into the journal to fill the failures chapter.
        for (int i = 0; i < 25; i++) brewery.journal(alice.getUniqueId()).drink("NOPE" + i, brewery.settings().book());
        s.run("Alice /brew");
        assertTrue(s.run("click Alice 10").contains("10: 1 POTION \"Fury Red\"")); // summary row → Beers
        String failures = s.run("click Alice 7");
        // Twenty-five failures need two pages, so the first page has a next arrow at slot 53.
        assertTrue(failures.contains("\"Failures (1/2)\"") && failures.contains("53: 1 ARROW \"Next page\""), failures);
        String second = s.run("click Alice 53");
        assertTrue(second.contains("\"Failures (2/2)\"") && second.contains("45: 1 ARROW \"Previous page\""), second);
        assertTrue(s.run("click Alice 45").contains("\"Failures (1/2)\""));
        s.run("click Alice 8");
        // The tick after clicking slot 8 lets the menu close.
        s.run("tick");
        assertFalse(alice.getOpenInventory().getTopInventory().getHolder() instanceof JournalMenu);
        s.run("Alice /brew");
        // /brew opens again on the chapter and page last viewed.
        assertTrue(s.run("view Alice").contains("\"Failures (1/2)\"")); // reopened at the last chapter
        s.stop();
    }

    @Test
    void vatDisplaysFollowTheSpotsAndOrphansArePurged() throws Exception {
        StandinServer s = startWith(WORT_AND_CASK, null);
        s.run("join Alice op");
        s.run("set 2 65 0 WATER_CAULDRON level=3");
        s.run("set 4 65 0 BARREL");
        s.run("tick 20");
        String shown = s.run("entities");
        // A wort and a cask each get a text display half a block into their block and 1.35 above
        // it. The wort's text carries stars and the cask's does not; the wort also gets a block
        // display on its corner.
        assertTrue(shown.contains("TextDisplay 2.50 66.35 0.50 text=\"Unknown beer ★★★★★\""), shown);
        assertTrue(shown.contains("BlockDisplay 2.00 65.00 0.00"), shown);
        assertTrue(shown.contains("TextDisplay 4.50 66.35 0.50 text=\"Unknown beer\""), shown);
        s.run("set 2 65 0 AIR");
        s.run("tick 20");
        shown = s.run("entities");
        // Once the cauldron is gone, 20 ticks later neither of its displays is left.
        assertFalse(shown.contains(" 2.50 66.35 ") || shown.contains("BlockDisplay"), shown);

        World world = Bukkit.getWorld("world");
        NamespacedKey tag = new NamespacedKey(s.plugin(), "brew_display");
        // A display tagged with a spot that holds no wort or cask counts as an orphan. An untagged
        // display beside it must be left alone.
        TextDisplay stray = world.spawn(block(9, 65, 9).getLocation(), TextDisplay.class,
                d -> d.getPersistentDataContainer().set(tag, PersistentDataType.STRING, "world:9:65:9"));
        TextDisplay other = world.spawn(block(9, 65, 9).getLocation(), TextDisplay.class, d -> { });
        call(new EntitiesLoadEvent(block(9, 65, 9).getChunk(), List.of(stray, other)));
        assertFalse(stray.isValid());
        assertTrue(other.isValid());
        s.stop();
    }

    @Test
    void fullBarrelsAndWortCauldronsAreProtected() throws Exception {
        StandinServer s = startWith(WORT_AND_CASK, null);
        s.run("join Alice op");
        s.run("join Bob");
        s.run("set 2 65 0 WATER_CAULDRON level=3");
        s.run("set 4 65 0 BARREL");
        Block cauldron = block(2, 65, 0);
        Block barrel = block(4, 65, 0);
        // Pistons, level changes, hoppers and explosions are each tried against the saved wort and
        // the full barrel.
        assertTrue(call(new BlockPistonExtendEvent(block(1, 65, 0), List.of(cauldron), BlockFace.EAST)).isCancelled());
        assertTrue(call(new CauldronLevelChangeEvent(cauldron, null)).isCancelled());
        assertTrue(call(new InventoryMoveItemEvent(((Barrel) barrel.getState()).getInventory(),
                new ItemStack(Material.DIRT), Bukkit.createInventory(null, 9))).isCancelled());
        EntityExplodeEvent boom = call(new EntityExplodeEvent(Bukkit.getPlayerExact("Bob"), barrel.getLocation(),
                new ArrayList<>(List.of(barrel, cauldron)), 1f));
        // The explosion keeps the full barrel out of its block list but still takes the cauldron.
        assertEquals(List.of(cauldron), boom.blockList()); // the beer barrel is spared
        // With the wort blown away, the cauldron's level may change again.
        assertFalse(call(new CauldronLevelChangeEvent(cauldron, null)).isCancelled()); // the blown wort is gone

        // A stranger may not break the barrel. The owner must break it twice, the first time only
        // being warned of the mugs.
        assertTrue(s.run("break Bob 4 65 0").contains("This belongs to Alice."));
        assertTrue(s.run("break Alice 4 65 0").contains("This barrel holds 6 mugs! Break it again to lose them."));
        assertEquals(Material.BARREL, barrel.getType());
        s.run("break Alice 4 65 0");
        assertEquals(Material.AIR, barrel.getType());
        s.stop();
    }

    // ---- helpers

    private static BreweryManager brewery(StandinServer s) {
        // The plugin must be cast to TavernVinePlugin to reach its brewery.
        return ((TavernVinePlugin) s.plugin()).brewery();
    }

    /** Starts with a saved brewery state (and config) in the data folder, as after an earlier run. */
    private StandinServer startWith(String state, String config) throws Exception {
        File data = new File(run, "plugins/TavernVine");
        data.mkdirs();
        Files.writeString(new File(data, "brewery.json").toPath(), state);
        // Both files go in before start, so the server reads them at startup as an earlier run
        // would leave them.
        Files.writeString(new File(data, "brewery-migration.json").toPath(), "{\"done\": \"book-2026-11-17\"}");
        if (config != null) Files.writeString(new File(data, "config.yml").toPath(), config);
        return StandinServer.start(run);
    }

    /** A saved cask of Alice's at x 65 0: 6 mugs of 3 stars, fermenting since fermentStart. */
    private static String cask(int x, String brew, long fermentStart) {
        // fermentStart is in epoch milliseconds; 0 puts the start long in the past.
        return "{\"spot\": \"world:" + x + ":65:0\", \"brew\": \"" + brew + "\", \"quality\": 3, \"mugs\": 6, "
                + "\"brewer\": \"" + ALICE + "\", \"filledAt\": 0, \"fermentStart\": " + fermentStart + "}";
    }

    /** Alice (joined once) by a lit campfire under a full cauldron at 2 65 0 and a barrel at 4 65 0,
     *  with 3 malt, sugar, yeast and sweet berries in hotbar slots 0 to 3. */
    private static Player stock(StandinServer s) {
        // Only the first call joins Alice and places the blocks; later calls only restock the
        // hotbar.
        if (Bukkit.getPlayerExact("Alice") == null) {
            s.run("join Alice op");
            s.run("set 2 64 0 CAMPFIRE lit=true");
            s.run("set 2 65 0 WATER_CAULDRON level=3");
            s.run("set 4 65 0 BARREL");
        }
        Player alice = Bukkit.getPlayerExact("Alice");
        // Slots 0 to 3 get three malt, a sugar, a brown mushroom and sweet berries, the four items
        // brew shift-clicks in.
        alice.getInventory().setItem(0, brewery(s).items().malt(3));
        alice.getInventory().setItem(1, new ItemStack(Material.SUGAR));
        alice.getInventory().setItem(2, new ItemStack(Material.BROWN_MUSHROOM));
        alice.getInventory().setItem(3, new ItemStack(Material.SWEET_BERRIES));
        return alice;
    }

    /** Opens the cauldron, shift-clicks the hotbar in, stirs and stops on green three times. */
    private static String brew(StandinServer s, Player alice) {
        // Opens the cauldron only when its menu is not already open, so a second brew in the same
        // session reuses it.
        if (!(alice.getOpenInventory().getTopInventory().getHolder() instanceof CauldronMenu)) s.run("use Alice 2 65 0");
        // Raw slots count the top inventory first, then the 27 main slots, then the hotbar. So 72
        // to 75 reach hotbar 0 to 3 of a 45-slot menu.
        for (int raw = 72; raw < 76; raw++) s.run("click Alice " + raw + " shift");
        s.run("click Alice 38");
        StringBuilder out = new StringBuilder();
        for (int stop = 0; stop < 3; stop++) {
            // Waits at most 100 ticks per stop for slot 31 to show a white pane before clicking
            // it. The replies of all three stops are collected for the caller.
            for (int t = 0; t < 100 && top(alice, 31) != Material.WHITE_STAINED_GLASS_PANE; t++) s.run("tick");
            out.append(s.run("click Alice 31"));
        }
        return out.toString();
    }

    private static Material top(Player p, int slot) {
        ItemStack item = p.getOpenInventory().getTopInventory().getItem(slot);
        // An empty slot reads as null rather than AIR.
        return item == null ? null : item.getType();
    }

    private static int count(Player p, Material type) {
        int n = 0;
        // Sums stack sizes over the storage contents, so a stack of two counts as two.
        for (ItemStack item : p.getInventory().getStorageContents()) if (item != null && item.getType() == type) n += item.getAmount();
        return n;
    }

    private static Block block(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockAt(x, y, z);
    }

    /**
     * Returns the event after the listeners ran, so the caller can read isCancelled or the block
     * list.
     */
    private static <T extends Event & Cancellable> T call(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /**
     * EntitiesLoadEvent is not Cancellable, so it cannot use the generic overload and has nothing
     * to return.
     */
    private static void call(EntitiesLoadEvent event) {
        Bukkit.getPluginManager().callEvent(event);
    }
}

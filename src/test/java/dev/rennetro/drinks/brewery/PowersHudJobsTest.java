/*
 * Drives the plugin end to end on StandinServer. Each test starts a fresh server in a temporary
 * folder with Alice joined as an operator, sends text commands through server.run, checks the
 * replies, inventory dumps and world state, and then stops the server. The drink helper hands
 * Alice a five-star mug of a named recipe and consumes it. The tests cover the HUD command and its
 * layouts with and without the resource pack, power beers and milk, green thumb, effect icons,
 * lumberjack felling, angler waits and loot, and frost hits when the ice effects are missing.
 */
package dev.rennetro.drinks.brewery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennetro.tavernvine.TavernVinePlugin;
import dev.rennetro.tavernvine.felling.LateVanillaLoot;
import dev.rennetro.tavernvine.fx.IceFx;

import java.io.File;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** The powers and HUD jobs, driven on the stand-in server as a user would. */
class PowersHudJobsTest {
    /**
     * Each test gets its own folder for the server's files.
     */
    @TempDir
    File run;
    StandinServer server;
    Player alice;

    @BeforeEach
    void start() throws Exception {
        server = StandinServer.start(run);
        server.run("join Alice op");
        alice = Bukkit.getPlayerExact("Alice");
    }

    @AfterEach
    void stop() {
        // Runs after every test, pass or fail, so no server outlives its test.
        server.stop();
    }

    /** Drinks a five-star mug of the recipe, as a barrel would have drawn it. */
    private String drink(String recipe) {
        // Reaches the brewery through the plugin, so the mug uses the same settings and book as
        // the server.
        BreweryManager b = ((TavernVinePlugin) server.plugin()).brewery();
        Recipe r = b.settings().book().byId(recipe);
        BrewItems.Look look = new BrewItems.Look(recipe, Component.text(recipe), r.rgb(), Journal.Sight.KNOWN, r, 5);
        alice.getInventory().setItemInMainHand(b.items().mug(alice, look,
                new BrewItems.Wort(r.combo(), 5, 1, null, 0, false), b.settings(), true));
        // Returns the server's output for the drink, which the tests search for messages.
        return server.run("consume Alice");
    }

    @Test
    void hudCommandPlacesTheTimersAndTestShowsThem() {
        // The test lines show (a sidebar without the pack), and the tip's click runs the test.
        assertTrue(server.run("Alice /brew hud test").contains("test HUD for 20 seconds"));
        assertTrue(server.run("tick").contains("sidebar: Brews / Flight 1:43 / Frost 1:05 / Lava 0:20"));
        assertTrue(server.run("Alice /brew hud gauche").contains("HUD on the left"));
        assertTrue(drink("soar").contains("Click to test. [click: /brew hud test]"));
        assertTrue(server.run("Alice /brew hud decalage 150").contains("offset set to 150"));
        assertTrue(server.run("Alice /brew hud auto 2").contains("GUI scale 2: 440"));
        assertTrue(server.run("Alice /brew hud haut 0").contains("moved down 0 line"));
        // An unknown word gets the usage line.
        assertTrue(server.run("Alice /brew hud x").contains("Usage: /brew hud"));
        // With the pack, both modes: bossbars padded with the spacer font to their side.
        server.run("pack Alice successfully_loaded");
        assertTrue(server.run("Alice /brew hud etat").contains("Resource pack: loaded"));
        server.run("Alice /brew hud les-deux");
        // Left side: a Brews header with a count comes first, and every bossbar line is followed
        // by a spacer glyph.
        assertTrue(server.run("inv Alice").matches("(?s).*bossbar Brews \\(\\d\\)\uE309.*bossbar • Flight  0:2\\d\uE309.*"));
        server.run("Alice /brew hud droite");
        // Right side: the padding moves in front as a run of spacer glyphs, and a bracket follows
        // the time.
        assertTrue(server.run("inv Alice").matches("(?s).*bossbar [\uE300-\uE30A]+• Flight  0:2\\d \\[.*"));
        server.run("Alice /brew hud centre");
        // Centre: no padding at all.
        assertTrue(server.run("inv Alice").matches("(?s).*bossbar • Flight  0:2\\d \\[.*"));
    }

    @Test
    void powerBeersGivePowersUntilTimeOrMilk() throws Exception {
        // Five-star soar gives 28 seconds of flight.
        assertTrue(drink("soar").contains("Flight for 28s"));
        assertTrue(alice.getAllowFlight());
        drink("colossus");
        // colossus sets the scale attribute to 1.5; sprite then replaces the giant power with a
        // 0.5 scale instead of stacking.
        assertEquals(1.5, alice.getAttribute(Attribute.SCALE).getValue(), 1e-9);
        assertTrue(drink("sprite").contains("Giant was replaced"));
        assertEquals(0.5, alice.getAttribute(Attribute.SCALE).getValue(), 1e-9);
        drink("magnet");
        // With magnet active, a broken stone block ends up in the inventory within 40 ticks, and
        // the magnet timer shows over a minute in the sidebar.
        server.run("set 6 65 0 STONE");
        server.run("break Alice 6 65 0");
        server.run("tick 40");
        assertTrue(alice.getInventory().contains(Material.STONE));
        assertTrue(server.run("inv Alice").contains("sidebar Magnet 1:"));
        alice.getInventory().setItemInMainHand(new ItemStack(Material.MILK_BUCKET));
        // Milk ends all three powers at once: flight off, scale back to 1.0 and the Magnet timer
        // gone.
        server.run("consume Alice");
        assertFalse(alice.getAllowFlight());
        assertEquals(1.0, alice.getAttribute(Attribute.SCALE).getValue(), 1e-9);
        assertFalse(server.run("inv Alice").contains("Magnet"));
        ((TavernVinePlugin) server.plugin()).brewery().powers().drink(alice, Recipe.Power.LEAP, 1);
        assertTrue(alice.hasPotionEffect(PotionEffectType.JUMP_BOOST));
        assertTrue(server.run("wait 1.5").contains("Leap has worn off"));
    }

    @Test
    void greenThumbGrowsACropUnlessTheClickIsDenied() {
        drink("green_thumb");
        alice.getInventory().setItemInMainHand(null);
        server.run("set 3 65 0 WHEAT");
        // With green thumb and an empty hand, using freshly placed wheat raises its age to 1.
        server.run("use Alice 3 65 0");
        Ageable wheat = (Ageable) alice.getWorld().getBlockAt(3, 65, 0).getBlockData();
        assertEquals(1, wheat.getAge());
        // An empty mug's click is cancelled anywhere but at a barrel.
        alice.getInventory().setItemInMainHand(((TavernVinePlugin) server.plugin()).brewery().items().emptyMug(1));
        server.run("use Alice 3 65 0");
        wheat = (Ageable) alice.getWorld().getBlockAt(3, 65, 0).getBlockData();
        assertEquals(1, wheat.getAge());
    }

    @Test
    void effectIconsNeedThePackAndFollowTheMode() {
        drink("soar");
        server.run("tick 20");
        assertFalse(server.run("inv Alice").contains("client effect"));
        server.run("pack Alice successfully_loaded");
        server.run("tick 20");
        String icons = server.run("inv Alice");
        // With the pack the flight shows as a client effect icon, and in this mode no bossbar or
        // sidebar appears.
        assertTrue(icons.contains("client effect wind_charged 1 2"), icons);
        assertFalse(icons.contains("bossbar") || icons.contains("sidebar"), icons);
        // List mode swaps the icon for a bossbar line.
        server.run("Alice /brew hud liste");
        server.run("tick 20");
        String list = server.run("inv Alice");
        assertFalse(list.contains("client effect"), list);
        assertTrue(list.contains("bossbar • Flight"), list);
    }

    @Test
    void lumberjackFellsTreesWithAnAxe() {
        drink("lumberjack");
        ItemStack axe = new ItemStack(Material.IRON_AXE);
        alice.getInventory().setItemInMainHand(axe);
        // The tree at x 5 has a log set diagonally at 6 67, and the tree at x 9 has persistent
        // leaves.
        for (String line : List.of("set 5 65 0 OAK_LOG", "set 5 66 0 OAK_LOG", "set 6 67 0 OAK_LOG",
                "set 6 68 0 OAK_LEAVES", "set 9 65 0 OAK_LOG", "set 9 66 0 OAK_LOG",
                "set 9 67 0 OAK_LEAVES persistent=true", "break Alice 5 65 0", "break Alice 9 65 0", "tick")) {
            server.run(line);
        }
        World world = alice.getWorld();
        // The diagonal log falls with its tree, but the tree under persistent leaves is left
        // standing.
        assertEquals(Material.AIR, world.getBlockAt(6, 67, 0).getType());
        assertEquals(Material.OAK_LOG, world.getBlockAt(9, 66, 0).getType());
        // A worn axe stops with one use left.
        ItemMeta meta = axe.getItemMeta();
        ((Damageable) meta).setDamage(246);
        axe.setItemMeta(meta);
        alice.getInventory().setItemInMainHand(axe);
        for (int y = 65; y <= 70; y++) server.run("set 5 " + y + " 0 OAK_LOG");
        server.run("set 5 71 0 OAK_LEAVES");
        server.run("break Alice 5 65 0");
        server.run("tick");
        // Three logs fall, 65 to 67, and felling stops at 68 with one use left.
        assertEquals(Material.AIR, world.getBlockAt(5, 67, 0).getType());
        assertEquals(Material.OAK_LOG, world.getBlockAt(5, 68, 0).getType());
    }

    @Test
    void anglerBitesSoonerAndCatchesTreasures() {
        drink("angler");
        FishHook hook = alice.getWorld().spawn(alice.getLocation(), FishHook.class);
        Bukkit.getPluginManager().callEvent(new PlayerFishEvent(alice, null, hook, PlayerFishEvent.State.FISHING));
        // Once the angler power sees the cast, the hook waits 50 to 300 ticks.
        assertEquals(50, hook.getMinWaitTime());
        assertEquals(300, hook.getMaxWaitTime());
        Item fish = alice.getWorld().dropItem(alice.getLocation(), new ItemStack(Material.COD));
        // Catches repeat, up to 300 times, until the cod turns into something else.
        for (int i = 0; i < 300 && fish.getItemStack().getType() == Material.COD; i++) {
            Bukkit.getPluginManager().callEvent(new PlayerFishEvent(alice, fish, hook, PlayerFishEvent.State.CAUGHT_FISH));
        }
        // No name tag recipe and none of the late discs on this server: the classic treasures.
        assertTrue(List.of(Material.NAME_TAG, Material.SADDLE, Material.NAUTILUS_SHELL, Material.BOW,
                Material.FISHING_ROD).contains(fish.getItemStack().getType()));
        // With true and FLURRY in the set, NAME_TAG is dropped while SADDLE and the disc stay.
        assertEquals(List.of("SADDLE", "MUSIC_DISC_FLURRY"), LateVanillaLoot.treasures(
                List.of("NAME_TAG", "SADDLE", "MUSIC_DISC_FLURRY"), true, Set.of("MUSIC_DISC_FLURRY")));
    }

    @Test
    void frostHitsKeepClassicEffectsWithoutTheIceOnes() {
        // The startup log reports the ice sounds and the freezing particle as missing, so classic
        // effects are used.
        assertTrue(server.startLog().contains("ice sounds 0/5, freezing particle absent - classic frost effects kept"));
        server.run("join Bob");
        Player bob = Bukkit.getPlayerExact("Bob");
        drink("frost");
        server.run("hit Alice Bob");
        assertTrue(bob.hasPotionEffect(PotionEffectType.SLOWNESS));
        // The hit gives slowness and sets freeze ticks one short of the maximum.
        assertEquals(bob.getMaxFreezeTicks() - 1, bob.getFreezeTicks());
        // Both ice helpers report false on this server, as the log said.
        assertFalse(IceFx.freezing(bob.getWorld(), bob.getLocation(), 8, 0.3, 0.5, 0.3, 0.02));
        assertFalse(IceFx.play(bob.getWorld(), bob.getLocation(), IceFx.Cue.ICE_HIT, 0.7f, 1.0f));
    }
}

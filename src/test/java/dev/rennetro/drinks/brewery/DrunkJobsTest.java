/*
 * The drinkers' jobs of the brewery, driven on the stand-in server: drunkenness and its tick
 * (hiccups, drift kept out of lava, naps, dropped items, ghosts, resistance), slurred chat, melee
 * misses, the hangover and its shocks, milk, sobering up, rounds, thrown failed brews, handing a
 * drink over, the empty-mug and tankard guards, relabelling and the wheat hints.
 */
package dev.rennetro.drinks.brewery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Each test starts its own server in a fresh temporary directory and stops it at its end. It
 * drives the scenario with text commands through StandinServer.run and searches the returned
 * output for messages and sound names.
 */
class DrunkJobsTest {
    /**
     * JUnit gives each test a new directory, so a config written by one test never reaches
     * another.
     */
    @TempDir
    File run;

    /**
     * Many ordinary words of three or more letters, so a slurred line is very unlikely to come
     * back word for word and chatUntouched can tell the two cases apart.
     */
    private static final String LINE =
            "the quick brown fox jumps over the lazy dog while seven tired sailors sing songs about "
            + "green hills and wooden ships under every cloudy evening sky until morning light comes "
            + "back across quiet harbours where old fishermen mend their heavy nets";

    /** Starts with the given lines under the config's brewery section (null: the shipped config). */
    private StandinServer start(String brewery) throws Exception {
        // With null nothing is written, so the server starts on its shipped config.
        if (brewery != null) {
            File config = new File(run, "plugins/TavernVine/config.yml");
            config.getParentFile().mkdirs();
            // The caller's lines must already be indented under this key: "  drunk:\n
            // miss-percent: 100\n" sets brewery.drunk.miss-percent to 100.
            Files.writeString(config.toPath(), "brewery:\n" + brewery);
        }
        return StandinServer.start(run);
    }

    /**
     * Concatenates the outputs in command order, so a caller can search a whole sequence's output
     * at once.
     */
    private static String run(StandinServer s, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(s.run(line));
        return out.toString();
    }

    /** Alice brews with the aromas in her given inventory slots, ages the cask and fills her big tankard (held). */
    private static void brew(StandinServer s, int... aromaSlots) {
        // Builds a campfire under a full water cauldron with a barrel two blocks away, gives Alice
        // the brewing kit and turns her toward them before using the cauldron; the clicks that
        // follow are menu slots.
        run(s, "join Alice op", "set 2 64 0 CAMPFIRE", "set 2 65 0 WATER_CAULDRON level=3", "set 4 65 0 BARREL",
                "Alice /brew give", "tp Alice 8.5 65 0.5 90 20", "use Alice 2 65 0",
                "click Alice 72", "click Alice 10", "click Alice 73", "click Alice 11");
        // Each aroma is one pair of clicks: brew(s, 12, 13) clicks 48 then 14, then 49 then 15.
        for (int i = 0; i < aromaSlots.length; i++) run(s, "click Alice " + (36 + aromaSlots[i]), "click Alice " + (14 + i));
        // Selecting hotbar slot 7 makes the tankard the held item that using the barrel fills;
        // later tests read that slot as the tankard.
        run(s, "click Alice 38", "click Alice 31", "click Alice 31", "click Alice 31", "click Alice 40", "close Alice",
                "Alice /brew skip", "hold Alice 7");
        // Failing here stops the calling test at once if the brewing sequence went wrong.
        assertTrue(s.run("use Alice 4 65 0").contains("Big tankard filled: 3/3"));
    }

    /** Alice takes shots of plain vodka, four drunkenness levels each. */
    private static String shots(StandinServer s, int n) {
        // The gift is made once and each consume drinks from it, so n shots are n consumes, with
        // all outputs joined.
        String out = s.run("Alice /brew vodka give nature 1");
        for (int i = 0; i < n; i++) out += s.run("consume Alice");
        return out;
    }

    /**
     * Bukkit returns null when no online player has exactly this name.
     */
    private static Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    /**
     * True only when the message appears unchanged after "<Alice> " in the server's chat output.
     */
    private static boolean chatUntouched(StandinServer s) {
        return s.run("chat Alice " + LINE).contains("<Alice> " + LINE);
    }

    @Test
    void wastedDrinkerHiccupsDriftsNapsDropsAndSeesGhostsButNeverDriftsIntoLava() throws Exception {
        StandinServer s = start(null);
        s.run("join Alice op");
        // Lava on her left (she faces +z); the drift goes sideways.
        for (int z = -1; z <= 1; z++) s.run("set -1 64 " + z + " LAVA");
        assertTrue(shots(s, 3).contains("You're completely wasted!"));
        // Ten minutes of game time (12000 ticks at 20 per second) leaves room for the random
        // effects to happen; the entity listing is where a ghost shows up as a Zombie or Pig.
        String out = run(s, "tick 12000", "entities 4");
        assertTrue(out.contains("*hic*") && out.contains("You nod off") && out.contains("you dropped something"), out);
        assertTrue(out.contains(" Zombie ") || out.contains(" Pig "), out);
        Location at = player("Alice").getLocation();
        // A changed x shows she drifted, x above 0 shows she stayed off the lava side at x = -1,
        // and y of at least 65 shows she did not sink.
        assertTrue(at.getX() != 0.5 && at.getX() > 0 && at.getY() >= 65, at.toString());
        assertTrue(player("Alice").hasPotionEffect(PotionEffectType.RESISTANCE));
        s.stop();
    }

    @Test
    void chatIsSlurredFromToastedOn() throws Exception {
        StandinServer s = start(null);
        run(s, "join Alice op", "Alice /brew vodka give laugh 1", "consume Alice", "consume Alice");
        // Merry (level 4): the words stay.
        assertTrue(chatUntouched(s));
        s.run("consume Alice");
        // Toasted (level 6): slurred.
        assertFalse(chatUntouched(s));
        s.stop();
    }

    @Test
    void drunkBlowsMissPerTier() throws Exception {
        // At 100 percent, whether a blow misses depends only on her tier.
        StandinServer s = start("  drunk:\n    miss-percent: 100\n");
        run(s, "join Alice op", "join Bob", "hit Alice Bob");
        // A sober punch lands and takes one point: 20 becomes 19.
        assertEquals(19, player("Bob").getHealth());
        shots(s, 3);
        // Each drunk blow plays the no-damage sound, and Bob's health stays at 19.
        assertTrue(run(s, "hit Alice Bob", "hit Alice Bob", "hit Alice Bob").contains("entity.player_attack.nodamage"));
        assertEquals(19, player("Bob").getHealth());
        s.stop();
    }

    @Test
    void hangoverLandsAtDawnAndShocksDazzle() throws Exception {
        StandinServer s = start(null);
        run(s, "join Alice op", "join Bob", "set 10 65 0 BELL");
        shots(s, 2);
        // The ticks carry the clock to the dawn at which the owed hangover lands.
        assertTrue(s.run("tick 23100").contains("Ugh... a hangover."));
        // Back from her staggering, 9.5 blocks from the bell.
        s.run("tp Alice 0.5 65 0.5");
        Player alice = player("Alice");
        assertTrue(alice.hasPotionEffect(PotionEffectType.MINING_FATIGUE) && alice.hasPotionEffect(PotionEffectType.SLOWNESS));
        assertFalse(alice.hasPotionEffect(PotionEffectType.BLINDNESS));
        // Bob ringing the bell within earshot is a shock that blinds her.
        s.run("use Bob 10 65 0");
        assertTrue(alice.hasPotionEffect(PotionEffectType.BLINDNESS));
        s.run("tick 25");
        World w = alice.getWorld();
        // A fuse of one tick makes the TNT explode on the next tick, 19.5 blocks from her.
        w.spawn(new Location(w, 20.5, 65, 0.5), TNTPrimed.class).setFuseTicks(1);
        s.run("tick 1");
        assertTrue(alice.hasPotionEffect(PotionEffectType.BLINDNESS));
        s.run("tick 25");
        s.run("hit Bob Alice");
        assertTrue(alice.hasPotionEffect(PotionEffectType.BLINDNESS));
        s.stop();
    }

    /** Seconds until sober on the drunk HUD line. */
    private static int soberIn(StandinServer s) {
        // The tick lets the sidebar refresh first; "sidebar Drunk 8 3:05" gives 3 × 60 + 5 = 185
        // seconds.
        Matcher m = Pattern.compile("sidebar Drunk 8 (\\d+):(\\d\\d)").matcher(run(s, "tick 20", "inv Alice"));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
    }

    @Test
    void milkCutsDrunkennessAndShortensTheHangover() throws Exception {
        // A 120 s hangover makes the milk's 60 s cut easy to measure.
        StandinServer s = start("  hangover-seconds: 120\n");
        s.run("join Alice op");
        shots(s, 2);
        run(s, "tick 23100", "give Alice MILK_BUCKET", "hold Alice 1");
        int before = soberIn(s);
        assertTrue(s.run("consume Alice").contains("The milk helps: 60s sooner sober."));
        // Each soberIn call ticks one second, so two seconds of slack are allowed.
        assertTrue(Math.abs(before - 60 - soberIn(s)) <= 2);
        // The milk took every effect; about 60 s of the 120 s hangover come back.
        PotionEffect fatigue = player("Alice").getPotionEffect(PotionEffectType.MINING_FATIGUE);
        // 60 s is 1200 ticks; the lower bound of 1000 leaves room for ticks already spent.
        assertTrue(fatigue != null && fatigue.getDuration() > 1000 && fatigue.getDuration() <= 1200, String.valueOf(fatigue));
        s.stop();
    }

    @Test
    void soberCommandAndDeathClearDrunkenness() throws Exception {
        StandinServer s = start(null);
        s.run("join Alice op");
        shots(s, 2);
        assertFalse(chatUntouched(s));
        assertTrue(s.run("console /brew sober Alice").contains("You feel sober again."));
        assertTrue(chatUntouched(s));
        assertTrue(s.run("console /brew sober Nobody").contains("Unknown player: Nobody"));
        s.run("consume Alice");
        s.run("consume Alice");
        // A hundred points of damage kill her, and the death alone must clear the drunkenness.
        player("Alice").damage(100);
        assertTrue(chatUntouched(s));
        s.stop();
    }

    @Test
    void roundServesEveryoneNearbyAtTheCostOfMugs() throws Exception {
        StandinServer s = start(null);
        brew(s);
        // Bob stands 2 blocks from Alice at x = 8.5 and is in reach; Carol, 22 blocks away, is
        // not.
        run(s, "join Bob", "tp Bob 6.5 65 0.5", "join Carol", "tp Carol 30.5 65 0.5");
        // Her own mug teaches her the beer; the round needs a known one.
        s.run("consume Alice");
        String out = run(s, "sneak Alice on", "air Alice");
        assertTrue(out.contains("[Bob] chat: Alice offers a round of Rampart Ale!"), out);
        assertFalse(out.contains("[Carol]"), out);
        assertTrue(out.contains("You served 2 players (2 mugs)."), out);
        assertTrue(s.run("inv Alice").contains("7: 1 GLASS_BOTTLE \"Big tankard\""));
        s.stop();
    }

    @Test
    void aKnownFailedBrewIsThrownAndSplashes() throws Exception {
        StandinServer s = start(null);
        // Wheat and sweet berries make no beer.
        brew(s, 12, 13);
        run(s, "join Bob", "tp Bob 6.5 65 0.5");
        // Drinking the failed brew records it, and only a recorded failure is thrown.
        assertTrue(s.run("consume Alice").contains("Failed brew noted"));
        assertTrue(run(s, "sneak Alice on", "air Alice").contains("entity.splash_potion.throw"));
        // The extra second lets the splash land on Bob.
        s.run("tick 20");
        assertTrue(player("Bob").hasPotionEffect(PotionEffectType.NAUSEA) && player("Bob").hasPotionEffect(PotionEffectType.SLOWNESS));
        s.stop();
    }

    @Test
    void aDrinkHandedOverIsDrunkUnlessTheTargetLeaves() throws Exception {
        StandinServer s = start(null);
        brew(s);
        run(s, "join Bob", "tp Bob 6.5 65 0.5");
        // Holding the use key on Bob repeats the click until the drink is handed over.
        String out = "";
        // Up to 40 attempts, 0.1 s apart, for at most 4 s; the loop stops as soon as a "gave"
        // message shows.
        for (int i = 0; i < 40 && !out.contains("gave"); i++) out += run(s, "useon Alice Bob", "wait 0.1");
        assertTrue(out.contains("Serving Bob...") && out.contains("[Bob] chat: Alice gave you Rampart Ale"), out);
        // One mug handed over: 3/3 becomes 2/3.
        assertTrue(out.contains("2/3 mugs left"), out);
        // Bob quits while being served, so nothing is handed over and the tankard keeps 2/3.
        out = run(s, "useon Alice Bob", "quit Bob", "wait 0.5");
        assertFalse(out.contains("gave"), out);
        assertTrue(s.run("inv Alice").contains("2/3 mugs left"));
        s.stop();
    }

    /**
     * Runs every listener, then reads the flag; the cast throws ClassCastException for an event
     * that cannot be cancelled.
     */
    private static boolean cancelled(Event e) {
        Bukkit.getPluginManager().callEvent(e);
        return ((Cancellable) e).isCancelled();
    }

    @Test
    void emptyMugsAndTankardsAreKeptFromVanillaUses() throws Exception {
        StandinServer s = start(null);
        brew(s);
        Player alice = player("Alice");
        // brew leaves the empty mugs in slot 6 and the filled tankard in slot 7.
        ItemStack mug = alice.getInventory().getItem(6);
        ItemStack tankard = alice.getInventory().getItem(7);
        World w = alice.getWorld();
        // Right-clicking a block with an empty mug must not do what a plain glass bottle would do.
        assertTrue(cancelled(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_BLOCK, mug, w.getBlockAt(9, 64, 0),
                BlockFace.UP, EquipmentSlot.HAND, null)));
        assertTrue(cancelled(new BlockDispenseEvent(w.getBlockAt(9, 64, 0), mug, new Vector())));
        // Durability damage and mending are both cancelled for the tankard.
        assertTrue(cancelled(new PlayerItemDamageEvent(alice, tankard, 1)));
        assertTrue(cancelled(new PlayerItemMendEvent(alice, tankard)));
        AnvilInventory anvil = new AnvilInventory(null);
        // With the tankard in an input slot, each station's prepared result must come back null.
        anvil.setItem(0, tankard);
        PrepareAnvilEvent onAnvil = new PrepareAnvilEvent(new InventoryView(anvil, alice), new ItemStack(Material.POTION));
        Bukkit.getPluginManager().callEvent(onAnvil);
        assertNull(onAnvil.getResult());
        GrindstoneInventory grindstone = new GrindstoneInventory(null);
        grindstone.setItem(1, tankard);
        PrepareGrindstoneEvent onGrindstone = new PrepareGrindstoneEvent(new InventoryView(grindstone, alice), new ItemStack(Material.POTION));
        Bukkit.getPluginManager().callEvent(onGrindstone);
        assertNull(onGrindstone.getResult());
        CraftingInventory grid = new CraftingInventory(null, 5);
        grid.setItem(2, tankard);
        grid.setResult(new ItemStack(Material.POTION));
        Bukkit.getPluginManager().callEvent(new PrepareItemCraftEvent(new InventoryView(grid, alice), true));
        assertNull(grid.getResult());
        s.stop();
    }

    @Test
    void staleDrinkTextIsRebuiltOnOpeningAndPickingUp() throws Exception {
        StandinServer s = start(null);
        brew(s);
        Player alice = player("Alice");
        // Text written by an older version: plain names.
        ItemStack tankard = alice.getInventory().getItem(7);
        ItemMeta meta = tankard.getItemMeta();
        meta.displayName(Component.text("Old tankard"));
        tankard.setItemMeta(meta);
        alice.getInventory().setItem(7, tankard);
        ItemStack mug = alice.getInventory().getItem(6).asOne();
        meta = mug.getItemMeta();
        meta.displayName(Component.text("Old mug"));
        mug.setItemMeta(meta);
        // Opening the notebook rebuilds the tankard's stale name from its contents.
        s.run("Alice /brew carnet");
        assertTrue(s.run("inv Alice").contains("7: 1 POTION \"Unknown beer (big) ★★★★★\""));
        // Picked up, the mug joins the others.
        alice.getWorld().dropItem(alice.getLocation(), mug);
        s.run("tick 20");
        // The renamed mug stacks with the other empty mugs, making 7, so its text was rebuilt on
        // pickup.
        assertTrue(s.run("inv Alice").contains("6: 7 GLASS_BOTTLE \"Empty mug\""));
        s.stop();
    }

    @Test
    void wheatHintsWhenHeldAtMostEveryFewMinutesAndOnceWhenPickedUp() throws Exception {
        StandinServer s = start(null);
        // Alice joins without operator rights, and the three wheat go to slot 0.
        run(s, "join Alice", "give Alice WHEAT 3");
        assertTrue(run(s, "hold Alice 1", "hold Alice 0").contains("Smelt wheat in a furnace or smoker to make malt."));
        // A second switch back to the wheat right away shows no hint, because the held-wheat hint
        // is rate-limited.
        assertFalse(run(s, "hold Alice 1", "hold Alice 0").contains("Smelt wheat"));
        Player alice = player("Alice");
        alice.getWorld().dropItem(alice.getLocation(), new ItemStack(Material.WHEAT));
        String first = s.run("tick 20");
        alice.getWorld().dropItem(alice.getLocation(), new ItemStack(Material.WHEAT));
        String second = s.run("tick 20");
        // Only the first pickup chats; the second is silent.
        assertTrue(first.contains("[Alice] chat:") && !second.contains("[Alice] chat:"), first + second);
        s.stop();
    }
}

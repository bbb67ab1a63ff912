/*
 * The vineyard's growing and pressing jobs, driven on the stand-in server as players would: the
 * /vin verbs and their gates, planting, harvesting, growth, catch-up and protection of vines, the
 * press with its rhythm, fermenting, bottling and vat window, press loss and guards, and the state
 * kept across a second start. World events no console line makes (explosions aside) are fired
 * through the plugin manager, as the server would.
 */
package dev.rennetro.drinks.vineyard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.entity.Display;
import org.bukkit.entity.Item;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.papermc.paper.event.block.CompostItemEvent;

import standin.StandinServer;

/**
 * Each test starts its own server in the temporary run folder and stops it at the end; the restart
 * test points a second server at the same folder so the saved state is found again.
 */
class VinePressJobsTest {
    @TempDir
    File run;

    /**
     * Runs each console line in order and returns all their output joined, so one contains check
     * can cover a whole sequence.
     */
    private static String run(StandinServer s, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(s.run(line));
        return out.toString();
    }

    private static World world() {
        return Bukkit.getWorld("world");
    }

    /** Whether an uncancelled event came back cancelled from the plugin. */
    private static boolean cancels(Event e) {
        // The cast means only Cancellable events may be passed.
        Bukkit.getPluginManager().callEvent(e);
        return ((Cancellable) e).isCancelled();
    }

    /** Vineyard displays standing in the block column x (z 0..2). */
    private static long displaysAt(int x) {
        // Only the block X is compared, so every valid display in that column counts, whatever its
        // height or z.
        return world().getEntitiesByClass(Display.class).stream()
                .filter(d -> d.isValid() && d.getLocation().getBlockX() == x).count();
    }

    /** Dropped items of a material lying in the block column x. */
    private static long dropsAt(int x, Material type) {
        // Stack amounts are summed, so the result counts items rather than dropped entities.
        return world().getEntitiesByClass(Item.class).stream()
                .filter(i -> i.isValid() && i.getLocation().getBlockX() == x && i.getItemStack().getType() == type)
                .mapToInt(i -> i.getItemStack().getAmount()).sum();
    }

    /** Alice (fresh inventory) loads 8 red grapes of three kits into a press at 4 65 2 and treads it in time. */
    private static String pressed(StandinServer s) {
        // A cauldron with a composter on top makes the press; sneaking loads it from slots 7, 8
        // and 10, and standing on it and jumping starts the treading.
        StringBuilder out = new StringBuilder(run(s, "Alice /vin kit", "Alice /vin kit", "Alice /vin kit",
                "Alice /vin baton", "set 4 65 2 CAULDRON", "set 4 66 2 COMPOSTER", "sneak Alice on",
                "hold Alice 7", "use Alice 4 66 2", "hold Alice 8", "use Alice 4 66 2", "hold Alice 10",
                "use Alice 4 66 2", "sneak Alice off", "tp Alice 4.5 67 2.5", "jump Alice"));
        // Twelve jumps spaced 14 ticks apart, the spacing the press test rates Perfect, finish the
        // treading and set the vat fermenting.
        for (int i = 0; i < 12; i++) out.append(run(s, "tick 14", "jump Alice"));
        return out.toString();
    }

    @Test
    void vinVerbsAnswerWithParseErrorsGatesAndCompletions() throws Exception {
        StandinServer s = StandinServer.start(run);
        run(s, "join Alice op", "join Bob");
        // An op gets the kit, the baton and a given wine in one run; the inventory dump then shows
        // the vines, grapes, baton and the wine's lore.
        String out = run(s, "Alice /vin kit", "Alice /vin baton", "Alice /vin give raisin 4 rocky 30", "inv Alice");
        assertTrue(out.contains("Vineyard kit given.") && out.contains("Vintner's baton given.") && out.contains("Given: Raisin Wine."), out);
        assertTrue(out.contains("16 VINE") && out.contains("\"Red Raisins\"") && out.contains("STICK \"Vintner's Baton\""), out);
        assertTrue(out.contains("Terroir: Rocky") && out.contains("(30 days)") && out.contains("Sips: 4/4"), out);
        // Each bad give argument gets its own answer: missing, unknown wine, stars outside 1 to 5,
        // unknown terroir and days outside 0 to 3650.
        assertTrue(s.run("Alice /vin give").contains("Usage: /vin give"));
        assertTrue(s.run("Alice /vin give port").contains("Unknown wine: port"));
        assertTrue(s.run("Alice /vin give red 6").contains("Stars go from 1 to 5, not 6."));
        assertTrue(s.run("Alice /vin give red 3 moon").contains("Unknown terroir: moon"));
        assertTrue(s.run("Alice /vin give red 3 rocky 4000").contains("Days go from 0 to 3650, not 4000."));
        assertTrue(s.run("Alice /vin forget").contains("Usage: /vin ["));
        // forget needs a name that resolves to a player; from the console it then clears that
        // player's journal.
        assertTrue(s.run("console /vin forget Nobody").contains("Unknown player: Nobody"));
        assertTrue(s.run("console /vin forget Bob").contains("Forgot Bob's vineyard journal."));
        // The console may forget but not take a kit, which needs a player.
        assertTrue(s.run("console /vin kit").contains("Only players can do that."));
        // Bob is not an op, so his usage line offers only carnet.
        assertTrue(s.run("Bob /vin kit").contains("Usage: /vin carnet"));
        assertTrue(s.run("Alice /vin carnet Nobody").contains("Unknown player: Nobody"));
        // Bob's name argument is ignored and he sees his own journal, while the op Alice is shown
        // Bob's.
        run(s, "Bob /vin carnet Alice", "Alice /vin carnet Bob");
        assertTrue(s.run("view Bob").contains("Journal of Bob"));
        assertTrue(s.run("view Alice").contains("Journal of Bob"));
        // Completions follow the same split: an op sees all five verbs, Bob only carnet, and the
        // lists narrow by prefix for wines, terroirs and players.
        assertTrue(s.run("tab Alice /vin ").contains("[carnet, kit, baton, give, forget]"));
        assertTrue(s.run("tab Bob /vin ").contains("[carnet]"));
        assertTrue(s.run("tab Alice /vin give r").contains("[red, rose, raisin]"));
        assertTrue(s.run("tab Alice /vin give red 3 c").contains("[classic, chalk]"));
        assertTrue(s.run("tab Alice /vin forget B").contains("[Bob]"));
        assertTrue(s.run("tab Bob /vin forget ").contains("[]"));
        s.stop();
    }

    @Test
    void disabledVineyardAnswersEveryVerbWithDisabled() throws Exception {
        // The config is written before the server starts, so the plugin reads the disabled flag at
        // enable.
        Path config = run.toPath().resolve("plugins/TavernVine/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "vineyard:\n  enabled: false\n");
        StandinServer s = StandinServer.start(run);
        run(s, "join Alice op");
        assertTrue(s.run("Alice /vin kit").contains("The vineyard is disabled."));
        assertTrue(s.run("Alice /vin").contains("The vineyard is disabled."));
        assertTrue(Bukkit.getPlayerExact("Alice").getInventory().isEmpty());
        s.stop();
    }

    @Test
    void plantRefusesThenHarvestsWithShearsAndCrushesByHand() throws Exception {
        StandinServer s = StandinServer.start(run);
        // The fences at x 2 run from y 65 to 68, four high, and the lone fence at x 4 stands on
        // glass.
        run(s, "join Alice op", "join Bob", "Alice /vin kit", "Alice /vin baton", "set 2 65 0 OAK_FENCE",
                "set 2 66 0 OAK_FENCE", "set 2 67 0 OAK_FENCE", "set 2 68 0 OAK_FENCE", "set 4 64 0 GLASS",
                "set 4 65 0 OAK_FENCE", "hold Alice 1");
        // With the limit of three the four-fence column is refused, and the glass-based one fails
        // on its soil.
        assertTrue(s.run("use Alice 2 66 0").contains("Too tall: a vine climbs at most 3 fences."));
        assertTrue(s.run("use Alice 4 65 0").contains("glass is no terroir. Plant on:"));
        // Clearing the top fence leaves three, which plants; a second use higher in the same
        // column then finds the vine already there.
        run(s, "set 2 68 0 AIR", "use Alice 2 65 0");
        assertTrue(s.run("use Alice 2 67 0").contains("This fence already holds a vine."));
        assertEquals(15, Bukkit.getPlayerExact("Alice").getInventory().getItem(1).getAmount());
        assertTrue(s.run("entities").contains("text=\"Green grapes\""));
        run(s, "hold Alice 12");
        // Slot 12 is empty, so this use only reports the remaining green time; the shears in slot
        // 0 then cut the bottom bunch while it is still sour.
        assertTrue(s.run("use Alice 2 65 0").contains("Still green: ripe in about"));
        run(s, "hold Alice 0");
        assertTrue(s.run("use Alice 2 65 0").contains("These grapes were still sour."));
        run(s, "give Bob SHEARS");
        // Bob holds shears too, but the vine is Alice's, so the cut is refused.
        assertTrue(s.run("use Bob 2 66 0").contains("This vine belongs to Alice."));
        run(s, "hold Alice 11");
        // The slot-11 item ripens the middle bunch at once, so the next cut there is not sour.
        assertTrue(s.run("use Alice 2 66 0").contains("The vine ripens at once."));
        assertTrue(s.run("entities").contains("text=\"Ripe red grapes\""));
        run(s, "hold Alice 0");
        assertFalse(s.run("use Alice 2 66 0").contains("sour"));
        run(s, "hold Alice 12");
        // An empty hand on a ripe bunch crushes it: no third grape drops, as the count of 2 below
        // confirms.
        assertTrue(s.run("use Alice 2 67 0").contains("Bare hands crush ripe grapes: use shears!"));
        String drops = s.run("entities");
        assertTrue(drops.contains("Item 2.50 65.50 0.50 item=1 SWEET_BERRIES \"Sour Red Grapes\""), drops);
        assertTrue(drops.contains("Item 2.50 66.50 0.50 item=1 SWEET_BERRIES \"Ripe Red Grapes\""), drops);
        assertEquals(2, dropsAt(2, Material.SWEET_BERRIES));
        ItemStack shears = Bukkit.getPlayerExact("Alice").getInventory().getItem(0);
        // Each of the two shear cuts costs one point of durability.
        assertEquals(2, ((Damageable) shears.getItemMeta()).getDamage());
        s.stop();
    }

    @Test
    void logicPassFollowsTheSoilAndForgetsVinesWithoutFences() throws Exception {
        StandinServer s = StandinServer.start(run);
        // Slots 0, 1 and 2 hold the baton, the shears and the two vines; both vines are planted,
        // then the soil under x 2 turns to sand and the fence at x 4 is removed.
        run(s, "join Alice op", "Alice /vin baton", "give Alice SHEARS", "give Alice VINE 2",
                "set 2 65 0 OAK_FENCE", "set 4 65 0 OAK_FENCE", "hold Alice 2", "use Alice 2 65 0", "use Alice 4 65 0",
                "set 2 64 0 SAND", "set 4 65 0 AIR");
        // A one-fence vine shows three displays, which stay until the next logic pass, due within
        // 20 ticks, drops the fenceless vine.
        assertEquals(3, displaysAt(4));
        run(s, "tick 20");
        assertEquals(0, displaysAt(4));
        // The harvest after the pass takes its terroir from the sand now under the vine, not from
        // the soil it was planted on.
        run(s, "hold Alice 0", "use Alice 2 65 0");
        assertTrue(s.run("entities").contains("text=\"Ripe white grapes\""));
        run(s, "hold Alice 1", "use Alice 2 65 0");
        assertTrue(s.run("entities").contains("\"Ripe White Grapes\" | Terroir: Solar"));
        s.stop();
    }

    @Test
    void vinesAreUprootedByTheirOwnerBlastsFireAndFadingSoilAndHeldAgainstPistons() throws Exception {
        StandinServer s = StandinServer.start(run);
        // Farmland under x 8 lets a fade event reach a vine, and the cauldron and composter at x
        // 12 form a loaded press for the piston checks.
        run(s, "join Alice op", "join Bob", "Alice /vin kit", "set 8 64 0 FARMLAND", "set 12 65 2 CAULDRON",
                "set 12 66 2 COMPOSTER", "hold Alice 1");
        for (int x = 2; x <= 10; x += 2) run(s, "set " + x + " 65 0 OAK_FENCE", "use Alice " + x + " 65 0");
        run(s, "hold Alice 7", "use Alice 12 66 2");
        assertTrue(s.run("break Bob 2 65 0").contains("This vine belongs to Alice."));
        assertTrue(s.run("break Bob 2 64 0").contains("This vine belongs to Alice."));
        assertEquals(Material.OAK_FENCE, world().getBlockAt(2, 65, 0).getType());
        assertTrue(s.run("break Alice 2 65 0").contains("Vine uprooted."));
        assertEquals(1, dropsAt(2, Material.VINE));
        assertEquals(0, displaysAt(2));

        // TNT with a one-tick fuse beside x 4 blows up the fence, and the vine drops as an item.
        world().spawn(new Location(world(), 4.5, 65.5, 1.5), TNTPrimed.class, t -> t.setFuseTicks(1));
        run(s, "tick 1");
        assertEquals(Material.AIR, world().getBlockAt(4, 65, 0).getType());
        assertEquals(1, dropsAt(4, Material.VINE));
        assertEquals(0, displaysAt(4));

        // Burning the fence destroys the vine without a drop, unlike the blast and the fading
        // soil.
        Bukkit.getPluginManager().callEvent(new BlockBurnEvent(world().getBlockAt(6, 65, 0)));
        assertEquals(0, dropsAt(6, Material.VINE));
        assertEquals(0, displaysAt(6));
        Block soil = world().getBlockAt(8, 64, 0);
        Bukkit.getPluginManager().callEvent(new BlockFadeEvent(soil));
        assertEquals(1, dropsAt(8, Material.VINE));
        assertEquals(0, displaysAt(8));

        // Pushing a vine's fence, pulling its soil and pushing a press block are each cancelled; a
        // block tied to neither moves freely, and the vine at x 10 keeps its displays.
        Block piston = world().getBlockAt(9, 65, 0);
        assertTrue(cancels(new BlockPistonExtendEvent(piston, List.of(world().getBlockAt(10, 65, 0)), BlockFace.EAST)));
        assertTrue(cancels(new BlockPistonRetractEvent(piston, List.of(world().getBlockAt(10, 64, 0)), BlockFace.EAST)));
        assertTrue(cancels(new BlockPistonExtendEvent(piston, List.of(world().getBlockAt(12, 65, 2)), BlockFace.EAST)));
        assertFalse(cancels(new BlockPistonExtendEvent(piston, List.of(world().getBlockAt(9, 64, 1)), BlockFace.EAST)));
        assertEquals(3, displaysAt(10));
        s.stop();
    }

    @Test
    void pressLoadsRefusesReturnsAndTreadsInRhythm() throws Exception {
        StandinServer s = StandinServer.start(run);
        // The composter at x 8 has no cauldron below it, and the one at x 4 starts with compost in
        // it.
        run(s, "join Alice op", "join Bob", "Alice /vin kit", "Alice /vin kit", "Alice /vin kit",
                "set 8 65 2 COMPOSTER", "set 4 65 2 CAULDRON", "set 4 66 2 COMPOSTER level=3", "hold Alice 9");
        assertTrue(s.run("use Alice 8 65 2").contains("A press needs a cauldron under the composter."));
        assertTrue(s.run("use Alice 4 66 2").contains("Empty the compost out of this composter first."));
        run(s, "set 4 66 2 COMPOSTER");
        // Without sneaking only one grape from slot 9 is loaded.
        assertTrue(s.run("use Alice 4 66 2").contains("Press: 1/8 grapes"));
        run(s, "tp Alice 4.5 67 2.5");
        // Treading counts grapes of one variety against the minimum of 4.
        assertTrue(s.run("jump Alice").contains("Too few grapes of one variety: 1/4."));
        run(s, "give Bob SWEET_BERRIES");
        assertTrue(s.run("use Bob 4 66 2").contains("This press belongs to Alice."));
        run(s, "hold Alice 30");
        // An empty hand on the press gives the loaded grapes back.
        assertTrue(s.run("use Alice 4 66 2").contains("1 grapes returned."));
        run(s, "sneak Alice on", "hold Alice 7");
        // Sneaking loads the whole held stack while there is room: slot 7 adds 2, and slot 10
        // stops at 8 of 8 with one grape left over.
        assertTrue(s.run("use Alice 4 66 2").contains("Press: 3/8 grapes"));
        run(s, "hold Alice 8", "use Alice 4 66 2", "hold Alice 10");
        assertTrue(s.run("use Alice 4 66 2").contains("Press: 8/8 grapes"));
        assertTrue(s.run("use Alice 4 66 2").contains("The press is full."));
        assertEquals(1, Bukkit.getPlayerExact("Alice").getInventory().getItem(10).getAmount());
        assertTrue(s.run("block 4 66 2").contains("level=6"));
        run(s, "sneak Alice off");
        // Counted from this first jump, jumps at 14, 17, 18 and 28 ticks rate Perfect, Good,
        // Missed and Perfect, and every jump, misses included, counts toward the twelve.
        assertTrue(s.run("jump Alice").contains("Tread! Jump in time with the drum."));
        assertTrue(run(s, "tick 14", "jump Alice").contains("Perfect! 1/12"));
        assertTrue(run(s, "tick 3", "jump Alice").contains("Good 2/12"));
        assertTrue(run(s, "tick 1", "jump Alice").contains("Missed 3/12"));
        String out = run(s, "tick 10", "jump Alice");
        assertTrue(out.contains("♪ Jump! ♪") && out.contains("Perfect! 4/12"), out);
        // Eight more on-time jumps bring the count to twelve, and the last one's output carries
        // the result.
        for (int i = 0; i < 7; i++) run(s, "tick 14", "jump Alice");
        out = run(s, "tick 14", "jump Alice");
        // 10 perfect, 1 good, 1 missed: 4 juice stars; red grapes, 3 sour of 8: a red of 4 stars.
        assertTrue(out.contains("[Alice] chat: Meadowbank Red ★★★★☆ is fermenting: ready in 20 min."), out);
        // The fermenting notice reaches Bob as well, not only the player treading.
        assertTrue(out.contains("[Bob] chat: Meadowbank Red ★★★★☆ is fermenting"), out);
        assertTrue(s.run("block 4 66 2").contains("level=0"));
        // After the twelfth jump another one produces nothing but sound lines, which are stripped
        // before the check.
        assertEquals("", run(s, "tick 14", "jump Alice").replaceAll("\\[\\w+] sound: .*\\R", ""));
        s.stop();
    }

    @Test
    void vatFermentsThenBottlesByHandAndFromItsWindow() throws Exception {
        StandinServer s = StandinServer.start(run);
        run(s, "join Alice op");
        // Alice presses a four-star red; slot 3 holds glass bottles.
        pressed(s);
        run(s, "hold Alice 3");
        assertTrue(s.run("use Alice 4 65 2").contains("Fermenting... 20:00 left"));
        assertTrue(s.run("view Alice").contains("\"Stage: Fermenting\""));
        // A use with the slot-13 item makes the vat ready at once, skipping the 20 minutes.
        run(s, "close Alice", "hold Alice 13");
        assertTrue(s.run("use Alice 4 65 2").contains("The vat is ready to bottle."));
        run(s, "hold Alice 3");
        // The vat holds four bottles, so one bottling leaves 3.
        assertTrue(s.run("use Alice 4 65 2").contains("Bottled Meadowbank Red. 3 left in the vat."));
        String inv = s.run("inv Alice");
        assertTrue(inv.contains("23 GLASS_BOTTLE") && inv.contains("POTION \"Meadowbank Red ★★★★☆\"")
                && inv.contains("Sips: 4/4"), inv);
        run(s, "hold Alice 30");
        // An empty hand opens the vat window, whose slot 40 bottles another into the inventory.
        assertTrue(s.run("use Alice 4 65 2").contains("The wine is ready: use a glass bottle on the vat."));
        assertTrue(s.run("view Alice").contains("view CHEST \"Vat\""));
        String out = s.run("click Alice 40");
        assertTrue(out.contains("2 left in the vat.") && out.contains("\"Bottles: 2\""), out);
        // Slot 42 leads to a page whose slot 8 returns to the vat window; slot 8 of the vat window
        // then closes it, leaving the player's own crafting view.
        run(s, "click Alice 42", "tick 1");
        assertTrue(s.run("view Alice").contains("8: 1 CAULDRON \"Back to the vat\""));
        run(s, "click Alice 8", "tick 1");
        assertTrue(s.run("view Alice").contains("\"Bottles: 2\""));
        run(s, "click Alice 8", "tick 1");
        assertTrue(s.run("view Alice").contains("view CRAFTING"));
        // Two more bottlings empty the vat, and its displays are gone within 10 ticks.
        run(s, "hold Alice 3", "use Alice 4 65 2");
        assertTrue(s.run("use Alice 4 65 2").contains("0 left in the vat."));
        run(s, "tick 10");
        assertEquals(0, displaysAt(4));
        // An emptied vat still opens its window, now titled as empty, and a sneaking use on the
        // composter opens the press window.
        run(s, "hold Alice 30", "use Alice 4 65 2");
        assertTrue(s.run("view Alice").contains("\"Empty vat\""));
        run(s, "close Alice", "sneak Alice on", "use Alice 4 66 2");
        assertTrue(s.run("view Alice").contains("view CHEST \"Press\""));
        s.stop();
    }

    @Test
    void pressLosesItsLoadOrWineWhenBrokenAndGuardsItsBlocks() throws Exception {
        StandinServer s = StandinServer.start(run);
        run(s, "join Alice op", "join Bob");
        // After pressing the vat holds wine, so loading more is refused and each event below on
        // the press blocks is cancelled.
        pressed(s);
        Block composter = world().getBlockAt(4, 66, 2);
        Block cauldron = world().getBlockAt(4, 65, 2);
        ItemStack grape = Bukkit.getPlayerExact("Alice").getInventory().getItem(10);
        assertTrue(run(s, "hold Alice 10", "use Alice 4 66 2").contains("The vat below still holds wine: bottle it first."));
        // A level change on the vat's cauldron with no entity behind it is cancelled.
        assertTrue(cancels(new CauldronLevelChangeEvent(cauldron, null)));
        // A dispenser beside the composter and facing it may not dispense into it, and a
        // hopper-style move into the composter's inventory is cancelled too.
        run(s, "set 5 66 2 DISPENSER facing=west");
        assertTrue(cancels(new BlockDispenseEvent(world().getBlockAt(5, 66, 2), new ItemStack(Material.BONE_MEAL), new Vector())));
        Container composterHolder = new Container(composter, null) { };
        assertTrue(cancels(new InventoryMoveItemEvent(Bukkit.createInventory(null, 9), new ItemStack(Material.WHEAT),
                Bukkit.createInventory(composterHolder, 9))));
        // The block at 8 65 2 belongs to no press yet, and still a grape may not raise the compost
        // level, while wheat may.
        CompostItemEvent compost = new CompostItemEvent(world().getBlockAt(8, 65, 2), grape, true);
        Bukkit.getPluginManager().callEvent(compost);
        assertFalse(compost.isWillRaiseLevel());
        compost = new CompostItemEvent(world().getBlockAt(8, 65, 2), new ItemStack(Material.WHEAT), true);
        Bukkit.getPluginManager().callEvent(compost);
        assertTrue(compost.isWillRaiseLevel());

        run(s, "tick 10");
        assertEquals(2, displaysAt(4));
        assertTrue(s.run("break Bob 4 65 2").contains("This press belongs to Alice."));
        // Breaking the owner's cauldron loses the wine and clears both displays.
        assertTrue(s.run("break Alice 4 65 2").contains("The press broke: the wine in it is lost."));
        assertEquals(0, displaysAt(4));

        // A second press at x 8 takes three white grapes from slot 9 while sneaking; breaking its
        // composter drops them back as grapes.
        run(s, "set 8 65 2 CAULDRON", "set 8 66 2 COMPOSTER", "sneak Alice on", "hold Alice 9", "use Alice 8 66 2",
                "break Alice 8 66 2");
        assertEquals(3, dropsAt(8, Material.SWEET_BERRIES));
        assertTrue(s.run("entities").contains("item=3 SWEET_BERRIES \"Ripe White Grapes\""));
        s.stop();
    }

    @Test
    void stateComesBackOnASecondStartAndVinesCatchUp() throws Exception {
        StandinServer s = StandinServer.start(run);
        run(s, "join Alice op");
        pressed(s);
        // The vine at x 2 lies in chunk 0,0 and the one at x 40 in chunk 2,0, so the chunk load
        // below reaches only the first.
        run(s, "set 2 65 0 OAK_FENCE", "set 40 65 0 OAK_FENCE", "hold Alice 1", "use Alice 2 65 0", "use Alice 40 65 0");
        s.stop();

        // The server stays down while the bunches grow: they were born long enough ago to be ripe.
        Path saved = run.toPath().resolve("plugins/TavernVine/vineyard.json");
        JsonObject state = JsonParser.parseString(Files.readString(saved)).getAsJsonObject();
        long now = System.currentTimeMillis();
        state.getAsJsonArray("vines").forEach(v -> v.getAsJsonObject().getAsJsonArray("bunches").forEach(b -> {
            JsonObject bunch = b.getAsJsonObject();
            bunch.addProperty("bornAt", now - bunch.get("greenMs").getAsLong() - 60_000);
        }));
        Files.writeString(saved, state.toString());

        StandinServer again = StandinServer.start(run);
        s = again;
        // The blocks of both vines and the press are set again on the new server before anything
        // is checked.
        run(s, "join Alice op", "set 2 65 0 OAK_FENCE", "set 40 65 0 OAK_FENCE", "set 4 65 2 CAULDRON",
                "set 4 66 2 COMPOSTER");
        // A text display tagged with the plugin's vine_display key for the vine at 2 65 0 plays
        // the part of a display that outlived the restart.
        TextDisplay stray = world().spawn(new Location(world(), 2.5, 66.55, 0.5), TextDisplay.class,
                d -> d.getPersistentDataContainer().set(new NamespacedKey(again.plugin(), "vine_display"),
                        PersistentDataType.STRING, "l:world:2:65:0"));
        // Loading chunk 0,0 shows its vine again; when the tagged display arrives with the chunk's
        // entities it is removed, leaving the plugin's own display, which reads ripe.
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(world().getChunkAt(0, 0)));
        run(s, "tick 2");
        Bukkit.getPluginManager().callEvent(new EntitiesLoadEvent(world().getChunkAt(0, 0), List.of(stray)));
        assertFalse(stray.isValid());
        String out = s.run("entities");
        assertTrue(out.contains("2.50 66.55 0.50 text=\"Ripe red grapes\""), out);
        // The vine at x 40 gets no display until the logic pass, which comes within 20 ticks.
        assertEquals(0, displaysAt(40));
        run(s, "tick 20");
        assertTrue(s.run("entities").contains("40.50 66.55 0.50 text=\"Ripe red grapes\""));
        // The vat's wine, its four bottles and its quality come back from the saved state.
        run(s, "use Alice 4 65 2");
        out = s.run("view Alice");
        assertTrue(out.contains("\"Meadowbank Red\"") && out.contains("\"Bottles: 4\"") && out.contains("Quality: ★★★★☆"), out);
        s.stop();
    }
}

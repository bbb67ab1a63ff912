/*
 * The vodka jobs, driven on the stand-in server: a still made from a pot on a campfire (load,
 * light, heat, a second start, shake, fill, spill on break), a shot and its prank, a shot poured
 * to another player with its refusals, and the /brew vodka verbs.
 */
package dev.rennetro.drinks.brewery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;
import standin.Text;

/**
 * Each test starts its own server in the temporary directory.
 */
class VodkaJobsTest {
    /**
     * A fresh directory per test. makesVodkaAtAPotFromPotatoes restarts in the same one, so saved
     * pots and journals carry over.
     */
    @TempDir
    File run;

    /** Potions in a player's inventory whose name is {@code name}. */
    private static int bottles(String player, String name) {
        // Counts slots, not items: a matching stack adds one, whatever its amount.
        int n = 0;
        for (ItemStack i : Bukkit.getPlayerExact(player).getInventory().getContents()) {
            if (i != null && i.getType() == Material.POTION && Text.plain(i.getItemMeta().displayName()).equals(name)) n++;
        }
        return n;
    }

    /**
     * The lit campfire sits one block below the pot. Alice joins after the blocks are placed, as
     * an operator.
     */
    private static StandinServer startWithPot(File run) throws Exception {
        StandinServer s = StandinServer.start(run);
        s.run("set 2 64 0 CAMPFIRE lit=true");
        s.run("set 2 65 0 DECORATED_POT");
        s.run("join Alice op");
        return s;
    }

    @Test
    void makesVodkaAtAPotFromPotatoes() throws Exception {
        StandinServer s = startWithPot(run);
        s.run("give Alice POTATO 11");
        s.run("give Alice SWEET_BERRIES 1");
        s.run("use Alice 2 65 0");
        // Hotbar slots 0 and 1 (raw 54, 55): nine potatoes fit, then the aroma.
        assertTrue(s.run("click Alice 54").contains("Potatoes: 9/9"));
        s.run("click Alice 55");
        // Slot 16 is the start button while the pot is loaded. The first start also records the
        // discovery.
        assertTrue(s.run("click Alice 16").contains("New vodka discovered: Laughing Vodka"));
        // A second press while heating is refused.
        assertTrue(s.run("click Alice 16").contains("The pot is already at work."));
        // 1210 ticks run past the 1200 heat ticks VodkaPotTest measures under default settings, so
        // the pot is saved ready to shake.
        s.run("tick 1210");
        s.stop();

        // The heated pot and the journal come back on a second start.
        s = startWithPot(run);
        s.run("give Alice POTATO 3");
        s.run("give Alice GLASS_BOTTLE 4");
        s.run("use Alice 2 65 0");
        assertTrue(s.run("view Alice").contains("Shake it! 0/10"));
        // Nine shakes, then the tenth, on the same slot 16, reports the vodka ready.
        for (int i = 0; i < 9; i++) s.run("click Alice 16");
        assertTrue(s.run("click Alice 16").contains("The vodka is ready to bottle."));
        s.run("click Alice 14 shift");
        // Nine potatoes are expected to give three bottles, even though four glass bottles are
        // held.
        assertEquals(3, bottles("Alice", "Laughing Vodka"));
        // A loaded pot that breaks spills its potatoes.
        s.run("click Alice 54");
        s.run("close Alice");
        s.run("break Alice 2 65 0");
        assertTrue(s.run("entities").contains("item=3 POTATO"));
        s.stop();
    }

    @Test
    void drinksAShotAndGetsItsPrank() throws Exception {
        StandinServer s = StandinServer.start(run);
        s.run("join Alice op");
        s.run("Alice /brew vodka give laugh");
        // One drink takes a shot from the bottle, as the 5/6 counter in the inventory dump shows.
        assertTrue(s.run("consume Alice").contains("You can't stop laughing."));
        String inv = s.run("inv Alice");
        assertTrue(inv.contains("Shots: 5/6") && inv.contains("Laughing Vodka 0:4"), inv);
        // The prank rewrites Alice's chat lines.
        assertTrue(s.run("chat Alice hello").contains("<Alice> hello HAHAHA"));
        s.stop();
    }

    @Test
    void poursAShotToAnotherPlayer() throws Exception {
        StandinServer s = StandinServer.start(run);
        s.run("join Alice op");
        s.run("join Bob");
        s.run("tp Bob 1 65 0");
        s.run("Alice /brew vodka give shiver");
        // Pouring uses one of Alice's shots, not Bob's.
        assertTrue(s.run("useon Alice Bob").contains("[Bob] chat: Alice poured you a shot!"));
        assertTrue(s.run("inv Alice").contains("Shots: 5/6"));
        // The shiver prank lands on the recipient, Bob, not the giver.
        assertTrue(s.run("chat Bob hi all").contains("<Bob> h-h-hi a-a-all"));
        // A second pour straight away is refused by the recipient's cooldown.
        assertTrue(s.run("useon Alice Bob").contains("Bob just had one."));
        // Hitting Bob tags the pair for combat, and the test expects that refusal message even
        // though the cooldown would also apply.
        s.run("hit Alice Bob");
        assertTrue(s.run("useon Alice Bob").contains("Not in the middle of a fight!"));
        s.stop();
    }

    @Test
    void vodkaCommandsAnswer() throws Exception {
        StandinServer s = StandinServer.start(run);
        s.run("join Alice op");
        s.run("join Bob");
        assertTrue(s.run("Alice /brew vodka give nope").contains("Unknown vodka: nope"));
        // The request for 100 is capped at 64.
        assertTrue(s.run("Alice /brew vodka give hiccup 100").contains("Given 64 bottle(s) of hiccup."));
        int dropped = 0;
        for (Item i : Bukkit.getWorlds().get(0).getEntitiesByClass(Item.class)) dropped += i.getItemStack().getAmount();
        // Item entities on the ground are added to the inventory count, so the total matches the
        // 64 the command reported giving.
        assertEquals(64, bottles("Alice", "Unknown vodka") + dropped);
        assertTrue(s.run("Alice /brew vodka label soviet").contains("Vodka labels: soviet"));
        assertTrue(s.run("Alice /brew vodka label").contains("(now: soviet)"));
        // Bob is not an operator, so the label verb is answered with the usage line.
        assertTrue(s.run("Bob /brew vodka label plain").contains("Usage: /brew [carnet]"));
        assertTrue(s.run("Alice /brew vodka discover Bob blink").contains("Bob learned 1 vodka(s)."));
        // Without a vodka name, discover teaches every vodka Bob lacks: ten more after blink make
        // 11 of 11.
        assertTrue(s.run("Alice /brew vodka discover Bob").contains("Bob learned 10 vodka(s)."));
        assertTrue(s.run("Alice /brew vodka discover Bob nope").contains("Unknown vodka: nope"));
        s.run("Bob /brew vodka");
        assertTrue(s.run("view Bob").contains("Vodkas known: 11/11"));
        // Alice discovered nothing herself, so the 11/11 she sees afterwards comes from Bob's
        // journal.
        s.run("Alice /brew vodka livre Bob");
        assertTrue(s.run("view Alice").contains("Vodkas known: 11/11"));
        s.stop();
    }
}

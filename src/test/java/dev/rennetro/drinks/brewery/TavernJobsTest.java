/*
 * The tavern, driven on the stand-in server: /brew tavernier spawns a keeper who never transforms
 * and "remove" takes him away; his menu buys a brewed and known beer clicked in the player's own
 * inventory, sells a rumour and the daily beer, and opens the journal.
 */
package dev.rennetro.drinks.brewery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

class TavernJobsTest {
    @TempDir
    File run;

    private static List<Villager> keepers() {
        return List.copyOf(Bukkit.getWorlds().get(0).getEntitiesByClass(Villager.class));
    }

    /** The raw slot of a mug in the player's inventory, under the 27-slot tavern menu. */
    private static int mugSlot(Player p) {
        ItemStack[] items = p.getInventory().getContents();
        for (int i = 0; i < 36; i++) {
            if (items[i] != null && items[i].getType() == Material.POTION) return i < 9 ? 54 + i : 18 + i;
        }
        throw new AssertionError("no mug");
    }

    private static int emeralds(Player p) {
        return p.getInventory().all(Material.EMERALD).values().stream().mapToInt(ItemStack::getAmount).sum();
    }

    @Test
    void tavernierSpawnsAKeeperWhoNeverTransformsAndRemoveTakesHimAway() throws Exception {
        StandinServer s = StandinServer.start(run);
        s.run("join Alice op");
        assertTrue(s.run("Alice /brew tavernier").contains("A tavern keeper opens for business."));
        Villager keeper = keepers().get(0);
        assertFalse(keeper.hasAI());
        assertTrue(keeper.isInvulnerable() && keeper.isCustomNameVisible());
        EntityTransformEvent lightning = new EntityTransformEvent(keeper);
        Bukkit.getPluginManager().callEvent(lightning);
        assertTrue(lightning.isCancelled());
        s.run("tp Alice 8 65 0");
        assertTrue(s.run("Alice /brew tavernier remove").contains("No tavern keeper nearby."));
        s.run("tp Alice 2 65 0");
        assertTrue(s.run("Alice /brew tavernier remove").contains("The tavern keeper is gone."));
        assertTrue(keepers().isEmpty());
        s.stop();
    }

    @Test
    void tavernBuysKnownBeerAndSellsRumoursAndTheDailyBeer() throws Exception {
        StandinServer s = StandinServer.start(run);
        s.run("join Alice op");
        Player alice = Bukkit.getPlayerExact("Alice");
        // Brew with the kit: malt, sugar and a wheat aroma; three stops, poured and aged at once.
        s.run("set 2 64 0 CAMPFIRE lit=true");
        s.run("set 2 65 0 WATER_CAULDRON level=3");
        s.run("set 4 65 0 BARREL facing=north");
        s.run("Alice /brew give");
        // Room to work: the mugs will come into slots 2 and 3.
        for (int i = 2; i < 36; i++) if (i != 6 && i != 12) alice.getInventory().setItem(i, null);
        s.run("use Alice 2 65 0");
        for (String raw : new String[] {"72 shift", "73 shift", "48 shift", "38", "30", "30", "30", "40"}) s.run("click Alice " + raw);
        s.run("close Alice");
        s.run("tp Alice 2.5 65 0.5 -90 45");
        assertTrue(s.run("Alice /brew skip").contains("fermented and aged"));
        s.run("hold Alice 6");
        s.run("use Alice 4 65 0");
        s.run("use Alice 4 65 0");

        s.run("Alice /brew tavernier");
        String keeperId = keepers().get(0).getUniqueId().toString().substring(0, 8);
        s.run("useon Alice " + keeperId);
        assertTrue(s.run("click Alice " + mugSlot(alice)).contains("The keeper doesn't know this beer."));
        // Tasted, it is known and sells for emeralds.
        s.run("close Alice");
        s.run("hold Alice " + (mugSlot(alice) - 54));
        s.run("consume Alice");
        s.run("useon Alice " + keeperId);
        String sold = s.run("click Alice " + mugSlot(alice));
        assertTrue(sold.contains("Sold 1 ") && sold.contains("Sales left today: 31/32"), sold);
        int emeralds = emeralds(alice);
        assertTrue(emeralds > 0);

        // A rumour for 3 emeralds, then a mug of the daily beer for 4.
        s.run("give Alice EMERALD 7");
        assertTrue(s.run("click Alice 14").contains("Keeper: Word is "));
        String daily = s.run("click Alice 12");
        assertTrue(daily.contains("Enjoy today's specialty!") && daily.contains("Left today: 2/3"), daily);
        assertEquals(emeralds, emeralds(alice));
        assertTrue(alice.getInventory().contains(Material.POTION));
        s.run("click Alice 16");
        s.run("tick 1");
        String journal = s.run("view Alice");
        // The journal opens, with the rumour heard.
        assertTrue(journal.contains("view CHEST \"Brewer's journal\"") && journal.contains("\"Rumours\" | 1 |"), journal);
        s.stop();
    }
}

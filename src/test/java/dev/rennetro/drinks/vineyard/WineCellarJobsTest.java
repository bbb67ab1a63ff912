/*
 * Drives the wine side of the plugin on a test server: shelving bottles in chiseled bookshelves to
 * age, sips that climb tiers and leave a defect, wine effects in fights and around the drinker,
 * tipsiness, paired meals and handing a bottle over, the vine journal, label rebuilding, and
 * keeping wine and grapes out of vanilla uses. Each test writes its vineyard settings through
 * start before the server comes up, then plays console lines such as use, consume, hit and tick.
 * Events no console line produces are built by hand and sent through call, and the test reads back
 * cancellation or changed values.
 */
package dev.rennetro.drinks.vineyard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.ChiseledBookshelf;
import org.bukkit.entity.Fox;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExhaustionEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** The vineyard's cellar, wine drinking and vine journal, driven on the stand-in server as a user would. */
class WineCellarJobsTest {
    /**
     * Each test gets a fresh temporary folder as the server's run directory.
     */
    @TempDir
    File run;

    /** A server whose config.yml starts with these vineyard settings (the rest is added at enable). */
    private StandinServer start(String vineyard) throws Exception {
        // The plugin folder is made first so config.yml exists before start; the text passed in
        // must be indented YAML lines under vineyard, each ending with a newline, and an empty
        // string leaves the section blank.
        File dir = new File(run, "plugins/TavernVine");
        dir.mkdirs();
        Files.writeString(new File(dir, "config.yml").toPath(), "vineyard:\n" + vineyard);
        return StandinServer.start(run);
    }

    private static void call(Event e) {
        Bukkit.getPluginManager().callEvent(e);
    }

    /**
     * Zombies stand at y 65 and z 0.5, so only x places them along Alice's row.
     */
    private static Zombie zombie(double x) {
        World w = Bukkit.getWorld("world");
        return w.spawn(new Location(w, x, 65, 0.5), Zombie.class);
    }

    @Test
    void cellarShelvesAgesAndGivesBackWine() throws Exception {
        StandinServer s = start("");
        // The two shelves differ only by the stone above the one at x 3, which is the one reported
        // as a cool cellar.
        s.run("set 3 65 0 CHISELED_BOOKSHELF facing=north");
        s.run("set 3 66 0 STONE");
        s.run("set 5 65 0 CHISELED_BOOKSHELF facing=north");
        s.run("join Alice op");
        s.run("Alice /vin give red 3 classic 6");
        s.run("Alice /vin give white 3 classic 0");
        // A red whose stored defect is not the red's own keeps it through the cellar.
        Player alice = Bukkit.getPlayerExact("Alice");
        // Hunger is not the red's own defect; the cellar and the later take-back must leave it as
        // stored.
        NamespacedKey defect = new NamespacedKey(s.plugin(), "wine_defect");
        ItemStack red = alice.getInventory().getItem(0);
        ItemMeta meta = red.getItemMeta();
        meta.getPersistentDataContainer().set(defect, PersistentDataType.STRING, "hunger");
        red.setItemMeta(meta);
        // The face and hit point pick the shelf slot: 0.9, 0.9 on the north face lands in slot 0
        // and 0.1, 0.1 in slot 5, and the bottle is held there as a book.
        assertTrue(s.run("use Alice 3 65 0 north 0.9 0.9 0").contains("Meadowbank Red rests in a cool cellar"));
        assertTrue(s.run("block 3 65 0").contains("0: 1 BOOK \"Cellared: Meadowbank Red\""));
        s.run("hold Alice 1");
        assertTrue(s.run("use Alice 5 65 0 north 0.1 0.1 0").contains("Meadowbank White rests on the shelf."));
        assertTrue(s.run("block 5 65 0").contains("5: 1 BOOK"));
        assertFalse(s.run("inv Alice").contains("POTION"));
        // The cellar window: sneaking with an empty hand.
        s.run("sneak Alice on");
        s.run("use Alice 3 65 0 north 0.5 0.5 0");
        String cool = s.run("view Alice");
        assertTrue(cool.contains("\"Cellar\"") && cool.contains("Cool cellar"), cool);
        // The red went in six days old and reads Good, with Great 19 hours off on the cool shelf;
        // the new white on the plain shelf is 23 hours from Young.
        assertTrue(cool.contains("Age: Good (6 days)") && cool.contains("Next: Great in 19h"), cool);
        s.run("use Alice 5 65 0 north 0.5 0.5 0");
        String warm = s.run("view Alice");
        assertTrue(warm.contains("Ordinary cellar") && warm.contains("Next: Young in 23h"), warm);
        s.run("close Alice");
        s.run("sneak Alice off");
        // The baton ages the shelf a day; an empty hand takes the bottle back, aged.
        s.run("Alice /vin baton");
        s.run("hold Alice 0");
        // The baton lands in the emptied slot 0 and ages the shelf by a day, taking the red from 6
        // to 7 days and to Great.
        assertTrue(s.run("use Alice 3 65 0 north 0.5 0.5 0").contains("now 7 days old (Great)"));
        s.run("hold Alice 2");
        // Taking it back from slot 0 with an empty hand gives a potion renamed Grand Cru for its
        // Great age, with the hunger defect still stored.
        assertTrue(s.run("use Alice 3 65 0 north 0.9 0.9 0").contains("You take Meadowbank Red: Great, 7 days old."));
        assertTrue(s.run("inv Alice").contains("2: 1 POTION \"Meadowbank Red Grand Cru ★★★☆☆\""));
        assertEquals("hunger", alice.getInventory().getItem(2).getItemMeta().getPersistentDataContainer()
                .get(defect, PersistentDataType.STRING));
        assertFalse(s.run("block 3 65 0").contains("BOOK"));
        s.stop();
    }

    @Test
    void cellarTokensNeverLeaveTheShelfAsBooks() throws Exception {
        StandinServer s = start("");
        s.run("set 3 65 0 CHISELED_BOOKSHELF facing=north");
        s.run("join Alice op");
        s.run("Alice /vin give rose 3 classic 0");
        // A hit at 0.5, 0.2 on the north face lands in slot 4, which the hopper move below pulls
        // from.
        s.run("use Alice 3 65 0 north 0.5 0.2 0");
        assertTrue(s.run("entities").contains("ItemDisplay"));
        ChiseledBookshelf shelf = (ChiseledBookshelf) Bukkit.getWorld("world").getBlockAt(3, 65, 0).getState();
        InventoryMoveItemEvent hopper = new InventoryMoveItemEvent(shelf.getInventory(),
                shelf.getInventory().getItem(4), Bukkit.createInventory(null, 5));
        // A hopper pulling the shelf token is cancelled, so the book never leaves as an item.
        call(hopper);
        assertTrue(hopper.isCancelled());
        // Breaking the shelf drops the wine as a potion, and neither a book nor the display is
        // left.
        s.run("break Alice 3 65 0");
        s.run("tick");
        String left = s.run("entities");
        assertTrue(left.contains("POTION \"Meadowbank Rosé"), left);
        assertFalse(left.contains(" BOOK") || left.contains("ItemDisplay"), left);
        // An explosion spills a shelf's bottles as bottles too.
        s.run("set 3 65 0 CHISELED_BOOKSHELF facing=north");
        s.run("Alice /vin give red 3 classic 0");
        s.run("use Alice 3 65 0 north 0.5 0.2 0");
        World w = Bukkit.getWorld("world");
        // A primed TNT with its default fuse of 80 ticks goes off within the 82 ticks.
        w.spawn(new Location(w, 3.5, 66, 0.5), TNTPrimed.class);
        s.run("tick 82");
        left = s.run("entities");
        assertTrue(left.contains("POTION \"Meadowbank Red"), left);
        assertFalse(left.contains(" BOOK") || left.contains("ItemDisplay"), left);
        s.stop();
    }

    @Test
    void sipsClimbTiersLeaveADefectAndWearOff() throws Exception {
        // The one-second cooldown lets a too-early sip be refused, and the 2-second one-star time
        // makes the wear-off quick to reach; three stars read the third entry, 240 seconds, shown
        // as 4:00.
        StandinServer s = start("  sip-cooldown-seconds: 1\n  seconds-by-stars: [2, 180, 240, 300, 360]\n");
        s.run("join Alice op");
        Player alice = Bukkit.getPlayerExact("Alice");
        s.run("Alice /vin give red 3 classic 0");
        // Each sip raises the tier by one and takes one of the four sips off the bottle.
        assertTrue(s.run("consume Alice").contains("Meadowbank Red tier 1 · 4:00 · sips 3/4"));
        assertTrue(s.run("inv Alice").contains("Sips: 3/4"));
        assertTrue(s.run("consume Alice").contains("Let it breathe: 1s"));
        s.run("wait 1");
        assertTrue(s.run("consume Alice").contains("tier 2 · 4:00 · sips 2/4"));
        s.run("wait 1");
        assertTrue(s.run("consume Alice").contains("tier 3 · 4:00 · sips 1/4"));
        s.run("wait 1");
        String last = s.run("consume Alice");
        // The fourth sip leaves a glass bottle and the red's defect, heavy legs, which cuts
        // movement speed to 0.92 of the base.
        assertTrue(last.contains("tier 4 · 4:00 · sips 0/4") && last.contains("Aftertaste: Heavy legs for 4:00"), last);
        assertTrue(s.run("inv Alice").contains("0: 1 GLASS_BOTTLE"));
        double speed = alice.getAttribute(Attribute.MOVEMENT_SPEED).getValue();
        assertEquals(alice.getAttribute(Attribute.MOVEMENT_SPEED).getBaseValue() * 0.92, speed, 1e-9);
        // A one-star wine lasts two seconds here: it warns, then wears off.
        s.run("Alice /vin give white 1 classic 0");
        s.run("hold Alice 1");
        s.run("wait 1");
        String white = s.run("consume Alice");
        // The white replaces the red's effect, and a one-star wine lasts the 2 seconds of the
        // list's first entry.
        assertTrue(white.contains("Meadowbank White washes away Red Wine") && white.contains("tier 1 · 0:02"), white);
        // A warning comes before the effect ends, then a notice once it has.
        assertTrue(s.run("tick 10").contains("White Wine wears off in 2s..."));
        assertTrue(s.run("wait 2.5").contains("White Wine has worn off."));
        s.stop();
    }

    @Test
    void wineEffectsInAFight() throws Exception {
        StandinServer s = start("  sip-cooldown-seconds: 0\n");
        s.run("join Alice op");
        Player alice = Bukkit.getPlayerExact("Alice");
        Zombie zombie = zombie(2.5);
        String id = zombie.getUniqueId().toString().substring(0, 8);
        // RED: a monster's knockback is cut by a fifth at tier 1.
        s.run("Alice /vin give red 3 classic 0");
        s.run("consume Alice");
        alice.damage(2, zombie);
        assertEquals(-0.32, alice.getVelocity().getX(), 1e-9);
        // RAISIN: a hit on a monster heals part of its damage.
        s.run("Alice /vin give raisin 3 classic 0");
        s.run("hold Alice 1");
        s.run("consume Alice");
        alice.setHealth(10);
        // At 10 health Alice heals by 0.05 from one hit on the zombie.
        s.run("hit Alice " + id);
        assertEquals(10.05, alice.getHealth(), 1e-9);
        // NETHER: the monster is set on fire, and fire hurts the drinker a quarter less.
        s.run("Alice /vin give nether 3 classic 0");
        s.run("hold Alice 2");
        s.run("consume Alice");
        s.run("hit Alice " + id);
        // The hit sets the zombie burning for 40 ticks, and 4 fire damage costs Alice only 3.
        assertEquals(40, zombie.getFireTicks());
        alice.setHealth(10);
        alice.hurt(new EntityDamageEvent(alice, EntityDamageEvent.DamageCause.FIRE_TICK, 4));
        assertEquals(7, alice.getHealth(), 1e-9);
        s.stop();
    }

    @Test
    void wineEffectsAroundTheDrinker() throws Exception {
        StandinServer s = start("  sip-cooldown-seconds: 0\n");
        s.run("join Alice op");
        Zombie zombie = zombie(4.5);
        // WHITE: sneaking still shows the nearby monsters; moving off hides them again.
        s.run("Alice /vin give white 3 classic 0");
        s.run("consume Alice");
        s.run("sneak Alice on");
        // Two seconds of sneaking report the one zombie and give it one passenger; unsneaking
        // removes it within 10 ticks.
        assertTrue(s.run("wait 2").contains("Standing still, you sense 1 creature(s) nearby."));
        assertEquals(1, zombie.getPassengers().size());
        s.run("sneak Alice off");
        s.run("tick 10");
        assertTrue(zombie.getPassengers().isEmpty());
        // ICE: a monster on the drinker's trail freezes.
        s.run("Alice /vin give ice 3 classic 0");
        s.run("hold Alice 1");
        s.run("consume Alice");
        // Alice moves onto the zombie's spot, and within 10 ticks its freeze ticks pass 100.
        s.run("tp Alice 4.5 65 0.5");
        s.run("tick 10");
        assertTrue(zombie.getFreezeTicks() > 100);
        // ROSE: the last sip (tier 4) gives an extra diamond a quarter of the time.
        s.run("Alice /vin give rose 3 classic 0");
        s.run("hold Alice 2");
        // Four sips reach tier 4; out of 40 broken diamond ores, more than 40 single-diamond drops
        // means at least one ore gave an extra.
        for (int i = 0; i < 4; i++) s.run("consume Alice");
        for (int z = 0; z < 40; z++) {
            s.run("set 8 65 " + z + " DIAMOND_ORE");
            s.run("break Alice 8 65 " + z);
        }
        int diamonds = s.run("entities").split("item=1 DIAMOND").length - 1;
        assertTrue(diamonds > 40, "diamonds " + diamonds);
        s.stop();
    }

    @Test
    void lastSipsLeaveTheirDefects() throws Exception {
        StandinServer s = start("  sip-cooldown-seconds: 0\n");
        s.run("join Alice op");
        Player alice = Bukkit.getPlayerExact("Alice");
        // ROSE: hunger.
        s.run("Alice /vin give rose 3 classic 0");
        for (int i = 0; i < 4; i++) s.run("consume Alice");
        EntityExhaustionEvent tired = new EntityExhaustionEvent(alice, 1f);
        call(tired);
        // Rose's defect raises an exhaustion of 1 to 1.3.
        assertEquals(1.3f, tired.getExhaustion(), 1e-6);
        // RAISIN: a meal feeds half.
        s.run("Alice /vin give raisin 3 classic 0");
        s.run("hold Alice 1");
        for (int i = 0; i < 4; i++) s.run("consume Alice");
        s.run("give Alice COOKED_BEEF");
        s.run("hold Alice 2");
        alice.setFoodLevel(10);
        s.run("consume Alice");
        // With raisin's defect, cooked beef takes food from 10 only to 12.
        assertEquals(12, alice.getFoodLevel());
        // ICE: numb hands; NETHER: water burns.
        s.run("Alice /vin give ice 3 classic 0");
        for (int i = 0; i < 4; i++) s.run("consume Alice");
        // Ice's defect leaves attack speed at 0.9 of its base.
        assertEquals(0.9 * alice.getAttribute(Attribute.ATTACK_SPEED).getBaseValue(),
                alice.getAttribute(Attribute.ATTACK_SPEED).getValue(), 1e-9);
        s.run("Alice /vin give nether 3 classic 0");
        s.run("hold Alice 3");
        for (int i = 0; i < 4; i++) s.run("consume Alice");
        // Finishing a nether wine brings attack speed back to its base, so ice's defect does not
        // outlast the next wine.
        assertEquals(alice.getAttribute(Attribute.ATTACK_SPEED).getBaseValue(),
                alice.getAttribute(Attribute.ATTACK_SPEED).getValue(), 1e-9);
        // The water at 0 65 0 costs Alice one of her 20 health within 10 ticks.
        s.run("set 0 65 0 WATER");
        s.run("tick 10");
        assertEquals(19, alice.getHealth(), 1e-9);
        s.stop();
    }

    @Test
    void tipsyDrinkersSlurFightBolderAndSway() throws Exception {
        // The config turns swaying on and removes the sip cooldown.
        StandinServer s = start("  sip-cooldown-seconds: 0\n  tipsy:\n    sway: true\n");
        s.run("join Alice op");
        Player alice = Bukkit.getPlayerExact("Alice");
        Zombie zombie = zombie(2.5);
        s.run("Alice /vin give red 3 classic 0");
        s.run("consume Alice");
        s.run("consume Alice");
        // The third sip makes Alice tipsy.
        assertTrue(s.run("consume Alice").contains("You feel tipsy..."));
        String said = "the quick brown fox jumps over the lazy dog ".repeat(4).strip();
        // Tipsy chat is altered, so the sentence no longer arrives word for word.
        assertFalse(s.run("chat Alice " + said).contains("<Alice> " + said));
        float yaw = alice.getLocation().getYaw();
        s.run("wait 1");
        // Swaying turns her view within a second.
        assertNotEquals(yaw, alice.getLocation().getYaw());
        alice.setHealth(5);
        s.run("hit Alice " + zombie.getUniqueId().toString().substring(0, 8));
        // At 5 health her hit takes the zombie from its starting health down to 18.8.
        assertEquals(18.8, zombie.getHealth(), 1e-9);
        // Death ends the tipsiness.
        alice.damage(100);
        // After her death the same sentence comes through unchanged.
        assertTrue(s.run("chat Alice " + said).contains("<Alice> " + said));
        s.stop();
    }

    @Test
    void pairedMealsAndBottlesHandedOver() throws Exception {
        // With 250 ms set, two uses 0.15 s apart and a further 0.2 s wait complete the hand-over.
        StandinServer s = start("  sip-cooldown-seconds: 0\n  give-drink-millis: 250\n");
        s.run("join Alice op");
        s.run("join Bob");
        s.run("tp Bob 2.5 65 0.5");
        // Yaw -90 faces Alice toward positive x, where Bob stands two blocks away.
        s.run("tp Alice 0.5 65 0.5 -90 0");
        s.run("Alice /vin give red 3 classic 0");
        s.run("give Alice COOKED_BEEF");
        s.run("hold Alice 1");
        s.run("consume Alice");
        s.run("hold Alice 0");
        String paired = s.run("consume Alice");
        // The beef eaten first pairs with the red, stretching the 4:00 first tier that Bob gets
        // below to 6:00.
        assertTrue(paired.contains("goes well with") && paired.contains("tier 1 · 6:00"), paired);
        // Alice holds the bottle out to Bob while looking at him.
        s.run("useon Alice Bob");
        s.run("wait 0.15");
        s.run("useon Alice Bob");
        String handed = s.run("wait 0.2");
        // Bob drinks one sip from Alice's bottle, so it drops from 3 to 2 sips.
        assertTrue(handed.contains("[Bob] chat: Alice shares Meadowbank Red ★★★☆☆ with you."), handed);
        assertTrue(handed.contains("[Bob] actionbar: Meadowbank Red tier 1 · 4:00 · sips 2/4"), handed);
        assertTrue(s.run("inv Alice").contains("Sips: 2/4"));
        s.run("Bob /vin carnet");
        // A wine drunk only from someone else's bottle is journaled as seen, not drunk.
        assertTrue(s.run("view Bob").contains("Seen, but never drunk from your own bottle."));
        s.run("Alice /vin carnet");
        // Alice's journal page behind slot 2 lists the cooked beef she paired.
        assertTrue(s.run("click Alice 2").contains("10: 1 COOKED_BEEF"));
        s.stop();
    }

    @Test
    void vineJournalChaptersAreKeptAcrossRestarts() throws Exception {
        StandinServer s = start("");
        s.run("join Alice op");
        s.run("Alice /vin give red 3 classic 0");
        s.run("consume Alice");
        s.run("Alice /vin carnet");
        String wines = s.run("view Alice");
        assertTrue(wines.contains("\"Vineyard Journal\"") && wines.contains("0: 1 RED_DYE \"» Wines\""), wines);
        assertTrue(wines.contains("10: 1 POTION \"Red Wine\" | Less knockback from monsters."), wines);
        // Slots 1 and 3 switch chapters, slot 53 also leads to the cellar guide, and slot 8 closes
        // the journal after a tick.
        assertTrue(s.run("click Alice 1").contains("» Terroirs"));
        String guide = s.run("click Alice 3");
        assertTrue(guide.contains("» Cellar guide") && guide.contains("\"The cellar\""), guide);
        assertTrue(s.run("click Alice 53").contains("» Cellar guide"));
        s.run("click Alice 8");
        s.run("tick");
        assertFalse(s.run("view Alice").contains("Vineyard Journal"));
        s.stop();
        // A second start on the same folder, with the config untouched, still lists the red Alice
        // drank.
        s = StandinServer.start(run);
        s.run("join Alice");
        s.run("Alice /vin carnet");
        assertTrue(s.run("view Alice").contains("10: 1 POTION \"Red Wine\""));
        s.stop();
    }

    @Test
    void staleWineLabelsAreRebuilt() throws Exception {
        StandinServer s = start("");
        s.run("join Alice op");
        Player alice = Bukkit.getPlayerExact("Alice");
        s.run("Alice /vin give red 3 classic 0");
        ItemStack held = alice.getInventory().getItem(0);
        ItemMeta meta = held.getItemMeta();
        // Alice's bottle gets an outdated name and lore, and a copy of it is kept for the drop
        // below.
        meta.displayName(Component.text("Old red"));
        meta.lore(List.of(Component.text("old lore")));
        held.setItemMeta(meta);
        ItemStack dropped = held.clone();
        alice.getInventory().setItem(0, held);
        // Opening the journal rebuilds the label of the bottle in her inventory.
        s.run("Alice /vin carnet");
        assertTrue(s.run("inv Alice").contains("0: 1 POTION \"Meadowbank Red ★★★☆☆\" | Terroir: Classic"));
        s.run("close Alice");
        // The outdated copy is rebuilt when picked up and lands in slot 1.
        Bukkit.getWorld("world").dropItem(alice.getLocation(), dropped).setPickupDelay(0);
        s.run("tick");
        assertTrue(s.run("inv Alice").contains("1: 1 POTION \"Meadowbank Red ★★★☆☆\""));
        s.stop();
    }

    @Test
    void wineAndGrapesStayOutOfVanillaUses() throws Exception {
        StandinServer s = start("");
        s.run("join Alice op");
        Player alice = Bukkit.getPlayerExact("Alice");
        s.run("Alice /vin give red 3 classic 0");
        ItemStack wine = alice.getInventory().getItem(0);
        // Wine: cauldron, brewing stand, item wear.
        s.run("set 2 65 0 WATER_CAULDRON level=3");
        Block cauldron = Bukkit.getWorld("world").getBlockAt(2, 65, 0);
        PlayerInteractEvent use = new PlayerInteractEvent(alice, Action.RIGHT_CLICK_BLOCK, wine, cauldron,
                org.bukkit.block.BlockFace.UP, EquipmentSlot.HAND, cauldron.getLocation());
        // Using wine on a water cauldron is denied, a brewing stand holding it does not brew, and
        // the bottle takes no wear.
        call(use);
        assertEquals(Event.Result.DENY, use.useInteractedBlock());
        BrewerInventory stand = new BrewerInventory(null);
        stand.setItem(0, wine.clone());
        BrewEvent brew = new BrewEvent(cauldron, stand);
        call(brew);
        assertTrue(brew.isCancelled());
        PlayerItemDamageEvent wear = new PlayerItemDamageEvent(alice, wine, 1);
        call(wear);
        assertTrue(wear.isCancelled());
        // Grapes: never eaten, placed or fed to a fox.
        s.run("Alice /vin kit");
        s.run("hold Alice 8");
        assertTrue(s.run("inv Alice").contains("8: 1 SWEET_BERRIES \"Sour Red Grapes\""));
        // Eating a grape is refused, so slot 8 keeps its one grape.
        s.run("consume Alice");
        assertTrue(s.run("inv Alice").contains("8: 1 SWEET_BERRIES \"Sour Red Grapes\""));
        BlockPlaceEvent place = new BlockPlaceEvent(Bukkit.getWorld("world").getBlockAt(0, 65, 1),
                alice.getInventory().getItem(8), alice);
        // The grape cannot be placed as a bush, nor fed to a fox.
        call(place);
        assertTrue(place.isCancelled());
        Fox fox = Bukkit.getWorld("world").spawn(new Location(Bukkit.getWorld("world"), 1, 65, 1), Fox.class);
        PlayerInteractEntityEvent feed = new PlayerInteractEntityEvent(alice, fox, EquipmentSlot.HAND);
        call(feed);
        assertTrue(feed.isCancelled());
        s.stop();
    }
}

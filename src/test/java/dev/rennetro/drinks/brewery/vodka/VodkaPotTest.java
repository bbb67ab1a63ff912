/*
 * Checks the vodka pot's state machine the still jobs rest on: loading and its refusals, the start
 * refusals in their order, heating only over a fire, shaking, filling to empty, removing and spilling
 * in each state, the origin mark, and the saved map read back or refused.
 */
package dev.rennetro.drinks.brewery.vodka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennetro.drinks.support.DrinkOrigin;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Each test drives one VodkaPot by hand, with no server.
 */
class VodkaPotTest {
    /**
     * Default settings shared by every test; the 1200 heat ticks and 10 shakes below follow from
     * them.
     */
    private static final VodkaSettings S = VodkaSettings.defaults();

    @Test
    void loadsStartsHeatsShakesAndFillsToEmpty() {
        VodkaPot pot = new VodkaPot();
        // An empty pot is refused first, even with fire available.
        assertEquals(VodkaPot.Start.NO_POTATOES, pot.startHeating(true, S).reason());
        assertFalse(pot.load(0, null));
        // Zero potatoes and a non-aroma material are both refused.
        assertFalse(pot.load(3, "DIRT"));
        // A padded, namespaced id is accepted and stored normalised.
        assertTrue(pot.load(2, " minecraft:sweet_berries "));
        // With no fire and only 2 potatoes, NOT_ENOUGH_POTATOES is reported, so the potato count
        // is checked before the fire.
        assertEquals(VodkaPot.Start.NOT_ENOUGH_POTATOES, pot.startHeating(false, S).reason());
        // Loading replaces the count rather than adding: 2 then 11 gives 11, not 13.
        assertTrue(pot.load(11, "SWEET_BERRIES"));
        assertEquals(new VodkaPot.StartResult(VodkaPot.Start.NO_FIRE, 0), pot.startHeating(false, S));
        assertEquals(11, pot.potatoes());
        pot.mark(DrinkOrigin.BOUGHT);
        // The 2 matches the leftover of a three-bottle batch, 11 − 9.
        assertEquals(new VodkaPot.StartResult(VodkaPot.Start.OK, 2), pot.startHeating(true, S));
        // Once heating has started, loading is refused and a new start reports BUSY.
        assertFalse(pot.load(3, null));
        assertEquals(VodkaPot.Start.BUSY, pot.startHeating(true, S).reason());

        // A tick without fire does not advance, so the full 1200 remain.
        assertFalse(pot.tick(false));
        assertEquals(1200, pot.remainingHeatTicks());
        for (int i = 0; i < 1199; i++) pot.tick(true);
        assertFalse(pot.shake());
        // Only the tick that finishes heating returns true; the next returns false again.
        assertTrue(pot.tick(true));
        assertEquals(VodkaPot.State.READY_TO_SHAKE, pot.state());
        assertFalse(pot.tick(true));
        // Filling before the shakes are done gives nothing.
        assertNull(pot.fill());
        for (int i = 0; i < 10; i++) pot.shake();
        // The bought mark made before heating survives to the shaken pot.
        assertEquals(DrinkOrigin.BOUGHT, pot.origin());
        // A generator's mark outranks a bought one for good.
        pot.mark(DrinkOrigin.GENERATOR);
        pot.mark(DrinkOrigin.BOUGHT);
        assertEquals(DrinkOrigin.GENERATOR, pot.origin());
        // Three bottles for the 9 potatoes heated. The last fill empties the pot and resets the
        // origin to 0.
        for (int i = 0; i < 3; i++) assertEquals("laugh", pot.fill());
        assertEquals(VodkaPot.State.EMPTY, pot.state());
        assertEquals(0, pot.origin());
        assertNull(pot.fill());
        pot.mark(DrinkOrigin.GENERATOR);
        // An empty pot ignores a mark.
        assertEquals(0, pot.origin());
    }

    @Test
    void removeAndSpillGiveBackWhatEachStateHolds() {
        VodkaPot pot = new VodkaPot();
        // setContents accepts zero potatoes with an aroma, and remove hands both back.
        assertTrue(pot.setContents(0, "ICE"));
        assertEquals(new VodkaPot.Contents(0, "ICE"), pot.remove());
        assertTrue(pot.setContents(4, null));
        // Zero potatoes and no aroma leave the pot EMPTY; a negative count is refused.
        assertTrue(pot.setContents(0, null));
        assertEquals(VodkaPot.State.EMPTY, pot.state());
        assertFalse(pot.setContents(-1, null));
        assertTrue(pot.spill().nothing());

        pot.load(11, "ICE");
        pot.startHeating(true, S);
        // While heating, the spill returns the 9 potatoes the start took, not the 11 loaded.
        assertEquals(new VodkaPot.Spill(9, "ICE", null, 0), pot.spill());
        pot.load(11, "ICE");
        pot.startHeating(true, S);
        // Removing from a heating pot hands back nothing.
        assertEquals(new VodkaPot.Contents(0, null), pot.remove());
        pot.load(6, null);
        pot.startHeating(true, S);
        for (int i = 0; i < 1200; i++) pot.tick(true);
        // With no aroma the vodka is nature. Six potatoes give two bottles, as batch(8) in
        // VodkaRulesTest uses six for two.
        assertEquals(new VodkaPot.Spill(0, null, "nature", 2), pot.spill());
        assertFalse(pot.holdsSomething());
    }

    @Test
    void savedPotsComeBackOrAreRefusedWhenInconsistent() {
        VodkaPot pot = new VodkaPot();
        pot.load(7, "COBWEB");
        pot.mark(DrinkOrigin.GENERATOR);
        pot.startHeating(true, S);
        for (int i = 0; i < 1200; i++) pot.tick(true);
        pot.shake();
        // A ready, shaken, generator-marked pot survives a save and read-back unchanged.
        assertEquals(pot.toMap(), VodkaPot.fromMap(pot.toMap()).toMap());

        Map<String, Object> m = new HashMap<>(pot.toMap());
        m.put("vodka", "nope");
        // An unknown vodka id or state rejects the whole map, giving an EMPTY pot.
        assertEquals(VodkaPot.State.EMPTY, VodkaPot.fromMap(m).state());
        m.put("state", "boiling");
        assertEquals(VodkaPot.State.EMPTY, VodkaPot.fromMap(m).state());
        m.put("state", "loaded");
        m.remove("aroma");
        m.put("potatoes", " 4 ");
        m.put("vodka", "laugh");
        VodkaPot loaded = VodkaPot.fromMap(m);
        // In the loaded state the padded count parses, the vodka id is not kept, and the earlier
        // generator mark survives as generated 1.
        assertEquals(Map.of("state", "LOADED", "potatoes", 4, "heat-ticks", 0, "heat-ticks-needed", 0, "shakes", 0,
                "shakes-needed", 0, "bottles", 0, "generated", 1), loaded.toMap());
        m.put("potatoes", "x");
        // A non-numeric count rejects the map; a lower-case aroma is normalised.
        assertEquals(VodkaPot.State.EMPTY, VodkaPot.fromMap(m).state());
        m.put("aroma", "ice");
        assertEquals("ICE", VodkaPot.fromMap(m).aroma());
    }
}

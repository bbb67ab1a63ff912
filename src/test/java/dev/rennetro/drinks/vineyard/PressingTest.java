/*
 * Checks the pressing rules the press job rests on: the rhythm's distance, pause and scores, the
 * juice and wine stars, the wine a batch of grapes makes, and the vat it fills.
 */
package dev.rennetro.drinks.vineyard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Grapes are built in bulk by grapes; each check then reads one rule of PressRhythm, Pressing or
 * WineKind.
 */
class PressingTest {

    private static List<Grapes.Grape> grapes(int n, VineCycle.Variety v, VineCycle.Maturity m, Terroir t, long at) {
        List<Grapes.Grape> out = new ArrayList<>();
        // Each grape gets its own time, at + i, and the same picker.
        for (int i = 0; i < n; i++) out.add(new Grapes.Grape(v, m, t, at + i, "alice"));
        return out;
    }

    @Test
    void rhythmMeasuresEitherSidePausesAndScores() {
        PressRhythm r = new PressRhythm(0, 10, 10, 40);
        // With beats every 10, 17 is 3 before 20 and −3 is 3 after 0, so distance is measured to
        // the nearer beat.
        assertEquals(3, r.distance(17));
        assertEquals(3, r.distance(-3));
        // No jump yet, so no pause.
        assertFalse(r.paused(1000));
        for (int i = 0; i < 6; i++) r.jump(i * 10);
        r.jump(62);
        r.jump(72);
        r.jump(85);
        assertFalse(r.paused(85 + 39));
        // The pause starts exactly 40 after the last jump at 85.
        assertTrue(r.paused(85 + 40));
        assertEquals(0.7, r.score(), 1e-9);
        assertEquals(3, r.juiceStars());
        assertFalse(PressRhythm.of(0, VineyardSettings.defaults()).paused(99));
        // Just under 0.8 already gives 4 stars, 0.25 gives 2 and 0.24 gives 1.
        assertEquals(4, PressRhythm.juiceStars(8 / 10.0 - 1e-12));
        assertEquals(2, PressRhythm.juiceStars(0.25));
        assertEquals(1, PressRhythm.juiceStars(0.24));
        assertEquals(5, PressRhythm.wineStars(4, WineKind.RAISIN, 0, 8));
        assertEquals(2, PressRhythm.wineStars(3, WineKind.RED, 3, 6));
        assertEquals(1, PressRhythm.wineStars(1, WineKind.RED, 6, 6));
    }

    @Test
    void theBatchDecidesTheWineAndFillsAVat() {
        VineyardSettings s = VineyardSettings.defaults();
        List<Grapes.Grape> load = grapes(5, VineCycle.Variety.RED, VineCycle.Maturity.RAISIN, Terroir.ROCKY, 900);
        load.addAll(grapes(1, VineCycle.Variety.RED, VineCycle.Maturity.RAISIN, Terroir.CLASSIC, 500));
        load.addAll(grapes(2, VineCycle.Variety.RED, VineCycle.Maturity.SOUR, Terroir.CLASSIC, 700));
        // Rocky makes up 5 of the 8 grapes and names the terroir. 500 is the earliest grape time,
        // and the finish is 1000 plus 20 minutes.
        Pressing.Vat vat = Pressing.press(load, 4, 1000, "alice", s);
        assertEquals(new Pressing.Vat(WineKind.RAISIN, Terroir.ROCKY, 5, 500, 4, 1000 + 20 * 60_000, "alice"), vat);
        assertNull(Pressing.press(List.of(), 4, 0, "alice", s));
        // A vat asked for at a time far past its finish comes back equal.
        assertEquals(vat, vat.finished(1_000_000_000));
        Pressing.Vat drained = vat;
        // Five bottles taken empty the five-bottle vat.
        for (int i = 0; i < 5; i++) drained = drained.bottleTaken();
        assertTrue(drained.empty());
        assertEquals(0, drained.bottles());
        Pressing.Bottle bottle = Pressing.bottle(vat);
        assertEquals(new Pressing.Bottle(WineKind.RAISIN, Terroir.ROCKY, 5, 500, 4, "alice", 0, WineKind.Defect.QUEASY), bottle);
        // Zero still shows one filled star.
        assertEquals("★☆☆☆☆", Pressing.stars(0));

        // An ember or glacier majority outranks the raisins; a quarter of each colour makes rosé.
        List<Grapes.Grape> ember = grapes(4, VineCycle.Variety.RED, VineCycle.Maturity.RAISIN, Terroir.EMBER, 0);
        assertEquals(WineKind.NETHER, Pressing.press(ember, 1, 0, "a", s).kind());
        List<Grapes.Grape> glacier = grapes(4, VineCycle.Variety.WHITE, VineCycle.Maturity.RAISIN, Terroir.GLACIER, 0);
        assertEquals(WineKind.ICE, Pressing.press(glacier, 1, 0, "a", s).kind());
        List<Grapes.Grape> rose = grapes(2, VineCycle.Variety.RED, VineCycle.Maturity.RIPE, Terroir.CLASSIC, 0);
        rose.addAll(grapes(6, VineCycle.Variety.WHITE, VineCycle.Maturity.RIPE, Terroir.SOLAR, 0));
        // Two red grapes out of eight, a quarter, make rosé; one out of five, below that, leaves
        // white.
        assertEquals(WineKind.ROSE, Pressing.press(rose, 1, 0, "a", s).kind());
        List<Grapes.Grape> white = grapes(1, VineCycle.Variety.RED, VineCycle.Maturity.RIPE, Terroir.CLASSIC, 0);
        white.addAll(grapes(4, VineCycle.Variety.WHITE, VineCycle.Maturity.RIPE, Terroir.SOLAR, 0));
        Pressing.Vat whiteVat = Pressing.press(white, 1, 0, "a", s);
        assertEquals(WineKind.WHITE, whiteVat.kind());
        assertEquals(2, whiteVat.bottles());
        // A single grape still fills one bottle.
        assertEquals(1, Pressing.press(white.subList(0, 1), 1, 0, "a", s).bottles());
    }

    @Test
    void effectsAreTakenAtTheClampedTierAndCapped() {
        // Tier 9 is clamped to the highest tier before the effect is read.
        assertEquals(new WineKind.Effect(100, 0), WineKind.RED.effect(9, 3));
        assertEquals(new WineKind.Effect(2, 25), WineKind.NETHER.effect(0));
        assertEquals(new WineKind.Effect(10, 100), WineKind.NETHER.effect(4, 2));
        assertEquals(new WineKind.Effect(48, 0), WineKind.WHITE.effect(4, 2));
        // byId trims and ignores case; an unknown id gives null.
        assertEquals(WineKind.ROSE, WineKind.byId(" Rose "));
        assertNull(WineKind.byId("port"));
    }
}

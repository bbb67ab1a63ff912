/*
 * Rewrites a fishing-treasure list by name for the running server, using two facts the caller has
 * probed: whether a name tag is craftable, and which discs exist.
 */
package dev.rennetro.tavernvine.felling;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Adjusts a list of vanilla fishing-treasure names to the running server: the name tag is dropped
 * where it can be crafted, and the music discs present on the server are added.
 */
public final class LateVanillaLoot {
    /** Music discs added to the treasures where the server has them. */
    public static final List<String> DISCS = List.of("MUSIC_DISC_BOUNCE",
            "MUSIC_DISC_FLURRY");

    private static final String NAME_TAG = "NAME_TAG";

    /**
     * The caller's candidates without the name tag when {@code nameTagCraftable}, then each disc in
     * {@code presentDiscs} not already among them.
     */
    public static List<String> treasures(List<String> base, boolean nameTagCraftable,
            Set<String> presentDiscs) {
        List<String> out = new ArrayList<>();
        // A null base or a null presentDiscs is handled as empty.
        if (base != null) {
            for (String name : base) {
                if (nameTagCraftable && NAME_TAG.equals(name)) continue;
                out.add(name);
            }
        }
        if (presentDiscs != null) {
            for (String disc : DISCS) {
                // The out check keeps a disc already among the candidates from appearing twice.
                // For example, [NAME_TAG, SADDLE] with craftable true and only MUSIC_DISC_FLURRY
                // present gives [SADDLE, MUSIC_DISC_FLURRY].
                if (presentDiscs.contains(disc) && !out.contains(disc)) out.add(disc);
            }
        }
        return List.copyOf(out);
    }

    private LateVanillaLoot() {}
}

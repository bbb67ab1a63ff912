/*
 * Makes every felling decision from material names alone. Each name is trimmed and upper-cased
 * first, so a null or blank name fails every test.
 */
package dev.rennetro.tavernvine.felling;

import java.util.Locale;
import java.util.Set;

/**
 * Timber felling, Bukkit-free: log membership, canopy detection and the sneak gate, on material
 * name strings so the decisions are testable without a server.
 */
public final class TreeFelling {
    /** Cap on the blocks of a single fell. */
    public static final int CAP = 64;

    /** Canopy blocks of nether trees. */
    private static final Set<String> NETHER_CANOPY =
            Set.of("NETHER_WART_BLOCK", "WARPED_WART_BLOCK", "SHROOMLIGHT");

    private TreeFelling() {}

    /**
     * Whether the material names a natural log: it ends in {@code _LOG} or {@code _STEM}, is not
     * stripped and is not {@code MUSHROOM_STEM}.
     */
    public static boolean isLog(String material) {
        String name = norm(material);
        // For example, "crimson_stem" becomes CRIMSON_STEM and counts, while STRIPPED_OAK_LOG and
        // MUSHROOM_STEM do not.
        if (name == null || name.startsWith("STRIPPED_")) return false;
        if (name.equals("MUSHROOM_STEM")) return false;
        return name.endsWith("_LOG") || name.endsWith("_STEM");
    }

    /** A fell happens only when the player is not sneaking and the logs touch a canopy. */
    public static boolean fells(boolean sneaking, boolean canopy) {
        return !sneaking && canopy;
    }

    /** Whether the block is canopy: non-persistent leaves, or a nether canopy block. */
    public static boolean isCanopy(String material, boolean persistent) {
        String name = norm(material);
        if (name == null) return false;
        // Leaves are canopy only when not persistent, so OAK_LEAVES with persistent true gives
        // false; any other name counts only if it is in NETHER_CANOPY.
        if (name.endsWith("_LEAVES")) return !persistent;
        return NETHER_CANOPY.contains(name);
    }

    /**
     * Whether two materials are the same species. Case-insensitive, so {@code OAK_LOG} and
     * {@code oak_log} agree.
     */
    public static boolean sameTree(String cut, String candidate) {
        String a = norm(cut);
        // Null or blank names never match, not even each other, because a null normalised cut
        // fails first.
        return a != null && a.equals(norm(candidate));
    }

    private static String norm(String material) {
        if (material == null || material.isBlank()) return null;
        return material.trim().toUpperCase(Locale.ROOT);
    }
}

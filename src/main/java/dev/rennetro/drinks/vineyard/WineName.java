/*
 * Builds translation keys for a wine's appellation name: a pattern key per wine kind and a suffix
 * key per terroir. It gives no pattern key for ICE, NETHER or the GLACIER and EMBER terroirs.
 */
package dev.rennetro.drinks.vineyard;

/**
 * Les clés de traduction du nom d'appellation d'un vin. Glace et nether, ou leurs
 * terroirs glacier et braise, n'en ont pas.
 */
public final class WineName {

    /** La clé du nom d'appellation, nulle pour la glace, le nether, leurs terroirs ou sans vin ni terroir. */
    public static String patternKey(WineKind kind, Terroir terroir) {
        if (kind == null || terroir == null
                || kind == WineKind.ICE || kind == WineKind.NETHER
                || terroir == Terroir.GLACIER || terroir == Terroir.EMBER) return null;
        return "vineyard.wine-named." + kind.id();
    }

    /** La clé du suffixe d'appellation du terroir. */
    public static String soilKey(Terroir terroir) {
        // Needs a non-null terroir, since it calls terroir.id().
        return "vineyard.appellation." + terroir.id();
    }

    private WineName() {}
}

/*
 * Picks the message key for a vine's state and the wine a vat shows. The stage-based vineKey
 * reduces a collection of stages to one key and defers to the variety-only overload when ripe.
 * wine converts a grape load to WineKind grapes for WineKind.decide when the vat has no wine set.
 */
package dev.rennetro.drinks.vineyard;

/**
 * The one place a vine's state label and a vat's wine are named.
 */
public final class VineLabels {

    private VineLabels() {}

    /**
     * The label key a ripe vine shows: white for {@link VineCycle.Variety#WHITE}, red otherwise.
     */
    public static String vineKey(VineCycle.Variety variety) {
        return variety == VineCycle.Variety.WHITE ? "vineyard.vine.state-white" : "vineyard.vine.state-red";
    }

    /**
     * As {@link #vineKey(VineCycle.Variety)}, but decided by the stages: a raisin wins over everything,
     * then any ripe stage gives the variety's key, and otherwise the vine reads unripe.
     */
    public static String vineKey(VineCycle.Variety variety, java.util.Collection<VineCycle.Stage> stages) {
        boolean ripe = false;
        // Null stages count as none, giving the unripe key. For example, stages holding RIPE and
        // RAISIN return the dry key whatever their order, while RIPE alone gives the variety key.
        for (VineCycle.Stage st : stages == null ? java.util.List.<VineCycle.Stage>of() : stages) {
            if (st == VineCycle.Stage.RAISIN) return "vineyard.vine.state-dry";
            ripe |= st == VineCycle.Stage.RIPE;
        }
        return ripe ? vineKey(variety) : "vineyard.vine.state-unripe";
    }

    /**
     * The wine named: the vat's wine when set, otherwise the one decided from the grapes of the load.
     * {@code null} when there is nothing to read.
     */
    public static WineKind wine(WineKind vat, java.util.List<Grapes.Grape> load) {
        if (vat != null) return vat;
        if (load == null || load.isEmpty()) return null;
        java.util.List<WineKind.Grape> grapes = new java.util.ArrayList<>(load.size());
        // Each loaded grape is converted with forWine, in load order, before the decision.
        for (Grapes.Grape g : load) grapes.add(g.forWine());
        return WineKind.decide(grapes);
    }
}

/*
 * Groups the harvested grape record, which carries picking details the wine decision does not use.
 */
package dev.rennetro.drinks.vineyard;

/** A harvested grape, with where and when it was picked and by whom. */
public final class Grapes {
  private Grapes() {}

  public record Grape(VineCycle.Variety variety, VineCycle.Maturity maturity,
                      Terroir terroir, long harvested, String harvester) {
    /** The grape as the wine decision sees it. */
    public WineKind.Grape forWine() {
      // Only variety, maturity and terroir are passed on; the harvest time and harvester are
      // dropped.
      return new WineKind.Grape(variety, maturity, terroir);
    }
  }
}

/*
 * Builds the display text for vineyard items as Adventure components through the DrinkText in t:
 * grape names and lore, bottle names and lore, cellar tokens and baton text. The static helpers
 * map enum values to keys. The wine name is the shared part. It uses the terroir appellation only
 * when has accepts both the pattern key and the soil key, and otherwise falls back to the generic
 * key for the kind.
 */
package dev.rennetro.drinks.vineyard;

import dev.rennetro.drinks.brewery.DrinkText;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

/**
 * Les textes des objets du vin. Le nom d'appellation n'est employé que si ses clés
 * de traduction existent ; sinon le vin garde son nom générique.
 */
public record WineText(DrinkText t, Predicate<String> has) {

    // ---------- les noms ----------

    /** Le nom du grain selon sa maturité et son cépage. */
    public Component grapeName(Grapes.Grape g) {
        // The maturity picks the key suffix, and the variety fills a placeholder from its own key.
        return t.line("vineyard.grape." + switch (g.maturity()) {
            case SOUR -> "sour";
            case RIPE -> "ripe";
            case RAISIN -> "raisin";
        }, Map.of("variety", t.part(varietyKey(g.variety()))));
    }

    /** Le lore du grain : son terroir, sa date de récolte, son usage. */
    public List<Component> grapeLore(Grapes.Grape g, ZoneId zone) {
        List<Component> lore = new ArrayList<>();
        lore.add(t.line("vineyard.grape.lore-terroir", Map.of("terroir", t.part(terroirKey(g.terroir())))));
        // The harvest time is formatted in the zone the caller passes.
        lore.add(t.line("vineyard.grape.lore-harvest", Map.of("date", Vintage.date(g.harvested(), zone))));
        lore.add(t.line("vineyard.grape.lore-use"));
        return lore;
    }

    /** Le nom d'étiquette : le vin et ses étoiles, sous une autre forme pour un grand âge. */
    public Component bottleName(Pressing.Bottle b, Vintage.Age age) {
        // A GREAT age switches to a separate name key and passes plain as true to wine, so that
        // key gets the simple form of the wine name.
        boolean great = age == Vintage.Age.GREAT;
        Map<String, Object> vars = Map.of("wine", wine(b.kind(), b.terroir(), great),
                "stars", Pressing.stars(b.stars()));
        return t.line(great ? "vineyard.bottle.name-great" : "vineyard.bottle.name", vars);
    }

    /** Le lore de la bouteille : terroir, millésime et âge du vin, gorgées, vigneron. */
    public List<Component> bottleLore(Pressing.Bottle b, Vintage.Age age, ZoneId zone) {
        List<Component> lore = new ArrayList<>();
        lore.add(t.line("vineyard.bottle.lore-terroir", Map.of("terroir", t.part(terroirKey(b.terroir())))));
        // A negative vintage means none was recorded, and the vintage line is left out.
        if (b.vintage() >= 0) {
            lore.add(t.line("vineyard.bottle.lore-vintage", Map.of("date", Vintage.date(b.vintage(), zone))));
        }
        // Vintage.days turns the aged value into the day count shown next to the age.
        lore.add(t.line("vineyard.bottle.lore-age",
                Map.of("age", t.part(ageKey(age)), "days", Long.toString(Vintage.days(b.aged())))));
        // The maximum shown is always 4, the same full-bottle sip count that WinePrice uses.
        lore.add(t.line("vineyard.bottle.lore-sips",
                Map.of("sips", Integer.toString(b.sips()), "max", Integer.toString(Sips.PER_BOTTLE))));
        lore.add(t.line("vineyard.bottle.lore-vintner", Map.of("vintner", VineyardItems.nameOf(b.vintner()))));
        return lore;
    }

    /** Le jeton du cellier, au nom du vin. */
    public Component tokenName(Pressing.Bottle b) {
        // Uses the non-plain form of the wine name.
        return t.line("vineyard.cellar.token", Map.of("wine", wine(b.kind(), b.terroir(), false)));
    }

    public Component batonName() {
        return t.line("vineyard.baton.name");
    }

    public List<Component> batonLore() {
        return List.of(t.line("vineyard.baton.lore"));
    }

    // ---------- les parties réutilisées ----------

    /**
     * Le nom du vin : avec l'appellation de son terroir quand les deux clés existent,
     * sinon le nom générique ; {@code plain} demande la forme simple.
     */
    public Component wine(WineKind kind, Terroir terroir, boolean plain) {
        String pattern = WineName.patternKey(kind, terroir);
        // soil is null only when terroir is null. patternKey has then already returned null, so
        // the short-circuit never hands null to has.
        String soil = terroir == null ? null : WineName.soilKey(terroir);
        if (pattern != null && has.test(pattern) && has.test(soil)) {
            Map<String, Object> vars = Map.of("soil", t.part(soil));
            // The soil key fills the "soil" placeholder of the pattern in both forms.
            return plain ? t.plainPart(pattern, vars) : t.part(pattern, vars);
        }
        String key = wineKey(kind);
        return plain ? t.plainPart(key, Map.of()) : t.part(key);
    }

    static String wineKey(WineKind kind) {
        // A switch on a null enum throws, so kind, variety, terroir and age must be non-null in
        // these helpers.
        return switch (kind) {
            case RED -> "vineyard.wine.red";
            case WHITE -> "vineyard.wine.white";
            case ROSE -> "vineyard.wine.rose";
            case ICE -> "vineyard.wine.ice";
            case RAISIN -> "vineyard.wine.raisin";
            case NETHER -> "vineyard.wine.nether";
        };
    }

    static String varietyKey(VineCycle.Variety variety) {
        return switch (variety) {
            case RED -> "vineyard.variety.red";
            case WHITE -> "vineyard.variety.white";
        };
    }

    static String terroirKey(Terroir terroir) {
        return switch (terroir) {
            case CLASSIC -> "vineyard.terroir.classic";
            case AMPLE -> "vineyard.terroir.ample";
            case ROCKY -> "vineyard.terroir.rocky";
            case MINERAL -> "vineyard.terroir.mineral";
            case SOLAR -> "vineyard.terroir.solar";
            case CHALK -> "vineyard.terroir.chalk";
            case UNDERGROWTH -> "vineyard.terroir.undergrowth";
            case GLACIER -> "vineyard.terroir.glacier";
            case EMBER -> "vineyard.terroir.ember";
            case BLEND -> "vineyard.terroir.blend";
        };
    }

    static String ageKey(Vintage.Age age) {
        return switch (age) {
            case NEW -> "vineyard.age.new";
            case YOUNG -> "vineyard.age.young";
            case GOOD -> "vineyard.age.good";
            case GREAT -> "vineyard.age.great";
        };
    }
}

/*
 * Holds the brewable beers and resolves a combination of up to two aroma materials to the beer it
 * makes and to the highest quality that route allows. Recipes come from one of two sources: the
 * built-in default table, or user rows that parse checks one by one, collecting warnings instead
 * of throwing. Both paths end in the constructor, which keeps the first recipe for each id and
 * each combination and indexes main and variant combinations in byCombo. Lookups rebuild keys
 * through combo and aromasOf, so the order, case and surrounding spaces of aroma names do not
 * matter. Nothing in a book changes after construction.
 */
package dev.rennetro.drinks.brewery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Every beer the brewery can make, and which combination of aromas makes it.
 *
 * A recipe is brewed with 0, 1 or 2 aromas and fixes the liquid of the beer.
 * The book is data: out of the box it holds the defaults below, and rows read
 * from {@code brewery.recipes} build a book of their own.
 */
public final class RecipeBook {

    public static final int UNKNOWN_RGB = 0x8C7A5B;
    /** The neutral liquid, also used when a row names none. */
    public static final String NEUTRAL_LIQUID = "BROWN_CONCRETE_POWDER";

    /**
     * A recipe id must match this in full: lower-case letters, digits, '_' and '-'. For example
     * 'Black Honey' fails on the space and the capitals.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_-]+");
    /**
     * Aroma names are upper-cased before this check, so 'apple' passes as APPLE, while 'apple-pie'
     * fails on the hyphen.
     */
    private static final Pattern MATERIAL = Pattern.compile("[A-Z0-9_]+");

    /**
     * Only the recipes the constructor kept, in input order. The list is immutable and recipes()
     * hands it out directly.
     */
    private final List<Recipe> recipes;
    /** Keyed by canonical combo; the value carries the recipe's max quality. */
    private final Map<String, Match> byCombo = new LinkedHashMap<>();
    /**
     * Filled together with byCombo, so an id maps to the same, possibly variant-trimmed, Recipe
     * instance that its combinations resolve to.
     */
    private final Map<String, Recipe> byId = new LinkedHashMap<>();
    /** The aromas that appear in any recipe, as materials. */
    private final Set<String> aromas = new LinkedHashSet<>();

    /**
     * What a combination makes: the recipe and the highest quality the route
     * can reach. Exact combinations reach 5; variant rows carry their own cap.
     */
    public record Match(Recipe recipe, int maxQuality) {
        /** True when the route reaches the top quality. */
        public boolean great() {
            // The constructor gives 5 only to exact combinations. A variant reaches this only if
            // its own cap is 5 or more.
            return maxQuality >= BrewRules.MAX_QUALITY;
        }

        /** @return the route's capped quality. */
        public int cap(int quality) {
            // The input is clamped, held under the route's cap, then clamped again, so the result
            // always comes from BrewRules.clamp. With a cap of 3, any quality above 3 comes out no
            // higher than 3.
            return BrewRules.clamp(Math.min(BrewRules.clamp(quality), maxQuality));
        }
    }

    /**
     * Order decides. When two recipes clash, the one earlier in the list wins and the later one is
     * dropped whole, without a warning. parse reports such clashes before it gets here.
     */
    public RecipeBook(List<Recipe> recipes) {
        // Drop what clashes instead of failing: two recipes on one combination,
        // or a row reusing an id, would make some draw unbrewable or a log line
        // ambiguous.
        List<Recipe> kept = new ArrayList<>();
        for (Recipe r : recipes) {
            // A null entry, an id already kept, or a main combination already claimed by an
            // earlier recipe or variant skips the recipe. Ids are compared exactly as given.
            if (r == null || byId.containsKey(r.id()) || byCombo.containsKey(r.combo())) continue;
            // Variants that take a combination already in use are dropped -
            // never the whole recipe, the full one was fine.
            List<Recipe.Variant> variants = new ArrayList<>();
            // Holds the combinations this recipe already owns. add returns false on a repeat, so a
            // variant equal to another kept variant is dropped, as is one equal to the main
            // combination.
            Set<String> mine = new LinkedHashSet<>();
            mine.add(r.combo()); // a variant echoing its row is just noise
            for (Recipe.Variant v : r.variants()) {
                // A variant combination that an earlier recipe owns also loses here, because
                // byCombo holds both main and variant keys.
                if (byCombo.containsKey(v.combo()) || !mine.add(v.combo())) continue;
                variants.add(v);
            }
            // The Recipe is rebuilt only when some variant was dropped; otherwise the given
            // instance is kept. For example, a recipe with variants [WHEAT] and [WHEAT] keeps one
            // and is rebuilt with a one-element variant list.
            Recipe clean = variants.size() == r.variants().size() ? r : new Recipe(r.id(),
                    r.category(), r.aromas(), r.rgb(), r.liquid(), r.effects(), r.power(),
                    r.seconds(), r.stepSeconds(), r.aromaCount(), r.fermentMinutes(),
                    r.mugs(), variants);
            kept.add(clean);
            byId.put(clean.id(), clean);
            // The main combination is the full route, so it is stored with the top cap of 5.
            byCombo.put(clean.combo(), new Match(clean, BrewRules.MAX_QUALITY));
            // The aroma set gathers materials from main and variant combinations alike, so isAroma
            // also accepts a material that only a variant uses.
            aromas.addAll(clean.aromas());
            for (Recipe.Variant v : variants) {
                // Each kept variant points back to the same recipe instance but carries its own
                // quality ceiling.
                byCombo.put(v.combo(), new Match(clean, v.maxQuality()));
                aromas.addAll(v.aromas());
            }
        }
        this.recipes = List.copyOf(kept);
    }

    /**
     * The combinations a set of recipes claims more than once - variants
     * counted.
     *
     * @return one line per duplicated combination, empty when the set is sound
     */
    public static List<String> duplicateCombos(List<Recipe> recipes) {
        // A combination counts as a repeat if it was seen before, whether in an earlier recipe or
        // earlier in the same one.
        Set<String> seen = new LinkedHashSet<>();
        List<String> twice = new ArrayList<>();
        for (Recipe r : recipes) {
            for (String c : r.combos()) {
                // Each repeat after the first adds its own line naming the later recipe, so a
                // combination used three times yields two lines.
                if (!seen.add(c)) twice.add(r.id() + ": [" + c + "]");
            }
        }
        // Unlike the constructor, nothing is filtered here; the list only reports.
        return twice;
    }

    /** @return the canonical, order-independent key for a list of aromas. */
    public static String combo(List<String> aromaNames) {
        List<String> sorted = new ArrayList<>();
        if (aromaNames != null) {
            for (String a : aromaNames) {
                // Null and blank names are skipped, so ["apple", "", null] gives the same key as
                // ["apple"]. A null list gives the key of no aromas.
                if (a == null || a.isBlank()) continue;
                // Trimming and upper-casing with Locale.ROOT make the key independent of spacing
                // and of the default locale's case rules.
                sorted.add(a.trim().toUpperCase(Locale.ROOT));
            }
        }
        // Sorting makes the key independent of order: ["sweet_berries", "cocoa_beans"] and the
        // reverse both give COCOA_BEANS+SWEET_BERRIES.
        Collections.sort(sorted);
        return String.join("+", sorted);
    }

    /** @return the aromas of a canonical combo; empty for the empty combo "". */
    public static List<String> aromasOf(String combo) {
        // Splitting on the plus sign takes a canonical key apart again: APPLE+WHEAT gives [APPLE,
        // WHEAT]. The pieces are not trimmed or upper-cased here; find does that by passing them
        // back through combo.
        return combo == null || combo.isEmpty() ? List.of() : List.of(combo.split("\\+"));
    }

    /** @return the recipe a combination of aromas makes, or {@code null} if none does. */
    public Recipe match(String combo) {
        // Same lookup as find, minus the quality ceiling. A null result means no combination
        // matched.
        Match m = find(combo);
        return m == null ? null : m.recipe();
    }

    /** @return the combination's recipe and quality ceiling, or {@code null}. */
    public Match find(String combo) {
        // The key is rebuilt before the lookup. For example, ' wheat + apple' splits into ' wheat
        // ' and ' apple', which are trimmed, upper-cased, sorted and looked up as APPLE+WHEAT.
        return combo == null ? null : byCombo.get(combo(aromasOf(combo)));
    }

    /** @return the recipe with this id, or {@code null}. */
    public Recipe byId(String id) {
        // Ids are matched exactly, with no trimming or change of case, unlike combinations.
        return id == null ? null : byId.get(id);
    }

    /** @return all recipes in book order. */
    public List<Recipe> recipes() {
        return recipes;
    }

    public int size() {
        return recipes.size();
    }

    /** The number of recipes that are not secret. */
    public int publicSize() {
        // Counts kept recipes only, and leaves it to Recipe.isSecret to decide what is secret.
        int n = 0;
        for (Recipe r : recipes) {
            if (!r.isSecret()) n++;
        }
        return n;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash rest on the kept recipe list alone; the lookup maps and the aroma set
        // are not compared.
        return o instanceof RecipeBook other && recipes.equals(other.recipes);
    }

    @Override
    public int hashCode() {
        return recipes.hashCode();
    }

    /** @return true when the material is used as an aroma in some recipe. */
    public boolean isAroma(String materialName) {
        // The name is compared as given, without the trimming and upper-casing that find applies.
        // A lower-case 'apple' therefore never matches the upper-case names that parse and the
        // defaults store.
        return materialName != null && aromas.contains(materialName);
    }

    public Set<String> aromas() {
        // A read-only view of the book's own set, which is never changed after the constructor.
        return Collections.unmodifiableSet(aromas);
    }

    // ---------------------------------------------------------------- loading

    /** The result of reading user-editable recipe rows. */
    public record Parsed(RecipeBook book, List<String> warnings) { }

    /**
     * Parse recipe rows. Rows that make no sense are dropped and explained -
     * one typo must not erase the rest - and a combination claimed twice keeps
     * its first entry.
     */
    public static Parsed parse(List<? extends Map<?, ?>> rows) {
        List<String> warnings = new ArrayList<>();
        List<Recipe> recipes = new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        Set<String> combos = new LinkedHashSet<>();
        int index = 0;
        // A null row list counts as empty and gives an empty book with no warnings.
        for (Map<?, ?> row : rows == null ? List.<Map<?, ?>>of() : rows) {
            // The counter moves before any check, so the number in a warning is the row's 1-based
            // place in the list, skipped rows included.
            index++;
            String where = "brewery.recipes #" + index;
            if (row == null) {
                warnings.add(where + ": empty row");
                continue;
            }
            // readRow adds its own warning whenever it returns null, so the row is simply dropped
            // here.
            Recipe recipe = readRow(row, where, warnings);
            if (recipe == null) continue;
            // The id is recorded before the combination check. The id of a row rejected below for
            // its combination therefore still counts as used for later rows.
            if (!ids.add(recipe.id())) {
                warnings.add(where + ": id '" + recipe.id() + "' is already used, row ignored");
                continue;
            }
            // The first row to claim a combination keeps it, whether the earlier claim was a main
            // combination or a variant.
            if (!combos.add(recipe.combo())) {
                warnings.add(where + ": the aromas [" + recipe.combo() + "] already make another beer, row ignored");
                continue;
            }
            for (Recipe.Variant v : recipe.variants()) {
                // A clashing variant only gets a warning; the recipe is still added with it. The
                // constructor then drops that variant and keeps the rest of the recipe.
                if (!combos.add(v.combo())) {
                    warnings.add(where + ": the variant [" + v.combo() + "] already makes a beer, variant ignored");
                }
            }
            recipes.add(recipe);
        }
        // The warnings go back to the caller next to the book, so one bad row does not hide the
        // others.
        return new Parsed(new RecipeBook(recipes), warnings);
    }

    /**
     * Checks run in a fixed order: id, category, aromas, color, then power or effects. The first
     * failure ends the row with one warning. Bad variants and odd numeric fields never reject the
     * row.
     */
    private static Recipe readRow(Map<?, ?> row, String where, List<String> warnings) {
        String id = string(row.get("id"));
        if (id == null || !ID.matcher(id).matches()) {
            warnings.add(where + ": missing or bad id (lower case, digits, - and _)");
            return null;
        }
        where = where + " (" + id + ")";
        // An absent or blank category reaches byId as null, which the check below treats like an
        // unknown name.
        Recipe.Category category = Recipe.Category.byId(string(row.get("category")));
        if (category == null) {
            warnings.add(where + ": category must be normal, power, negative or secret");
            return null;
        }
        List<String> aromas = new ArrayList<>();
        Object rawAromas = row.get("aromas");
        // Aromas may be a list or a single value. Blank entries are skipped and names upper-cased,
        // so 'aromas: apple' reads as [APPLE].
        if (rawAromas instanceof List<?> list) {
            for (Object o : list) {
                String a = string(o);
                if (a != null) aromas.add(a.toUpperCase(Locale.ROOT));
            }
        } else if (rawAromas != null) {
            String a = string(rawAromas);
            if (a != null) aromas.add(a.toUpperCase(Locale.ROOT));
        }
        // A row with more than two names is rejected, not trimmed; zero aromas are allowed.
        if (aromas.size() > 2) {
            warnings.add(where + ": two aromas at most");
            return null;
        }
        for (String a : aromas) {
            if (!MATERIAL.matcher(a).matches()) {
                warnings.add(where + ": '" + a + "' is not a material name");
                return null;
            }
        }
        // Sorted so the stored order follows the same order that combo uses for its keys.
        Collections.sort(aromas); // canonical order
        Integer rgb = color(row.get("color"));
        if (rgb == null) {
            warnings.add(where + ": color must read #RRGGBB");
            return null;
        }
        String liquid = string(row.get("liquid"));
        // An absent or blank liquid falls back to the same name as NEUTRAL_LIQUID. The liquid is
        // upper-cased but is not checked against MATERIAL.
        if (liquid == null) liquid = "BROWN_CONCRETE_POWDER";
        liquid = liquid.toUpperCase(Locale.ROOT);

        Recipe.Power power = null;
        List<Recipe.EffectSpec> effects = new ArrayList<>();
        // A power beer needs a power that is neither ordinary nor cosmetic, and a secret beer
        // needs a cosmetic one. Effects are never read for either.
        if (category == Recipe.Category.POWER || category == Recipe.Category.SECRET) {
            power = Recipe.Power.byId(string(row.get("power")));
            if (power == null || power.ofOrdinaryBeer()
                    || power.cosmetic() != (category == Recipe.Category.SECRET)) {
                warnings.add(where + ": a power beer needs power: flight, watch, magnet, leap,"
                        + " giant, tiny, truce, wisdom, ghast, dragon_breath, abyss, stealth,"
                        + " shell, gust, blink, wither, rally or spider; a secret one fanfare, shout, hiccup, echo, cloud,"
                        + " rainbow or merchant");
                return null;
            }
        } else if (row.get("power") != null) {
            // Ordinary and negative beers may carry an ordinary power instead of effects.
            power = Recipe.Power.byId(string(row.get("power")));
            // When an ordinary or negative row names a power, effects are not read at all.
            if (power == null || !power.ofOrdinaryBeer()) {
                warnings.add(where + ": an ordinary or spoiled beer's power is not one of theirs"
                        + " (frost, delirium, alert...)");
                return null;
            }
        } else {
            Object rawEffects = row.get("effects");
            if (rawEffects instanceof List<?> list) {
                for (Object o : list) {
                    // An effect that does not parse drops only itself, with a warning. The row
                    // fails only when no effect survives: if one of two effects is unreadable, the
                    // row keeps the other.
                    Recipe.EffectSpec e = Recipe.EffectSpec.parse(string(o));
                    if (e == null) {
                        warnings.add(where + ": effect '" + o + "' does not read as name, name:level or name+");
                        continue;
                    }
                    effects.add(e);
                }
            }
            if (effects.isEmpty()) {
                warnings.add(where + ": no effect");
                return null;
            }
        }
        List<Recipe.Variant> variants = new ArrayList<>();
        // Variants are optional; a value that is not a list is ignored without a warning.
        if (row.get("variants") instanceof List<?> list) {
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> vm)) {
                    warnings.add(where + ": a variant must read { aromas: [...], max-quality: N }");
                    continue;
                }
                // aromaList returns null as soon as any name is not a material.
                List<String> va = aromaList(vm.get("aromas"));
                Integer max = integer(vm.get("max-quality"));
                // Only the variant is skipped, never the row, when its aromas are bad or number
                // more than two, or when max-quality is missing or does not read as an integer.
                if (va == null || va.size() > 2 || max == null) {
                    warnings.add(where + ": a variant needs 0-2 aromas and a max-quality (1-4)");
                    continue;
                }
                variants.add(new Recipe.Variant(va, max));
            }
        }
        // Counts pass through positive or nonNegative. An absent or unreadable value stays null,
        // while 0 mugs becomes 1 and -5 step seconds become 0.
        return new Recipe(id, category, aromas, rgb, liquid, effects, power,
                positive(row.get("seconds")), nonNegative(row.get("step-seconds")),
                positive(row.get("aroma-count")),
                nonNegative(row.get("ferment-minutes")), positive(row.get("mugs")), variants);
    }

    private static List<String> aromaList(Object raw) {
        List<String> out = new ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                String a = string(o);
                if (a != null) out.add(a.toUpperCase(Locale.ROOT));
            }
        } else if (raw != null) {
            String a = string(raw);
            if (a != null) out.add(a.toUpperCase(Locale.ROOT));
        }
        // One bad name rejects the whole list with null, which readRow turns into a skipped
        // variant.
        for (String a : out) if (!MATERIAL.matcher(a).matches()) return null;
        return out;
    }

    private static String string(Object o) {
        if (o == null) return null;
        // Any object is read through toString and trimmed. A blank value counts as missing, so
        // callers get null for both.
        String s = o.toString().trim();
        return s.isEmpty() ? null : s;
    }

    private static Integer color(Object o) {
        // A number keeps only its low 24 bits: 0x1E8B54A becomes 0xE8B54A.
        if (o instanceof Number n) return n.intValue() & 0xFFFFFF;
        String s = string(o);
        if (s == null) return null;
        // The leading # is optional, but exactly six hex digits are required: '#e8b54a' and
        // 'E8B54A' both give 0xE8B54A, while '#fff' is rejected.
        if (s.startsWith("#")) s = s.substring(1);
        if (!s.matches("[0-9A-Fa-f]{6}")) return null;
        return Integer.parseInt(s, 16);
    }

    private static Integer positive(Object o) {
        Integer i = integer(o);
        // Readable values below 1 are raised to 1, so 0 and -3 both give 1.
        return i == null ? null : Math.max(1, i);
    }

    private static Integer nonNegative(Object o) {
        Integer i = integer(o);
        // Readable negatives are raised to 0; an unreadable value stays null.
        return i == null ? null : Math.max(0, i);
    }

    private static Integer integer(Object o) {
        // Numbers are truncated by intValue, so 4.9 gives 4, while the string '4.9' fails parseInt
        // and gives null.
        if (o instanceof Number n) return n.intValue();
        String s = string(o);
        if (s == null) return null;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // --------------------------------------------------------------- defaults

    /** The default {@code brewery.recipes} list, one map per recipe. */
    public static List<Map<String, Object>> defaultRows() {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Each call returns a fresh mutable list with one toMap result per default recipe, in
        // table order.
        for (Recipe r : DEFAULTS) rows.add(r.toMap());
        return rows;
    }

    /** The book you get out of the box. */
    public static RecipeBook defaults() {
        // Each call builds a new book from the shared default list. It goes through the same clash
        // filtering as parsed rows.
        return new RecipeBook(DEFAULTS);
    }

    /** The defaults as recipes, for callers that treat the book as one list. */
    public static List<Recipe> defaultRecipes() {
        // Returns the immutable list itself, not a copy.
        return DEFAULTS;
    }

    /**
     * Static fields are set in declaration order while the class loads. defaultList runs before
     * LEGACY below is assigned, so it must not read that field.
     */
    private static final List<Recipe> DEFAULTS = defaultList();

    private static List<Recipe> defaultList() {
        // Each table entry is a one-element array holding a builder, and done turns it into a
        // Recipe. Table order is the order the constructor uses to settle clashes.
        List<Recipe> out = new ArrayList<>();
        // --- normal beers ------------------------------------------------
        for (R[] row : new R[][] {
                { normal("rampart", 0xE8B54A, "HONEY_BLOCK").effects("resistance+").or(4, "WHEAT") },
                { normal("fury", 0xC0303A, "RED_CONCRETE", "SWEET_BERRIES").effects("strength+").or(3, "MELON_SLICE", "SWEET_BERRIES") },
                { normal("sentinel", 0x5A3418, "BROWN_CONCRETE", "COCOA_BEANS").effects("night_vision", "regeneration").or(3, "COCOA_BEANS", "WHEAT") },
                { normal("lookout", 0xFFB13B, "GLOWSTONE", "GLOW_BERRIES").effects("speed", "night_vision").or(3, "GLOW_LICHEN") },
                { normal("blaze", 0xF07A1E, "MAGMA_BLOCK", "BLAZE_POWDER").effects("fire_resistance", "strength+").or(3, "MAGMA_CREAM") },
                { normal("orchard", 0xD98A2B, "ORANGE_TERRACOTTA", "APPLE").effects("health_boost+").or(3, "APPLE", "SUGAR_CANE") },
                { normal("abyss", 0x2F5E46, "DRIED_KELP_BLOCK", "DRIED_KELP").effects("water_breathing", "dolphins_grace").or(3, "KELP").or(2, "SEAGRASS") },
                { normal("feather", 0xEDE3C0, "SMOOTH_SANDSTONE", "FEATHER").effects("slow_falling").or(3, "FEATHER", "WHEAT") },
                { normal("harvest", 0xD9761E, "ORANGE_CONCRETE", "PUMPKIN").effects("absorption+").or(4, "CARVED_PUMPKIN").or(2, "PUMPKIN_SEEDS") },
                { normal("gallery", 0x8E1B3A, "NETHER_WART_BLOCK", "BEETROOT").effects("haste+").or(2, "BEETROOT_SEEDS") },
                { normal("burrow", 0xF29B2A, "ORANGE_CONCRETE_POWDER", "CARROT").effects("jump_boost").or(3, "POTATO") },
                { normal("freshness", 0xE8607A, "PINK_CONCRETE", "MELON_SLICE").effects("saturation").time(20, 10).or(3, "MELON") },
                { normal("black_honey", 0x3B1A12, "BLACK_TERRACOTTA", "COCOA_BEANS", "SWEET_BERRIES").effects("strength", "regeneration").or(3, "COCOA_BEANS", "MELON_SLICE") },
                { normal("storm", 0x7E8EA6, "LIGHT_BLUE_TERRACOTTA", "FEATHER", "GLOW_BERRIES").effects("speed:2", "jump_boost").or(3, "FEATHER", "GLOW_LICHEN") },
                { normal("forge", 0xA8552E, "TERRACOTTA", "BLAZE_POWDER", "DRIED_KELP").effects("fire_resistance", "water_breathing").or(3, "BLAZE_POWDER", "KELP") },
                { normal("autumn", 0xC4661F, "RED_TERRACOTTA", "APPLE", "PUMPKIN").effects("health_boost", "absorption").or(3, "APPLE", "CARVED_PUMPKIN") },
                { normal("deep_gallery", 0x6E1020, "CRIMSON_NYLIUM", "BEETROOT", "REDSTONE").effects("haste:2", "night_vision").or(3, "BEETROOT", "GLOWSTONE_DUST") },
                { normal("surf", 0x5E9C8F, "CYAN_TERRACOTTA", "DRIED_KELP", "FEATHER").effects("water_breathing", "slow_falling").or(3, "FEATHER", "KELP") },
                { normal("feast", 0xE07A4A, "PINK_TERRACOTTA", "CARROT", "MELON_SLICE").effects("saturation", "regeneration").time(20, 10).or(3, "CARROT", "MELON") },
                { normal("hunt", 0xB0452C, "RED_NETHER_BRICKS", "CARROT", "SWEET_BERRIES").effects("jump_boost", "strength").or(3, "POTATO", "SWEET_BERRIES") },
                { normal("dawn", 0xF6C76A, "YELLOW_TERRACOTTA", "APPLE", "GLOW_BERRIES").effects("night_vision", "health_boost").or(3, "APPLE", "GLOW_LICHEN") },
                { normal("fortune", 0x2E5BD8, "LAPIS_BLOCK", "APPLE", "LAPIS_LAZULI").effects("luck+").or(3, "APPLE", "EMERALD") },
                // --- ordinary powers -----------------------------------------
                { normal("frost", 0xA8E4FF, "PACKED_ICE", "SNOWBALL").power(Recipe.Power.FROST) },
                { normal("watch_echo", 0xC9B98A, "BONE_BLOCK", "BONE", "FEATHER").power(Recipe.Power.ALERT) },
                { normal("iron_grip", 0xC7C9CC, "IRON_BLOCK", "IRON_NUGGET", "WHEAT").power(Recipe.Power.GRIP) },
                { normal("second_wind", 0xFF7FA0, "PINK_WOOL", "APPLE", "SWEET_BERRIES").power(Recipe.Power.SECOND_WIND) },
                { normal("night_ward", 0x2B2F5C, "BLUE_TERRACOTTA", "GLOWSTONE_DUST").power(Recipe.Power.NIGHT_WARD) },
                { normal("green_thumb", 0x6FA83C, "MOSS_BLOCK", "BONE_MEAL", "WHEAT_SEEDS").power(Recipe.Power.GREEN_THUMB) },
                { normal("lumberjack", 0x7A5230, "STRIPPED_OAK_LOG", "APPLE", "STICK").power(Recipe.Power.LUMBERJACK) },
                { normal("angler", 0x4F7FA8, "PRISMARINE", "COD").power(Recipe.Power.ANGLER) },
                { normal("miner_eye", 0x3A3D4A, "COAL_BLOCK", "COAL").power(Recipe.Power.MINER_EYE) },
                { normal("balloon", 0xF2A6C8, "PINK_CONCRETE_POWDER", "FEATHER", "SLIME_BALL").power(Recipe.Power.BALLOON) },
                { normal("giant_voice", 0xD9C27A, "SANDSTONE", "PAPER").power(Recipe.Power.GIANT_VOICE) },
                { normal("dragon_burp", 0xC0391B, "MAGMA_BLOCK", "BLAZE_POWDER", "COAL").power(Recipe.Power.DRAGON_BURP) },
                { normal("black_cat", 0x120E18, "BLACK_CONCRETE", "COD", "STRING").power(Recipe.Power.BLACK_CAT) },
                { normal("dance", 0xFFE14D, "YELLOW_CONCRETE", "APPLE", "NOTE_BLOCK").power(Recipe.Power.DANCE) },
                { normal("coop", 0xFFF0B8, "HAY_BLOCK", "EGG", "WHEAT_SEEDS").power(Recipe.Power.COOP).time(60, 15) },
                { normal("fireworks", 0xFF2E63, "PINK_CONCRETE", "FIREWORK_STAR").power(Recipe.Power.FIREWORKS).time(60, 15) },
                { normal("pumpkin_head", 0xFF8A00, "JACK_O_LANTERN", "JACK_O_LANTERN").power(Recipe.Power.PUMPKIN_HEAD).time(120, 30) },
                // --- power beers ---------------------------------------------
                { power("soar", 0xA7B6F5, "LIGHT_BLUE_CONCRETE", Recipe.Power.FLIGHT, 20, 2,
                        "FEATHER", "PHANTOM_MEMBRANE").or(3, "PHANTOM_MEMBRANE", "PHANTOM_MEMBRANE") },
                { power("watcher", 0x9A5CC6, "AMETHYST_BLOCK", Recipe.Power.WATCH, 30, 5,
                        "AMETHYST_SHARD", "GLOW_BERRIES") },
                { power("magnet", 0xB0B4BA, "IRON_BLOCK", Recipe.Power.MAGNET, 60, 10,
                        "IRON_INGOT", "REDSTONE").or(3, "COMPASS") },
                { power("leap", 0x7FCC3A, "SLIME_BLOCK", Recipe.Power.LEAP, 30, 5,
                        "FEATHER", "RABBIT_FOOT").or(3, "RABBIT_FOOT", "SLIME_BALL") },
                { power("colossus", 0xD9CFAE, "BONE_BLOCK", Recipe.Power.GIANT, 60, 10,
                        "BONE_MEAL", "PUMPKIN") },
                { power("sprite", 0x7FB069, "MOSS_BLOCK", Recipe.Power.TINY, 60, 10,
                        "FEATHER", "SWEET_BERRIES") },
                { power("truce", 0xE04A5A, "RED_WOOL", Recipe.Power.TRUCE, 30, 5,
                        "AMETHYST_SHARD", "POPPY") },
                { power("wisdom", 0xC8FF3C, "LIME_CONCRETE", Recipe.Power.WISDOM, 120, 30,
                        "EXPERIENCE_BOTTLE", "LAPIS_LAZULI") },
                { power("ghast_tear", 0xE6EEF5, "WHITE_CONCRETE", Recipe.Power.GHAST, 30, 5,
                        "GHAST_TEAR", "BLAZE_POWDER") },
                { power("dragon_breath", 0xD24DFF, "PURPLE_CONCRETE", Recipe.Power.DRAGON_BREATH, 60, 10,
                        "DRAGON_BREATH", "CHORUS_FRUIT") },
                { power("abysses", 0x128C9E, "BLUE_CONCRETE", Recipe.Power.ABYSS, 180, 30,
                        "HEART_OF_THE_SEA", "NAUTILUS_SHELL") },
                { power("stealth", 0x0A2E3F, "SCULK", Recipe.Power.STEALTH, 90, 15,
                        "ECHO_SHARD", "BLACK_WOOL") },
                { power("shell", 0x9B6A9B, "PURPUR_BLOCK", Recipe.Power.SHELL, 120, 20,
                        "SHULKER_SHELL", "OBSIDIAN") },
                { power("gust", 0xD2F2E4, "WHITE_WOOL", Recipe.Power.GUST, 60, 10,
                        "BREEZE_ROD", "FEATHER") },
                { power("blink", 0x0F6B5C, "WARPED_WART_BLOCK", Recipe.Power.BLINK, 60, 10,
                        "ENDER_PEARL", "AMETHYST_SHARD") },
                { power("withering", 0x3B3B3B, "BLACK_CONCRETE", Recipe.Power.WITHER, 60, 10,
                        "WITHER_ROSE", "BONE") },
                { power("rally", 0xD9A441, "GOLD_BLOCK", Recipe.Power.RALLY, 30, 5,
                        "GOAT_HORN", "GOLD_INGOT") },
                { power("spider", 0xA3122A, "COBWEB", Recipe.Power.SPIDER, 60, 15,
                        "COBWEB", "SPIDER_EYE") },
                // --- spoiled beers -------------------------------------------
                { negative("rotgut", 0x6B8E23, "GREEN_TERRACOTTA", 30,
                        "SPIDER_EYE").effects("nausea", "hunger").or(3, "POISONOUS_POTATO") },
                { negative("sludge", 0x5B4A2F, "MUD", 45, "ROTTEN_FLESH").effects("slowness", "hunger").or(3, "SLIME_BALL") },
                { negative("lead", 0x55585C, "GRAY_CONCRETE", 60, "GUNPOWDER").effects("mining_fatigue") },
                { negative("mirage", 0xB03A48, "RED_MUSHROOM_BLOCK", 8, "RED_MUSHROOM").effects("blindness") },
                { negative("dregs", 0xCFC6A8, "CALCITE", 45, "BONE").effects("weakness") },
                { negative("omen", 0x1F3B2A, "EMERALD_BLOCK", 300, "EMERALD", "GUNPOWDER").effects("bad_omen") },
                { negative("delirium", 0xFF3CC7, "PURPLE_CONCRETE_POWDER", 60, "GLOW_LICHEN", "RED_MUSHROOM")
                        .power(Recipe.Power.DELIRIUM) },
                { negative("lead_feet", 0x4A4E54, "IRON_BLOCK", 30, "IRON_NUGGET", "ROTTEN_FLESH")
                        .power(Recipe.Power.LEAD_FEET) },
                { negative("slippery", 0x8FD18F, "SLIME_BLOCK", 45, "SLIME_BALL", "SPIDER_EYE")
                        .power(Recipe.Power.SLIPPERY) },
                { negative("mad_compass", 0xB5651D, "COPPER_BLOCK", 60, "COMPASS", "SPIDER_EYE")
                        .power(Recipe.Power.MAD_COMPASS) },
                { negative("lava", 0xFF5A00, "MAGMA_BLOCK", 45, "LAVA_BUCKET").power(Recipe.Power.LAVA) },
                { negative("powder_keg", 0x8B1A1A, "RED_TERRACOTTA", 60, "TNT").power(Recipe.Power.POWDER_KEG) },
                { negative("chicken_magnet", 0xE6CFA0, "WHITE_WOOL", 60, "WHEAT_SEEDS")
                        .power(Recipe.Power.CHICKEN_MAGNET) },
                // --- secret beers: cosmetic powers ---------------------------
                { secret("fanfare", 0xF2C14E, "NOTE_BLOCK", Recipe.Power.FANFARE, "NOTE_BLOCK") },
                { secret("bawler", 0xD9483B, "RED_GLAZED_TERRACOTTA", Recipe.Power.SHOUT, "GUNPOWDER", "PAPER") },
                { secret("hiccup", 0xB6E3A1, "LIME_CONCRETE_POWDER", Recipe.Power.HICCUP, "KELP", "SUGAR_CANE") },
                { secret("echo", 0x5C4B8A, "PURPLE_CONCRETE", Recipe.Power.ECHO, "AMETHYST_SHARD") },
                { secret("cloud", 0xFFFFFF, "WHITE_WOOL", Recipe.Power.CLOUD, "FEATHER", "WHITE_WOOL") },
                { secret("rainbow", 0xE85DA8, "PINK_GLAZED_TERRACOTTA", Recipe.Power.RAINBOW, "DANDELION", "POPPY") },
                { secret("merchant", 0x3E8E41, "EMERALD_BLOCK", Recipe.Power.MERCHANT, "EMERALD", "WHEAT") }
        }) out.add(row[0].done());
        // Immutable, because defaultRecipes hands this list out directly.
        return List.copyOf(out);
    }

    /** Shorthand used only while writing the defaults above. */
    private static final class R {
        private final String id;
        private final Recipe.Category category;
        private final List<String> aromas;
        private final int rgb;
        private final String liquid;
        private final List<Recipe.EffectSpec> effects = new ArrayList<>();
        private final List<Recipe.Variant> variants = new ArrayList<>();
        private Recipe.Power power;
        private Integer seconds;
        private Integer step;

        private R(String id, Recipe.Category category, int rgb, String liquid, String... aromas) {
            this.id = id;
            this.category = category;
            this.rgb = rgb;
            this.liquid = liquid;
            // The main aromas are copied and sorted, so normal(..., "SWEET_BERRIES",
            // "COCOA_BEANS") stores [COCOA_BEANS, SWEET_BERRIES]. A repeated name stays repeated.
            List<String> sorted = new ArrayList<>(List.of(aromas));
            Collections.sort(sorted);
            this.aromas = sorted;
        }

        R effects(String... written) {
            // Effects use the same written form as user rows and add to any effects from earlier
            // calls.
            for (String w : written) effects.add(Recipe.EffectSpec.parse(w));
            return this;
        }

        R power(Recipe.Power p) {
            this.power = p;
            return this;
        }

        /**
         * seconds and step stay null unless this is called. The power, secret and negative
         * factories always call it.
         */
        R time(int s, int st) {
            this.seconds = s;
            this.step = st;
            return this;
        }

        /** A partial route: the combination brews, capped at the given quality. */
        R or(int max, String... variantAromas) {
            // Variant aromas are passed on in the order written, and each call adds one more
            // variant.
            variants.add(new Recipe.Variant(List.of(variantAromas), max));
            return this;
        }

        Recipe done() {
            // Aroma count, fermentation minutes and mugs are always null for defaults; seconds and
            // step are null when time was never called.
            return new Recipe(id, category, aromas, rgb, liquid,
                    effects, power, seconds, step, null, null, null, variants);
        }
    }

    /**
     * No timing is set, so unless time is chained, seconds and step reach Recipe as null.
     */
    private static R normal(String id, int rgb, String liquid, String... aromas) {
        return new R(id, Recipe.Category.NORMAL, rgb, liquid, aromas);
    }

    private static R power(String id, int rgb, String liquid, Recipe.Power power,
                           int seconds, int step, String... aromas) {
        // A power beer always gets its power and timing together, from the caller's seconds and
        // step.
        return new R(id, Recipe.Category.POWER, rgb, liquid, aromas)
                .power(power).time(seconds, step);
    }

    private static R secret(String id, int rgb, String liquid, Recipe.Power power, String... aromas) {
        // Every secret beer gets the same timing, 120 and 30, along with its cosmetic power.
        return new R(id, Recipe.Category.SECRET, rgb, liquid, aromas).power(power).time(120, 30);
    }

    private static R negative(String id, int rgb, String liquid, int seconds, String... aromas) {
        // A negative beer takes only its seconds; its step is always 0.
        return new R(id, Recipe.Category.NEGATIVE, rgb, liquid, aromas).time(seconds, 0);
    }

    // ---------------------------------------------------------------- legacy

    private static final Map<String, String> LEGACY = Map.of(
            "blonde", "",
            "fruity", "SWEET_BERRIES",
            "brown", "COCOA_BEANS",
            "glow", "GLOW_BERRIES",
            "fiery", "BLAZE_POWDER"
    );

    /** @return the combination an old style id meant, or {@code null}. */
    public static String legacyCombo(String styleId) {
        // Maps an old style id to a combination string that find accepts. A null or unknown id
        // gives null.
        return styleId == null ? null : LEGACY.get(styleId);
    }
}

/*
 * Turns a set of config lookups into a frozen tree of tuning values, then answers per-brew
 * questions from that tree. Callers supply small reader functions for integers, flags, lists of
 * maps, plain lists and strings; each takes a key and, where typed, a fallback. read feeds every
 * key to those readers, clamps each number into its range, and assembles the nested Powers, Gifts,
 * Extras, Tavern and Drunk records alongside the recipe book and the buff table. Absent or
 * malformed values fall back to the constants below, and only the recipe rows and the buff table
 * report a warning when that happens. After construction, the lookup methods resolve a combo
 * through the recipe book and choose between the recipe's own value, a category-wide value and the
 * global one. Each call to read builds a new, independent snapshot, and nothing is cached between
 * calls.
 */
package dev.rennetro.drinks.brewery;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * An immutable snapshot of the brewery settings. {@link #read(BiFunction, BiFunction)} builds
 * one from a config, and {@link #defaults()} freezes the shipped defaults.
 *
 * <p>Durations are stored in minutes or seconds and converted to milliseconds on demand.
 */
public record BrewSettings(
        boolean enabled,
        int fermentMinutes,
        int ageMinutes,
        int mugsPerBrew,
        int barrelCapacity,
        int pourRadius,
        List<Integer> buffSecondsByStars,
        int maxEffectSeconds,
        int drunkDecayMinutes,
        int hangoverSeconds,
        int failedNauseaSeconds,
        Powers powers,
        Gifts gifts,
        Extras extras,
        Tavern tavern,
        RecipeBook book,
        Drunk drunk) {

    /**
     * Config paths handed to the reader functions; renaming a key changes which config entry is
     * read, and the buff-table key also appears in its warning text.
     */
    public static final String ENABLED_KEY = "brewery.enabled";
    public static final String HUD_MODE_KEY = "brewery.hud-mode";
    public static final String FERMENT_KEY = "brewery.ferment-minutes";
    public static final String AGE_KEY = "brewery.age-minutes";
    public static final String MUGS_KEY = "brewery.mugs-per-brew";
    public static final String BARREL_CAPACITY_KEY = "brewery.barrel-capacity";
    public static final String POUR_RADIUS_KEY = "brewery.pour-radius";
    public static final String BUFF_TABLE_KEY = "brewery.buff-seconds-by-stars";
    public static final String MAX_EFFECT_KEY = "brewery.max-effect-seconds";
    public static final String DRUNK_DECAY_KEY = "brewery.drunk-decay-minutes";
    public static final String HANGOVER_KEY = "brewery.hangover-seconds";
    public static final String FAILED_NAUSEA_KEY = "brewery.failed-nausea-seconds";
    public static final String RECIPES_KEY = "brewery.recipes";

    /**
     * Keys for the Powers record, consumed by read in the same order as the record components.
     */
    public static final String POWER_AROMA_KEY = "brewery.power.aroma-per-brew";
    public static final String POWER_MUGS_KEY = "brewery.power.mugs-per-brew";
    public static final String POWER_FERMENT_KEY = "brewery.power.ferment-minutes";
    public static final String POWER_EXTEND_KEY = "brewery.power.extend-max-percent";
    public static final String FLIGHT_HEIGHT_KEY = "brewery.power.flight-max-height";
    public static final String WATCH_RADIUS_KEY = "brewery.power.watch-radius";
    public static final String MAGNET_RADIUS_KEY = "brewery.power.pull-radius";
    public static final String LEAP_LEVEL_KEY = "brewery.power.leap-jump-level";
    public static final String GIANT_SCALE_KEY = "brewery.power.giant-scale-percent";
    public static final String TINY_SCALE_KEY = "brewery.power.tiny-scale-percent";
    public static final String TRUCE_EXCLUDE_HORDE_KEY = "brewery.power.truce-exclude-horde-mobs";

    /**
     * Keys for the Extras and Tavern tunings; the Tavern daily-offer keys live in the nested
     * record instead.
     */
    public static final String GRAND_CRU_KEY = "brewery.grand-cru-bonus-percent";
    public static final String COOL_CELLAR_KEY = "brewery.cool-cellar-speed-percent";
    public static final String ROUND_RADIUS_KEY = "brewery.round-radius";
    public static final String ROUND_MUGS_KEY = "brewery.round-mugs";
    public static final String GIVE_DRINK_KEY = "brewery.give-drink-millis";
    public static final String BIG_TANKARD_KEY = "brewery.big-tankard-portions";
    public static final String THROW_SECONDS_KEY = "brewery.throw-seconds";
    public static final String MORALE_BARRELS_KEY = "brewery.morale.min-barrels";
    public static final String MORALE_REGEN_KEY = "brewery.morale.regen-seconds";
    public static final String TAVERN_PRICE_KEY = "brewery.tavern.hint-price";
    public static final String SELL_PER_STAR_KEY = "brewery.tavern.price-per-star";
    public static final String SELL_BLEND_KEY = "brewery.tavern.blend-percent";
    public static final String SELL_POWER_KEY = "brewery.tavern.power-percent";
    public static final String SELL_NEGATIVE_KEY = "brewery.tavern.negative-percent";
    public static final String SELL_SECRET_KEY = "brewery.tavern.secret-percent";
    public static final String SELL_GRAND_CRU_KEY = "brewery.tavern.grand-cru-bonus";
    public static final String SELL_DAILY_KEY = "brewery.tavern.max-sales-per-day";
    public static final String STIR_MIN_KEY = "brewery.stir-min-ticks";
    public static final String STIR_MAX_KEY = "brewery.stir-max-ticks";

    /**
     * Shipped values serve two paths: defaults() uses them directly, and read passes them as the
     * fallback to each reader, so changing one constant changes both. Each of these top-level,
     * power, extra and tavern defaults lies inside the range read clamps it to, which is why
     * defaults() can build without clamping.
     */
    public static final boolean DEFAULT_ENABLED = true;
    public static final int DEFAULT_FERMENT_MINUTES = 15;
    public static final int DEFAULT_AGE_MINUTES = 60;
    public static final int DEFAULT_MUGS = 6;
    public static final int DEFAULT_BARREL_CAPACITY = 6;
    public static final int DEFAULT_POUR_RADIUS = 4;
    /**
     * Indexed by star count minus one, so it must hold exactly five entries; List.of also makes it
     * unmodifiable, so the record can share it as it is.
     */
    public static final List<Integer> DEFAULT_BUFF_TABLE = List.of(60, 90, 120, 180, 240);
    public static final int DEFAULT_MAX_EFFECT_SECONDS = 300;
    public static final int DEFAULT_DRUNK_DECAY_MINUTES = 2;
    public static final int DEFAULT_HANGOVER_SECONDS = 60;
    public static final int DEFAULT_FAILED_NAUSEA_SECONDS = 10;

    public static final int DEFAULT_POWER_AROMA = 1;
    public static final int DEFAULT_POWER_MUGS = 3;
    public static final int DEFAULT_POWER_FERMENT_MINUTES = 15;
    public static final int DEFAULT_POWER_EXTEND_PERCENT = 200;
    public static final int DEFAULT_FLIGHT_HEIGHT = 10;
    public static final int DEFAULT_WATCH_RADIUS = 32;
    public static final int DEFAULT_MAGNET_RADIUS = 8;
    public static final int DEFAULT_LEAP_LEVEL = 3;
    public static final int DEFAULT_GIANT_PERCENT = 150;
    public static final int DEFAULT_TINY_PERCENT = 50;
    public static final boolean DEFAULT_TRUCE_EXCLUDE_HORDE = true;

    public static final int DEFAULT_GRAND_CRU = 25;
    public static final int DEFAULT_COOL_CELLAR = 25;
    public static final int DEFAULT_ROUND_RADIUS = 5;
    public static final int DEFAULT_ROUND_MUGS = 3;
    public static final int DEFAULT_GIVE_DRINK_MILLIS = 1500;
    public static final int DEFAULT_THROW_SECONDS = 8;
    public static final int DEFAULT_MORALE_BARRELS = 3;
    public static final int DEFAULT_MORALE_REGEN = 10;
    public static final int DEFAULT_TAVERN_PRICE = 3;
    public static final int DEFAULT_SELL_PER_STAR = 1;
    public static final int DEFAULT_SELL_BLEND = 150;
    public static final int DEFAULT_SELL_POWER = 300;
    public static final int DEFAULT_SELL_NEGATIVE = 100;
    public static final int DEFAULT_SELL_SECRET = 200;
    public static final int DEFAULT_SELL_GRAND_CRU = 2;
    public static final int DEFAULT_SELL_DAILY = 32;
    public static final int DEFAULT_STIR_MIN_TICKS = 2;
    public static final int DEFAULT_STIR_MAX_TICKS = 3;

    /**
     * Builds straight from the constants, with no clamping and no warnings; each nested record
     * supplies its own defaults, and the recipe book comes from RecipeBook.defaults rather than
     * from any config.
     */
    public static BrewSettings defaults() {
        return new BrewSettings(DEFAULT_ENABLED, DEFAULT_FERMENT_MINUTES, DEFAULT_AGE_MINUTES,
                DEFAULT_MUGS, DEFAULT_BARREL_CAPACITY, DEFAULT_POUR_RADIUS, DEFAULT_BUFF_TABLE,
                DEFAULT_MAX_EFFECT_SECONDS, DEFAULT_DRUNK_DECAY_MINUTES, DEFAULT_HANGOVER_SECONDS,
                DEFAULT_FAILED_NAUSEA_SECONDS, Powers.defaults(), Gifts.defaults(), Extras.defaults(),
                Tavern.defaults(), RecipeBook.defaults(), Drunk.defaults());
    }

    /**
     * Two-reader form. The map-list and list readers answer null for every key, so the shipped
     * recipe book and buff table are used without warnings, and the string reader also gives null.
     * Only the settings are kept; the warnings are dropped.
     */
    public static BrewSettings read(BiFunction<String, Integer, Integer> ints,
                                    BiFunction<String, Boolean, Boolean> flags) {
        return read(ints, flags, key -> null, key -> null).settings();
    }

    /** The settings read, and the warnings about values that fell back to defaults. */
    public record Read(BrewSettings settings, List<String> warnings) {
    }

    /**
     * Same as the full read but with no string reader, so the HUD side arrives as null and the
     * tavern's daily zone falls back to the default zone.
     */
    public static Read read(BiFunction<String, Integer, Integer> ints,
                            BiFunction<String, Boolean, Boolean> flags,
                            Function<String, List<? extends Map<?, ?>>> mapList,
                            Function<String, List<?>> list) {
        return read(ints, flags, mapList, list, key -> null);
    }

    /**
     * The ints reader must never return null: each result is unboxed into Math.max or Math.min,
     * and a null would throw NullPointerException. The flags reader likewise feeds primitive
     * boolean components. The other readers may return null to mean the key is absent. Powers are
     * built first, then the recipe book and buff table (whose fallbacks collect warnings), and
     * finally the top-level record, with the nested readers called inline.
     */
    public static Read read(BiFunction<String, Integer, Integer> ints,
                            BiFunction<String, Boolean, Boolean> flags,
                            Function<String, List<? extends Map<?, ?>>> mapList,
                            Function<String, List<?>> list,
                            Function<String, String> strings) {
        // Each value is clamped after reading, so out-of-range config is pulled to the nearest
        // bound without a warning. For example, a giant scale of 250 becomes 200, a tiny scale of
        // 10 becomes 25, and power mugs of 0 become 1. Mugs, ferment and extend have only a lower
        // bound.
        Powers powers = new Powers(
                Math.max(1, Math.min(64, ints.apply(POWER_AROMA_KEY, DEFAULT_POWER_AROMA))),
                Math.max(1, ints.apply(POWER_MUGS_KEY, DEFAULT_POWER_MUGS)),
                Math.max(0, ints.apply(POWER_FERMENT_KEY, DEFAULT_POWER_FERMENT_MINUTES)),
                Math.max(100, ints.apply(POWER_EXTEND_KEY, DEFAULT_POWER_EXTEND_PERCENT)),
                Math.max(1, Math.min(64, ints.apply(FLIGHT_HEIGHT_KEY, DEFAULT_FLIGHT_HEIGHT))),
                Math.max(1, Math.min(96, ints.apply(WATCH_RADIUS_KEY, DEFAULT_WATCH_RADIUS))),
                Math.max(1, Math.min(24, ints.apply(MAGNET_RADIUS_KEY, DEFAULT_MAGNET_RADIUS))),
                Math.max(1, Math.min(5, ints.apply(LEAP_LEVEL_KEY, DEFAULT_LEAP_LEVEL))),
                Math.max(100, Math.min(200, ints.apply(GIANT_SCALE_KEY, DEFAULT_GIANT_PERCENT))),
                Math.max(25, Math.min(100, ints.apply(TINY_SCALE_KEY, DEFAULT_TINY_PERCENT))),
                flags.apply(TRUCE_EXCLUDE_HORDE_KEY, DEFAULT_TRUCE_EXCLUDE_HORDE));

        // A null list means the recipes key is absent and keeps the shipped book. Any list, even
        // an empty one, goes through RecipeBook.parse, and its warnings land ahead of the
        // buff-table warning.
        List<? extends Map<?, ?>> rows = mapList.apply(RECIPES_KEY);
        List<String> warnings = new ArrayList<>();
        RecipeBook book;
        if (rows == null) {
            book = RecipeBook.defaults();
        } else {
            RecipeBook.Parsed parsed = RecipeBook.parse(rows);
            book = parsed.book();
            warnings.addAll(parsed.warnings());
        }

        // table returns null both when the key is absent and when the value is malformed, so the
        // list is fetched a second time just below to tell the two apart; only a present but
        // invalid table earns a warning.
        List<Integer> table = table(list.apply(BUFF_TABLE_KEY));
        if (table == null) {
            if (list.apply(BUFF_TABLE_KEY) != null) {
                warnings.add(BUFF_TABLE_KEY + ": five positive numbers of seconds expected, the shipped table is used");
            }
            table = DEFAULT_BUFF_TABLE;
        }

        // Top-level clamps: fermentation, aging, hangover and nausea times may be zero but not
        // negative. Mugs, the effect cap and the decay interval are at least one. Barrel capacity
        // stays within 1 to 1000 and pour radius within 1 to 16. The HUD side string is fetched
        // once here and handed to Gifts.read, which derives both hudLeft and hudSide from it.
        BrewSettings settings = new BrewSettings(
                flags.apply(ENABLED_KEY, DEFAULT_ENABLED),
                Math.max(0, ints.apply(FERMENT_KEY, DEFAULT_FERMENT_MINUTES)),
                Math.max(0, ints.apply(AGE_KEY, DEFAULT_AGE_MINUTES)),
                Math.max(1, ints.apply(MUGS_KEY, DEFAULT_MUGS)),
                Math.max(1, Math.min(1000, ints.apply(BARREL_CAPACITY_KEY, DEFAULT_BARREL_CAPACITY))),
                Math.max(1, Math.min(16, ints.apply(POUR_RADIUS_KEY, DEFAULT_POUR_RADIUS))),
                table,
                Math.max(1, ints.apply(MAX_EFFECT_KEY, DEFAULT_MAX_EFFECT_SECONDS)),
                Math.max(1, ints.apply(DRUNK_DECAY_KEY, DEFAULT_DRUNK_DECAY_MINUTES)),
                Math.max(0, ints.apply(HANGOVER_KEY, DEFAULT_HANGOVER_SECONDS)),
                Math.max(0, ints.apply(FAILED_NAUSEA_KEY, DEFAULT_FAILED_NAUSEA_SECONDS)),
                powers, Gifts.read(ints, strings.apply(Gifts.HUD_SIDE_KEY), flags), Extras.read(ints),
                Tavern.read(ints, strings, list), book,
                Drunk.read(ints, flags));
        // The warnings list is the mutable ArrayList filled above, returned as is. It is empty
        // when parse reported nothing and the buff table was either absent or valid.
        return new Read(settings, warnings);
    }

    /** The table of the buffs, only when it contains exactly five positive durations. */
    private static List<Integer> table(List<?> raw) {
        // Any length other than five is rejected whole rather than padded or trimmed, because
        // seconds indexes this table by star count.
        if (raw == null || raw.size() != 5) {
            return null;
        }
        List<Integer> out = new ArrayList<>();
        for (Object o : raw) {
            // Numbers from the config are truncated to int, so 180.7 becomes 180.
            Integer v = o instanceof Number n ? n.intValue() : null;
            // Only non-null, non-numeric entries are tried as trimmed text: " 120 " parses to 120,
            // "two" fails, and a null entry stays null and rejects the table below.
            if (v == null && o != null) {
                try {
                    v = Integer.parseInt(o.toString().trim());
                } catch (NumberFormatException e) {
                    v = null;
                }
            }
            // A null, unparsable, zero or negative entry rejects the whole table. For example,
            // [60, 90, 0, 180, 240] yields null, and read then falls back to the shipped table.
            if (v == null || v < 1) {
                return null;
            }
            out.add(v);
        }
        // List.copyOf returns an unmodifiable list, so a configured table is as immutable as the
        // default one.
        return List.copyOf(out);
    }

    /** The aging time in milliseconds. */
    public long ageMs() {
        // The cast to long happens before the multiply, so the product cannot wrap. For example,
        // 60 minutes gives 3,600,000 ms, while an int product would overflow above 35,791 minutes.
        return (long) ageMinutes * 60_000L;
    }

    public long drunkDecayMs() {
        // Same long arithmetic as ageMs. The one-minute floor set in read keeps this at 60,000 ms
        // or more for snapshots built by read.
        return (long) drunkDecayMinutes * 60_000L;
    }

    /** The speed factor (>= 1) of a barrel's cellar. */
    public double cellarFactor(boolean cool) {
        // With the default 25 percent, a cool cellar runs at 1.25 times speed. Because read keeps
        // the percent within 0 to 400, the factor stays between 1.0 and 5.0, and a cellar that is
        // not cool is always 1.0.
        return cool ? 1.0 + extras.coolCellarPercent() / 100.0 : 1.0;
    }

    /**
     * The fermentation time of a combo: the recipe's own time, else the power time for power
     * recipes, else the default time.
     */
    public long fermentMs(String combo) {
        // A null match means the combo names no known recipe, and it falls through to the global
        // fermentMinutes.
        Recipe r = book.match(combo);
        // Precedence is the recipe's own minutes, then the power-recipe minutes, then the global
        // value. For example, a recipe with 20 minutes gives 1,200,000 ms, and a power recipe
        // without its own time gets the default 15 minutes, 900,000 ms.
        int minutes = r != null && r.fermentMinutes() != null ? r.fermentMinutes()
                : r != null && r.isPower() ? powers.fermentMinutes() : fermentMinutes;
        return (long) minutes * 60_000L;
    }

    /**
     * Aroma count per brew: the recipe's own count, else the power count for power recipes, else
     * exactly one. An unknown combo also yields one, which no config value can change.
     */
    public int aromaPerBrew(String combo) {
        Recipe r = book.match(combo);
        if (r != null && r.aromaCount() != null) {
            return r.aromaCount();
        }
        return r != null && r.isPower() ? powers.aromaPerBrew() : 1;
    }

    /**
     * Mug precedence is the recipe's own count, then the secret-recipe count from Gifts, then the
     * power count, then the global mugsPerBrew. The secret test runs before the power test, so a
     * recipe reporting both gets the secret count.
     */
    public int mugsPerBrew(String combo) {
        Recipe r = book.match(combo);
        if (r != null && r.mugs() != null) {
            return r.mugs();
        }
        if (r != null && r.isSecret()) {
            return gifts.secretMugs();
        }
        return r != null && r.isPower() ? powers.mugsPerBrew() : mugsPerBrew;
    }

    /**
     * The duration of the buff: a recipe's own duration (raised by the quality), and otherwise
     * the table of durations by stars.
     */
    public int seconds(Recipe recipe, int quality) {
        // A recipe's own base duration takes over completely: it goes to the recipe's
        // three-argument overload together with 0, and the star table is not consulted.
        if (recipe.seconds() != null) {
            return recipe.seconds(quality, recipe.seconds(), 0);
        }
        // The index is the clamped quality minus one into the five-entry table; a clamped quality
        // of 3 reads the third entry, which is 120 seconds in the shipped table.
        return buffSecondsByStars.get(BrewRules.clamp(quality) - 1);
    }

    /** The duration of the buff for the quality and the Grand Cru of the mug. */
    public int seconds(Recipe recipe, int quality, boolean grandCru) {
        // Power recipes return the base duration untouched, with no Grand Cru bonus and no
        // maxEffectSeconds cap.
        int base = seconds(recipe, quality);
        if (recipe.hasPower()) {
            return base;
        }
        // Other recipes pass the Extras Grand Cru percent to BrewRules.bonus only when grandCru is
        // set, and 0 otherwise. Whatever bonus returns is then capped at maxEffectSeconds, which
        // is 300 by default.
        return Math.min(maxEffectSeconds, BrewRules.bonus(base, grandCru ? extras.grandCruPercent() : 0));
    }

    /**
     * Tavern sale tuning and the daily offer. {@link #read} clamps the values and keeps only
     * known categories.
     */
    public record Tavern(int pricePerStar, int blendPercent, int powerPercent, int negativePercent,
                         int secretPercent, int grandCruBonus, int maxSalesPerDay, int dailyPrice,
                         int dailyQuality, int dailyLimit, String dailyTimezone,
                         Set<Recipe.Category> dailyCategories) {

        /**
         * Keys of the daily offer; the zone and category keys go through the string and list
         * readers rather than the integer one.
         */
        public static final String DAILY_PRICE_KEY = "brewery.tavern.daily-price";
        public static final String DAILY_QUALITY_KEY = "brewery.tavern.daily-quality";
        public static final String DAILY_LIMIT_KEY = "brewery.tavern.daily-limit";
        public static final String DAILY_ZONE_KEY = "brewery.tavern.daily-timezone";
        public static final String DAILY_FAMILIES_KEY = "brewery.tavern.daily-categories";
        /**
         * Fallback zone ID used when the configured zone is absent or blank at reading, and when
         * it fails to parse in today.
         */
        public static final String DEFAULT_DAILY_ZONE = "Europe/Paris";

        /**
         * The daily price 4, quality 3 and limit 3 repeat the literal fallbacks used in read, so
         * both places must change together.
         */
        public static Tavern defaults() {
            return new Tavern(DEFAULT_SELL_PER_STAR, DEFAULT_SELL_BLEND, DEFAULT_SELL_POWER,
                    DEFAULT_SELL_NEGATIVE, DEFAULT_SELL_SECRET, DEFAULT_SELL_GRAND_CRU,
                    DEFAULT_SELL_DAILY, 4, 3, 3,
                    DEFAULT_DAILY_ZONE, EnumSet.of(Recipe.Category.NORMAL));
        }

        /** The calendar day in force, in the zone frozen at the reading. */
        public LocalDate today() {
            // The zone is parsed again on every call rather than cached, and the clock is read
            // fresh each time, so the returned day changes at midnight in that zone.
            ZoneId zone;
            try {
                zone = ZoneId.of(dailyTimezone);
            } catch (RuntimeException e) {
                // An invalid zone falls back to the default one.
                zone = ZoneId.of(DEFAULT_DAILY_ZONE);
            }
            return LocalDate.now(zone);
        }

        /**
         * Reads only integers, the zone string and the category list; no flag reader is involved.
         */
        static Tavern read(BiFunction<String, Integer, Integer> ints, Function<String, String> strings,
                           Function<String, List<?>> list) {
            // The zone string is stored trimmed but not validated here, so an unknown ID only
            // shows up when today falls back.
            String zone = strings.apply(DAILY_ZONE_KEY);
            Set<Recipe.Category> families = EnumSet.noneOf(Recipe.Category.class);
            List<?> raw = list.apply(DAILY_FAMILIES_KEY);
            if (raw != null) {
                for (Object o : raw) {
                    // Each element is turned into text with String.valueOf, so a null element
                    // becomes the text "null" and goes to byId like any other. Ids that byId does
                    // not resolve are skipped, and duplicates collapse in the EnumSet.
                    Recipe.Category c = Recipe.Category.byId(String.valueOf(o));
                    if (c != null) {
                        families.add(c);
                    }
                }
            }
            // An empty list would offer nothing: Normal stays on offer.
            if (families.isEmpty()) {
                families.add(Recipe.Category.NORMAL);
            }
            // Clamps: the per-star price and the Grand Cru bonus are kept within 0 to 64, category
            // percents within 0 to 1000, and the daily sales cap within 0 to 10,000. The daily
            // price is kept within 0 to 2304 and the daily limit within 0 to 64. Zero is allowed
            // for every one of them.
            return new Tavern(
                    Math.max(0, Math.min(64, ints.apply(SELL_PER_STAR_KEY, DEFAULT_SELL_PER_STAR))),
                    Math.max(0, Math.min(1000, ints.apply(SELL_BLEND_KEY, DEFAULT_SELL_BLEND))),
                    Math.max(0, Math.min(1000, ints.apply(SELL_POWER_KEY, DEFAULT_SELL_POWER))),
                    Math.max(0, Math.min(1000, ints.apply(SELL_NEGATIVE_KEY, DEFAULT_SELL_NEGATIVE))),
                    Math.max(0, Math.min(1000, ints.apply(SELL_SECRET_KEY, DEFAULT_SELL_SECRET))),
                    Math.max(0, Math.min(64, ints.apply(SELL_GRAND_CRU_KEY, DEFAULT_SELL_GRAND_CRU))),
                    Math.max(0, Math.min(10_000, ints.apply(SELL_DAILY_KEY, DEFAULT_SELL_DAILY))),
                    Math.max(0, Math.min(2304, ints.apply(DAILY_PRICE_KEY, 4))),
                    BrewRules.clamp(ints.apply(DAILY_QUALITY_KEY, 3)),
                    Math.max(0, Math.min(64, ints.apply(DAILY_LIMIT_KEY, 3))),
                    zone == null || zone.isBlank() ? DEFAULT_DAILY_ZONE : zone.trim(),
                    families);
        }

        /** What a drink of the given stars sells for, Grand Cru bonus included. */
        public int price(Recipe recipe, int stars, boolean grandCru) {
            // Power, negative and secret categories use their own percent. Every other category
            // uses the blend percent when the recipe has two or more aromas, and a flat 100
            // otherwise.
            int percent = switch (recipe.category()) {
                case POWER -> powerPercent;
                case NEGATIVE -> negativePercent;
                case SECRET -> secretPercent;
                default -> recipe.aromas().size() >= 2 ? blendPercent : 100;
            };
            // The product of clamped stars, per-star price and percent is taken in long before
            // dividing by 100.
            long base = (long) BrewRules.clamp(stars) * pricePerStar * percent;
            // Adding 50 before the integer division rounds to the nearest whole price, with halves
            // rounding up. For example, 3 stars at the default 1 per star and blend 150 gives 450,
            // then 500 / 100 = 5; a base of 250 gives 3.
            int price = (int) ((base + 50) / 100);
            // The Grand Cru bonus is a flat amount added after rounding, not scaled by stars or
            // category; with the default bonus of 2, the 3-star blend above sells for 7.
            return price + (grandCru ? grandCruBonus : 0);
        }

        /** How many of the wanted sales are still allowed today, given those already made. */
        public int allowance(int soldToday, int wanted) {
            // A negative soldToday counts as zero, and the result never drops below zero or
            // exceeds wanted. With the default cap of 32, 30 sold and 5 wanted gives 2, and 40
            // sold gives 0.
            return Math.max(0, Math.min(wanted, maxSalesPerDay - Math.max(0, soldToday)));
        }
    }

    /** Tuning of the power recipes. */
    public record Powers(int aromaPerBrew, int mugsPerBrew, int fermentMinutes, int extendMaxPercent,
                         int flightMaxHeight, int watchRadius, int magnetRadius, int leapJumpLevel,
                         int giantScalePercent, int tinyScalePercent, boolean truceExcludeHorde) {

        public static Powers defaults() {
            return new Powers(DEFAULT_POWER_AROMA, DEFAULT_POWER_MUGS, DEFAULT_POWER_FERMENT_MINUTES,
                    DEFAULT_POWER_EXTEND_PERCENT, DEFAULT_FLIGHT_HEIGHT, DEFAULT_WATCH_RADIUS,
                    DEFAULT_MAGNET_RADIUS, DEFAULT_LEAP_LEVEL, DEFAULT_GIANT_PERCENT, DEFAULT_TINY_PERCENT,
                    DEFAULT_TRUCE_EXCLUDE_HORDE);
        }

        /**
         * The scale is computed by PowerRules from the stored percent on every call; the record
         * keeps only the percent, which read clamps to 100 to 200.
         */
        public double giantScale() {
            return PowerRules.giantScale(giantScalePercent);
        }

        /**
         * Computed the same way from the tiny percent, which read clamps to 25 to 100.
         */
        public double tinyScale() {
            return PowerRules.tinyScale(tinyScalePercent);
        }
    }

    /** The other brewing and tavern tunings. */
    public record Extras(int grandCruPercent, int coolCellarPercent, int roundRadius, int roundMugs,
                         int giveDrinkMillis, int throwSeconds, int moraleBarrels, int moraleRegenSeconds,
                         int tavernPrice, int stirMinTicks, int stirMaxTicks, int bigTankardPortions) {

        /**
         * The last value is the big tankard portion count, given as the literal 3 here; read
         * passes the configured value through BigTankard.capacity.
         */
        public static Extras defaults() {
            return new Extras(DEFAULT_GRAND_CRU, DEFAULT_COOL_CELLAR, DEFAULT_ROUND_RADIUS,
                    DEFAULT_ROUND_MUGS, DEFAULT_GIVE_DRINK_MILLIS, DEFAULT_THROW_SECONDS,
                    DEFAULT_MORALE_BARRELS, DEFAULT_MORALE_REGEN, DEFAULT_TAVERN_PRICE,
                    DEFAULT_STIR_MIN_TICKS, DEFAULT_STIR_MAX_TICKS, BigTankard.DEFAULT_PORTIONS);
        }

        /**
         * Most values get both bounds, but morale barrels and regen seconds only have a floor (1
         * and 0). Give-drink time stays within 250 to 10,000 ms.
         */
        static Extras read(BiFunction<String, Integer, Integer> ints) {
            // The minimum is read first so the maximum never falls below it.
            int min = Math.max(1, Math.min(20, ints.apply(STIR_MIN_KEY, DEFAULT_STIR_MIN_TICKS)));
            // The minimum is held to 1 to 20, and the maximum is held between that minimum and 20.
            // For example, a minimum of 5 with a configured maximum of 3 gives 5 and 5.
            return new Extras(
                    Math.max(0, Math.min(500, ints.apply(GRAND_CRU_KEY, DEFAULT_GRAND_CRU))),
                    Math.max(0, Math.min(400, ints.apply(COOL_CELLAR_KEY, DEFAULT_COOL_CELLAR))),
                    Math.max(1, Math.min(32, ints.apply(ROUND_RADIUS_KEY, DEFAULT_ROUND_RADIUS))),
                    Math.max(1, Math.min(64, ints.apply(ROUND_MUGS_KEY, DEFAULT_ROUND_MUGS))),
                    Math.max(250, Math.min(10_000, ints.apply(GIVE_DRINK_KEY, DEFAULT_GIVE_DRINK_MILLIS))),
                    Math.max(1, Math.min(120, ints.apply(THROW_SECONDS_KEY, DEFAULT_THROW_SECONDS))),
                    Math.max(1, ints.apply(MORALE_BARRELS_KEY, DEFAULT_MORALE_BARRELS)),
                    Math.max(0, ints.apply(MORALE_REGEN_KEY, DEFAULT_MORALE_REGEN)),
                    Math.max(0, Math.min(64, ints.apply(TAVERN_PRICE_KEY, DEFAULT_TAVERN_PRICE))),
                    min,
                    Math.max(min, Math.min(20, ints.apply(STIR_MAX_KEY, DEFAULT_STIR_MAX_TICKS))),
                    BigTankard.capacity(ints.apply(BIG_TANKARD_KEY, BigTankard.DEFAULT_PORTIONS)));
        }
    }

    /** Tuning of the perks, the wonders and the HUD layout. */
    public record Gifts(int alertRadius, int gripKnockbackPercent, int secondWindHearts,
                        int secondWindBelowHearts, int nightWardRadius, int nightWardPercent,
                        int greenThumbUses, int lumberjackMaxBlocks, int anglerWaitPercent,
                        int anglerTreasurePercent, int minerEyeRadius, int minerEyeSeconds,
                        int burpCooldownSeconds, int followRadius, int wheatHintMinutes,
                        int wisdomMinPercent, int wisdomMaxPercent, int ghastShots,
                        int ghastCooldownSeconds, int breathCharges, int breathSeconds, int breathRadius,
                        int breathDamage, int stealthPercent, int blinkCharges, int blinkDistance,
                        int witherSeconds, int rallyRadius, int rallySeconds,
                        int hudOffset, int hudLines, int spiderClimbHundredths, int coopChicks,
                        int coopMinSeconds, int coopMaxSeconds, int coopCrowd, int fireworks,
                        int stackMaxMinutes, int chugMillis, int hudTopOffset, boolean hudLeft,
                        int secretMugs, int kegCount, int lavaMinSeconds, int lavaMaxSeconds,
                        int lavaBurnSeconds, int noYeastMaxStars, boolean resetOnDeath, HudRules.Side hudSide) {

        /**
         * Keys of the perk, wonder and HUD tunings. Most are read as integers; the HUD side is
         * fetched as a string by the outer read, and the reset flag goes through the flag reader.
         */
        public static final String ALERT_RADIUS_KEY = "brewery.power.alert-radius";
        public static final String GRIP_KEY = "brewery.power.grip-knockback-percent";
        public static final String SECOND_WIND_HEARTS_KEY = "brewery.power.second-wind-hearts";
        public static final String SECOND_WIND_BELOW_KEY = "brewery.power.second-wind-below-hearts";
        public static final String NIGHT_WARD_RADIUS_KEY = "brewery.power.night-ward-radius";
        public static final String NIGHT_WARD_PERCENT_KEY = "brewery.power.night-ward-percent";
        public static final String GREEN_THUMB_KEY = "brewery.power.green-thumb-uses";
        public static final String LUMBERJACK_KEY = "brewery.power.lumberjack-max-blocks";
        public static final String ANGLER_WAIT_KEY = "brewery.power.angler-wait-percent";
        public static final String ANGLER_TREASURE_KEY = "brewery.power.angler-treasure-percent";
        public static final String MINER_EYE_RADIUS_KEY = "brewery.power.miner-eye-radius";
        public static final String MINER_EYE_SECONDS_KEY = "brewery.power.miner-eye-seconds";
        public static final String BURP_KEY = "brewery.power.burp-cooldown-seconds";
        public static final String FOLLOW_KEY = "brewery.power.follow-radius";
        public static final String WHEAT_HINT_KEY = "brewery.wheat-hint-minutes";
        public static final String WISDOM_MIN_KEY = "brewery.power.wisdom-min-percent";
        public static final String WISDOM_MAX_KEY = "brewery.power.wisdom-max-percent";
        public static final String GHAST_SHOTS_KEY = "brewery.power.ghast-shots";
        public static final String GHAST_COOLDOWN_KEY = "brewery.power.ghast-cooldown-seconds";
        public static final String BREATH_CHARGES_KEY = "brewery.power.breath-charges";
        public static final String BREATH_SECONDS_KEY = "brewery.power.breath-seconds";
        public static final String BREATH_RADIUS_KEY = "brewery.power.breath-radius";
        public static final String BREATH_DAMAGE_KEY = "brewery.power.breath-damage";
        public static final String STEALTH_KEY = "brewery.power.stealth-sight-percent";
        public static final String BLINK_CHARGES_KEY = "brewery.power.blink-charges";
        public static final String BLINK_DISTANCE_KEY = "brewery.power.blink-distance";
        public static final String WITHER_KEY = "brewery.power.wither-seconds";
        public static final String RALLY_RADIUS_KEY = "brewery.power.rally-radius";
        public static final String RALLY_SECONDS_KEY = "brewery.power.rally-seconds";
        public static final String HUD_OFFSET_KEY = "brewery.hud-offset";
        public static final String HUD_LINES_KEY = "brewery.hud-lines";
        public static final String SPIDER_KEY = "brewery.power.spider-climb-speed";
        public static final String COOP_CHICKS_KEY = "brewery.power.coop-chicks";
        public static final String COOP_MIN_KEY = "brewery.power.coop-min-seconds";
        public static final String COOP_MAX_KEY = "brewery.power.coop-max-seconds";
        public static final String COOP_CROWD_KEY = "brewery.power.coop-crowd";
        public static final String FIREWORKS_KEY = "brewery.power.fireworks-count";
        public static final String STACK_KEY = "brewery.stack-max-minutes";
        public static final String CHUG_KEY = "brewery.chug-millis";
        public static final String HUD_TOP_KEY = "brewery.hud-top-offset";
        public static final String HUD_SIDE_KEY = "brewery.hud-side";
        public static final String SECRET_MUGS_KEY = "brewery.secret-mugs-per-brew";
        public static final String KEG_KEY = "brewery.power.keg-count";
        public static final String LAVA_MIN_KEY = "brewery.power.lava-min-seconds";
        public static final String LAVA_MAX_KEY = "brewery.power.lava-max-seconds";
        public static final String LAVA_BURN_KEY = "brewery.power.lava-burn-seconds";
        public static final String NO_YEAST_KEY = "brewery.no-yeast-max-stars";
        public static final String RESET_ON_DEATH_KEY = "brewery.reset-on-death";

        public static Gifts defaults() {
            // The values are positional and must follow the record's component order exactly.
            // Adding a component means inserting its default at the same place, and each default
            // is also the fallback Gifts.read passes for that key.
            return new Gifts(24,
                    200,
                    4,
                    3,
                    32,
                    60,
                    16,
                    32,
                    50,
                    15,
                    6,
                    10,
                    3,
                    16,
                    10,
                    150,
                    200,
                    3,
                    2,
                    2,
                    6,
                    3,
                    2,
                    50,
                    3,
                    8,
                    4,
                    12,
                    20,
                    200, 5,
                    20,
                    8, 10,
                    15, 12,
                    8, 15, 3000,
                    2, false,
                    3,
                    6,
                    6,
                    8,
                    3,
                    2,
                    true, HudRules.Side.CENTER);
        }

        /**
         * Used when no flag reader is at hand: the lambda returns whatever default it is given, so
         * resetOnDeath keeps the shipped value.
         */
        static Gifts read(BiFunction<String, Integer, Integer> ints, String side) {
            // Without a flag reader, every flag keeps its default.
            return read(ints, side, (key, def) -> def);
        }

        static Gifts read(BiFunction<String, Integer, Integer> ints, String side,
                          BiFunction<String, Boolean, Boolean> flags) {
            // The defaults record supplies every fallback, so the shipped values are written in
            // one place only.
            Gifts d = defaults();
            // Each number is clamped into its own fixed range, so an out-of-range value is pulled
            // to the nearest bound without a warning. hudLeft is true only for the side text
            // "left" in any case, after trimming. hudSide keeps the default whenever
            // HudRules.Side.parse yields null.
            return new Gifts(
                    Math.max(4, Math.min(64, ints.apply(ALERT_RADIUS_KEY, d.alertRadius))),
                    Math.max(100, Math.min(500, ints.apply(GRIP_KEY, d.gripKnockbackPercent))),
                    Math.max(1, Math.min(20, ints.apply(SECOND_WIND_HEARTS_KEY, d.secondWindHearts))),
                    Math.max(1, Math.min(10, ints.apply(SECOND_WIND_BELOW_KEY, d.secondWindBelowHearts))),
                    Math.max(4, Math.min(96, ints.apply(NIGHT_WARD_RADIUS_KEY, d.nightWardRadius))),
                    Math.max(0, Math.min(100, ints.apply(NIGHT_WARD_PERCENT_KEY, d.nightWardPercent))),
                    Math.max(1, Math.min(256, ints.apply(GREEN_THUMB_KEY, d.greenThumbUses))),
                    Math.max(1, Math.min(128, ints.apply(LUMBERJACK_KEY, d.lumberjackMaxBlocks))),
                    Math.max(10, Math.min(100, ints.apply(ANGLER_WAIT_KEY, d.anglerWaitPercent))),
                    Math.max(0, Math.min(100, ints.apply(ANGLER_TREASURE_KEY, d.anglerTreasurePercent))),
                    Math.max(1, Math.min(12, ints.apply(MINER_EYE_RADIUS_KEY, d.minerEyeRadius))),
                    Math.max(2, Math.min(120, ints.apply(MINER_EYE_SECONDS_KEY, d.minerEyeSeconds))),
                    Math.max(1, Math.min(60, ints.apply(BURP_KEY, d.burpCooldownSeconds))),
                    Math.max(4, Math.min(48, ints.apply(FOLLOW_KEY, d.followRadius))),
                    Math.max(0, Math.min(1440, ints.apply(WHEAT_HINT_KEY, d.wheatHintMinutes))),
                    Math.max(100, Math.min(1000, ints.apply(WISDOM_MIN_KEY, d.wisdomMinPercent))),
                    Math.max(100, Math.min(1000, ints.apply(WISDOM_MAX_KEY, d.wisdomMaxPercent))),
                    Math.max(1, Math.min(20, ints.apply(GHAST_SHOTS_KEY, d.ghastShots))),
                    Math.max(0, Math.min(60, ints.apply(GHAST_COOLDOWN_KEY, d.ghastCooldownSeconds))),
                    Math.max(1, Math.min(10, ints.apply(BREATH_CHARGES_KEY, d.breathCharges))),
                    Math.max(1, Math.min(30, ints.apply(BREATH_SECONDS_KEY, d.breathSeconds))),
                    Math.max(1, Math.min(8, ints.apply(BREATH_RADIUS_KEY, d.breathRadius))),
                    Math.max(1, Math.min(20, ints.apply(BREATH_DAMAGE_KEY, d.breathDamage))),
                    Math.max(10, Math.min(100, ints.apply(STEALTH_KEY, d.stealthPercent))),
                    Math.max(1, Math.min(10, ints.apply(BLINK_CHARGES_KEY, d.blinkCharges))),
                    Math.max(2, Math.min(32, ints.apply(BLINK_DISTANCE_KEY, d.blinkDistance))),
                    Math.max(1, Math.min(20, ints.apply(WITHER_KEY, d.witherSeconds))),
                    Math.max(2, Math.min(64, ints.apply(RALLY_RADIUS_KEY, d.rallyRadius))),
                    Math.max(1, Math.min(120, ints.apply(RALLY_SECONDS_KEY, d.rallySeconds))),
                    Math.max(0, Math.min(1000, ints.apply(HUD_OFFSET_KEY, d.hudOffset))),
                    Math.max(1, Math.min(10, ints.apply(HUD_LINES_KEY, d.hudLines))),
                    Math.max(5, Math.min(60, ints.apply(SPIDER_KEY, d.spiderClimbHundredths))),
                    Math.max(1, Math.min(64, ints.apply(COOP_CHICKS_KEY, d.coopChicks))),
                    Math.max(2, Math.min(300, ints.apply(COOP_MIN_KEY, d.coopMinSeconds))),
                    Math.max(2, Math.min(300, ints.apply(COOP_MAX_KEY, d.coopMaxSeconds))),
                    Math.max(1, Math.min(200, ints.apply(COOP_CROWD_KEY, d.coopCrowd))),
                    Math.max(1, Math.min(64, ints.apply(FIREWORKS_KEY, d.fireworks))),
                    Math.max(1, Math.min(120, ints.apply(STACK_KEY, d.stackMaxMinutes))),
                    Math.max(500, Math.min(20_000, ints.apply(CHUG_KEY, d.chugMillis))),
                    Math.max(0, Math.min(10, ints.apply(HUD_TOP_KEY, d.hudTopOffset))),
                    side != null && side.trim().equalsIgnoreCase("left"),
                    Math.max(1, Math.min(64, ints.apply(SECRET_MUGS_KEY, d.secretMugs))),
                    Math.max(1, Math.min(32, ints.apply(KEG_KEY, d.kegCount))),
                    Math.max(1, Math.min(120, ints.apply(LAVA_MIN_KEY, d.lavaMinSeconds))),
                    Math.max(1, Math.min(120, ints.apply(LAVA_MAX_KEY, d.lavaMaxSeconds))),
                    Math.max(1, Math.min(30, ints.apply(LAVA_BURN_KEY, d.lavaBurnSeconds))),
                    Math.max(1, Math.min(3, ints.apply(NO_YEAST_KEY, d.noYeastMaxStars))),
                    flags.apply(RESET_ON_DEATH_KEY, d.resetOnDeath),
                    HudRules.Side.parse(side) == null ? d.hudSide : HudRules.Side.parse(side));
        }
    }

    /** Drunkenness tuning: thresholds, miss chance and milk duration. */
    public record Drunk(boolean enabled, DrunkRules.Thresholds thresholds, int missPercent, int milkSeconds) {

        /**
         * Drunkenness keys. The enabled key here is separate from the top-level brewery switch and
         * is read through the flag reader with true as its fallback.
         */
        public static final String ENABLED_KEY = "brewery.drunk.enabled";
        public static final String TIPSY_KEY = "brewery.drunk.tipsy-from";
        public static final String MERRY_KEY = "brewery.drunk.merry-from";
        public static final String TOASTED_KEY = "brewery.drunk.toasted-from";
        public static final String DRUNK_KEY = "brewery.drunk.drunk-from";
        public static final String WASTED_KEY = "brewery.drunk.wasted-from";
        public static final String MISS_KEY = "brewery.drunk.miss-percent";
        public static final String MILK_KEY = "brewery.drunk.milk-seconds";
        public static final int DEFAULT_MILK_SECONDS = 60;

        /**
         * The miss percent 25 repeats the literal fallback used in read, so both must change
         * together.
         */
        public static Drunk defaults() {
            return new Drunk(true, DrunkRules.Thresholds.defaults(),
                    25, DEFAULT_MILK_SECONDS);
        }

        /**
         * The five threshold levels are passed to DrunkRules.Thresholds exactly as read, with no
         * clamping in this method. Only the miss chance (0 to 100) and the milk duration (0 to 600
         * seconds) are bounded here.
         */
        static Drunk read(BiFunction<String, Integer, Integer> ints, BiFunction<String, Boolean, Boolean> flags) {
            // The Thresholds defaults provide the fallback for each of the five levels.
            DrunkRules.Thresholds d = DrunkRules.Thresholds.defaults();
            return new Drunk(flags.apply(ENABLED_KEY, true),
                    new DrunkRules.Thresholds(
                            ints.apply(TIPSY_KEY, d.tipsy()),
                            ints.apply(MERRY_KEY, d.merry()),
                            ints.apply(TOASTED_KEY, d.toasted()),
                            ints.apply(DRUNK_KEY, d.drunk()),
                            ints.apply(WASTED_KEY, d.wasted())),
                    Math.max(0, Math.min(100, ints.apply(MISS_KEY, 25))),
                    Math.max(0, Math.min(600, ints.apply(MILK_KEY, DEFAULT_MILK_SECONDS))));
        }
    }
}

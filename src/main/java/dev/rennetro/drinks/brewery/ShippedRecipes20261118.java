/*
 * Holds the built-in drink recipe table as one static list of ordered string-keyed maps, built
 * once when the class is first initialized. The helper m turns alternating key/value arguments
 * into a map, and is nested to build both the rows and each row's variant entries. Every row
 * carries id, category, aromas, color and liquid, plus either an effects list or a single power
 * name. Optional keys may follow: seconds, step-seconds and variants. Nothing in the class
 * computes anything beyond building this data, so all behaviour comes from whatever code reads
 * ROWS.
 */
package dev.rennetro.drinks.brewery;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Built-in recipe definitions, one config-style map per recipe.
 */
final class ShippedRecipes20261118 {

    /**
     * Private and empty, so no instance can be made from outside the class; the only thing it
     * exposes is the static ROWS table.
     */
    private ShippedRecipes20261118() {
    }

    // Builds an ordered map from alternating key/value arguments.
    private static Map<String, Object> m(Object... kv) {
        // A LinkedHashMap keeps keys in insertion order, so iteration follows the argument order
        // as written: id first, then category, aromas, color, liquid and the rest. Each call
        // returns a new, modifiable map. That means the outer ROWS list cannot be resized, but a
        // caller holding a row or variant map can still change its entries.
        Map<String, Object> out = new LinkedHashMap<>();
        // Reads arguments two at a time, so m("id", "x", "max-quality", 3) puts id=x when i is 0
        // and max-quality=3 when i is 2, then stops at i=4. With no arguments the map is empty. An
        // odd count makes kv[i + 1] throw ArrayIndexOutOfBoundsException, and a non-String key
        // throws ClassCastException. Inside the ROWS initializer either failure becomes an
        // ExceptionInInitializerError for the whole class. A repeated key overwrites the earlier
        // value but keeps its first position.
        for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1]);
        // Every row and every variant is therefore its own map, and no two rows share a nested map
        // object. Integer values such as max-quality 3 or seconds 60 are stored as boxed Integer
        // objects through autoboxing.
        return out;
    }

    /**
     * List.of keeps the rows in the order written here, grouped as normal, then power, then
     * negative, then secret categories, and its result cannot be added to or removed from. Keys
     * are optional per row, so readers must handle an absent seconds, step-seconds or variants
     * entry rather than expect a default here. Effects strings such as "strength+" and "speed:2"
     * are stored verbatim, suffixes included. Aroma lists can be empty (rampart) or repeat an item
     * (the soar variant lists PHANTOM_MEMBRANE twice). A row can have several variants, as abyss
     * has KELP with max-quality 3 and SEAGRASS with 2. Power names are independent of ids: the row
     * abysses uses power "abyss", while a separate row has id "abyss".
     */
    static final List<Map<String, Object>> ROWS = List.of(
        m("id", "rampart", "category", "normal", "aromas", List.of(), "color", "#E8B54A", "liquid", "HONEY_BLOCK",
          "effects", List.of("resistance+"), "variants", List.of(m("aromas", List.of("WHEAT"), "max-quality", 4))),
        m("id", "fury", "category", "normal", "aromas", List.of("SWEET_BERRIES"), "color", "#C0303A", "liquid", "RED_CONCRETE",
          "effects", List.of("strength+"), "variants", List.of(m("aromas", List.of("MELON_SLICE","SWEET_BERRIES"), "max-quality", 3))),
        m("id", "sentinel", "category", "normal", "aromas", List.of("COCOA_BEANS"), "color", "#5A3418", "liquid", "BROWN_CONCRETE",
          "effects", List.of("night_vision", "regeneration"), "variants", List.of(m("aromas", List.of("COCOA_BEANS","WHEAT"), "max-quality", 3))),
        m("id", "lookout", "category", "normal", "aromas", List.of("GLOW_BERRIES"), "color", "#FFB13B", "liquid", "GLOWSTONE",
          "effects", List.of("speed", "night_vision"), "variants", List.of(m("aromas", List.of("GLOW_LICHEN"), "max-quality", 3))),
        m("id", "blaze", "category", "normal", "aromas", List.of("BLAZE_POWDER"), "color", "#F07A1E", "liquid", "MAGMA_BLOCK",
          "effects", List.of("fire_resistance", "strength+"), "variants", List.of(m("aromas", List.of("MAGMA_CREAM"), "max-quality", 3))),
        m("id", "orchard", "category", "normal", "aromas", List.of("APPLE"), "color", "#D98A2B", "liquid", "ORANGE_TERRACOTTA",
          "effects", List.of("health_boost+"), "variants", List.of(m("aromas", List.of("APPLE","SUGAR_CANE"), "max-quality", 3))),
        m("id", "abyss", "category", "normal", "aromas", List.of("DRIED_KELP"), "color", "#2F5E46", "liquid", "DRIED_KELP_BLOCK",
          "effects", List.of("water_breathing","dolphins_grace"), "variants", List.of(m("aromas", List.of("KELP"), "max-quality", 3), m("aromas", List.of("SEAGRASS"), "max-quality", 2))),
        m("id", "feather", "category", "normal", "aromas", List.of("FEATHER"), "color", "#EDE3C0", "liquid", "SMOOTH_SANDSTONE",
          "effects", List.of("slow_falling"), "variants", List.of(m("aromas", List.of("FEATHER","WHEAT"), "max-quality", 3))),
        m("id", "harvest", "category", "normal", "aromas", List.of("PUMPKIN"), "color", "#D9761E", "liquid", "ORANGE_CONCRETE",
          "effects", List.of("absorption+"), "variants", List.of(m("aromas", List.of("CARVED_PUMPKIN"), "max-quality", 4), m("aromas", List.of("PUMPKIN_SEEDS"), "max-quality", 2))),
        m("id", "gallery", "category", "normal", "aromas", List.of("BEETROOT"), "color", "#8E1B3A", "liquid", "NETHER_WART_BLOCK",
          "effects", List.of("haste+"), "variants", List.of(m("aromas", List.of("BEETROOT_SEEDS"), "max-quality", 2))),
        m("id", "burrow", "category", "normal", "aromas", List.of("CARROT"), "color", "#F29B2A", "liquid", "ORANGE_CONCRETE_POWDER",
          "effects", List.of("jump_boost"), "variants", List.of(m("aromas", List.of("POTATO"), "max-quality", 3))),
        m("id", "freshness", "category", "normal", "aromas", List.of("MELON_SLICE"), "color", "#E8607A", "liquid", "PINK_CONCRETE",
          "effects", List.of("saturation"), "seconds", 20, "step-seconds", 10, "variants", List.of(m("aromas", List.of("MELON"), "max-quality", 3))),
        m("id", "black_honey", "category", "normal", "aromas", List.of("COCOA_BEANS","SWEET_BERRIES"), "color", "#3B1A12", "liquid", "BLACK_TERRACOTTA",
          "effects", List.of("strength", "regeneration"), "variants", List.of(m("aromas", List.of("COCOA_BEANS","MELON_SLICE"), "max-quality", 3))),
        m("id", "storm", "category", "normal", "aromas", List.of("FEATHER","GLOW_BERRIES"), "color", "#7E8EA6", "liquid", "LIGHT_BLUE_TERRACOTTA",
          "effects", List.of("speed:2", "jump_boost"), "variants", List.of(m("aromas", List.of("FEATHER","GLOW_LICHEN"), "max-quality", 3))),
        m("id", "forge", "category", "normal", "aromas", List.of("BLAZE_POWDER","DRIED_KELP"), "color", "#A8552E", "liquid", "TERRACOTTA",
          "effects", List.of("fire_resistance", "water_breathing"), "variants", List.of(m("aromas", List.of("BLAZE_POWDER","KELP"), "max-quality", 3))),
        m("id", "autumn", "category", "normal", "aromas", List.of("APPLE","PUMPKIN"), "color", "#C4661F", "liquid", "RED_TERRACOTTA",
          "effects", List.of("health_boost", "absorption"), "variants", List.of(m("aromas", List.of("APPLE","CARVED_PUMPKIN"), "max-quality", 3))),
        m("id", "deep_gallery", "category", "normal", "aromas", List.of("BEETROOT","REDSTONE"), "color", "#6E1020", "liquid", "CRIMSON_NYLIUM",
          "effects", List.of("haste:2", "night_vision"), "variants", List.of(m("aromas", List.of("BEETROOT","GLOWSTONE_DUST"), "max-quality", 3))),
        m("id", "surf", "category", "normal", "aromas", List.of("DRIED_KELP","FEATHER"), "color", "#5E9C8F", "liquid", "CYAN_TERRACOTTA",
          "effects", List.of("water_breathing", "slow_falling"), "variants", List.of(m("aromas", List.of("FEATHER","KELP"), "max-quality", 3))),
        m("id", "feast", "category", "normal", "aromas", List.of("CARROT","MELON_SLICE"), "color", "#E07A4A", "liquid", "PINK_TERRACOTTA",
          "effects", List.of("saturation", "regeneration"), "seconds", 20, "step-seconds", 10, "variants", List.of(m("aromas", List.of("CARROT","MELON"), "max-quality", 3))),
        m("id", "hunt", "category", "normal", "aromas", List.of("CARROT","SWEET_BERRIES"), "color", "#B0452C", "liquid", "RED_NETHER_BRICKS",
          "effects", List.of("jump_boost", "strength"), "variants", List.of(m("aromas", List.of("POTATO","SWEET_BERRIES"), "max-quality", 3))),
        m("id", "dawn", "category", "normal", "aromas", List.of("APPLE","GLOW_BERRIES"), "color", "#F6C76A", "liquid", "YELLOW_TERRACOTTA",
          "effects", List.of("night_vision", "health_boost"), "variants", List.of(m("aromas", List.of("APPLE","GLOW_LICHEN"), "max-quality", 3))),
        m("id", "fortune", "category", "normal", "aromas", List.of("APPLE","LAPIS_LAZULI"), "color", "#2E5BD8", "liquid", "LAPIS_BLOCK",
          "effects", List.of("luck+"), "variants", List.of(m("aromas", List.of("APPLE","EMERALD"), "max-quality", 3))),
        m("id", "frost", "category", "normal", "aromas", List.of("SNOWBALL"), "color", "#A8E4FF", "liquid", "PACKED_ICE",
          "power", "frost"),
        m("id", "watch_echo", "category", "normal", "aromas", List.of("BONE","FEATHER"), "color", "#C9B98A", "liquid", "BONE_BLOCK",
          "power", "alert"),
        m("id", "iron_grip", "category", "normal", "aromas", List.of("IRON_NUGGET","WHEAT"), "color", "#C7C9CC", "liquid", "IRON_BLOCK",
          "power", "grip"),
        m("id", "second_wind", "category", "normal", "aromas", List.of("APPLE","SWEET_BERRIES"), "color", "#FF7FA0", "liquid", "PINK_WOOL",
          "power", "second_wind"),
        m("id", "night_ward", "category", "normal", "aromas", List.of("GLOWSTONE_DUST"), "color", "#2B2F5C", "liquid", "BLUE_TERRACOTTA",
          "power", "night_ward"),
        m("id", "green_thumb", "category", "normal", "aromas", List.of("BONE_MEAL","WHEAT_SEEDS"), "color", "#6FA83C", "liquid", "MOSS_BLOCK",
          "power", "green_thumb"),
        m("id", "lumberjack", "category", "normal", "aromas", List.of("APPLE","STICK"), "color", "#7A5230", "liquid", "STRIPPED_OAK_LOG",
          "power", "lumberjack"),
        m("id", "angler", "category", "normal", "aromas", List.of("COD"), "color", "#4F7FA8", "liquid", "PRISMARINE",
          "power", "angler"),
        m("id", "miner_eye", "category", "normal", "aromas", List.of("COAL"), "color", "#3A3D4A", "liquid", "COAL_BLOCK",
          "power", "miner_eye"),
        m("id", "balloon", "category", "normal", "aromas", List.of("FEATHER","SLIME_BALL"), "color", "#F2A6C8", "liquid", "PINK_CONCRETE_POWDER",
          "power", "balloon"),
        m("id", "giant_voice", "category", "normal", "aromas", List.of("PAPER"), "color", "#D9C27A", "liquid", "SANDSTONE",
          "power", "giant_voice"),
        m("id", "dragon_burp", "category", "normal", "aromas", List.of("BLAZE_POWDER","COAL"), "color", "#C0391B", "liquid", "MAGMA_BLOCK",
          "power", "dragon_burp"),
        m("id", "black_cat", "category", "normal", "aromas", List.of("COD","STRING"), "color", "#120E18", "liquid", "BLACK_CONCRETE",
          "power", "black_cat"),
        m("id", "dance", "category", "normal", "aromas", List.of("APPLE","NOTE_BLOCK"), "color", "#FFE14D", "liquid", "YELLOW_CONCRETE",
          "power", "dance"),
        m("id", "coop", "category", "normal", "aromas", List.of("EGG","WHEAT_SEEDS"), "color", "#FFF0B8", "liquid", "HAY_BLOCK",
          "power", "coop", "seconds", 60, "step-seconds", 15),
        m("id", "fireworks", "category", "normal", "aromas", List.of("FIREWORK_STAR"), "color", "#FF2E63", "liquid", "PINK_CONCRETE",
          "power", "fireworks", "seconds", 60, "step-seconds", 15),
        m("id", "pumpkin_head", "category", "normal", "aromas", List.of("JACK_O_LANTERN"), "color", "#FF8A00", "liquid", "JACK_O_LANTERN",
          "power", "pumpkin_head", "seconds", 120, "step-seconds", 30),
        m("id", "soar", "category", "power", "aromas", List.of("FEATHER","PHANTOM_MEMBRANE"), "color", "#A7B6F5", "liquid", "LIGHT_BLUE_CONCRETE",
          "power", "flight", "seconds", 20, "step-seconds", 2, "variants", List.of(m("aromas", List.of("PHANTOM_MEMBRANE","PHANTOM_MEMBRANE"), "max-quality", 3))),
        m("id", "watcher", "category", "power", "aromas", List.of("AMETHYST_SHARD","GLOW_BERRIES"), "color", "#9A5CC6", "liquid", "AMETHYST_BLOCK",
          "power", "watch", "seconds", 30, "step-seconds", 5),
        m("id", "magnet", "category", "power", "aromas", List.of("IRON_INGOT","REDSTONE"), "color", "#B0B4BA", "liquid", "IRON_BLOCK",
          "power", "magnet", "seconds", 60, "step-seconds", 10, "variants", List.of(m("aromas", List.of("COMPASS"), "max-quality", 3))),
        m("id", "leap", "category", "power", "aromas", List.of("FEATHER","RABBIT_FOOT"), "color", "#7FCC3A", "liquid", "SLIME_BLOCK",
          "power", "leap", "seconds", 30, "step-seconds", 5, "variants", List.of(m("aromas", List.of("RABBIT_FOOT","SLIME_BALL"), "max-quality", 3))),
        m("id", "colossus", "category", "power", "aromas", List.of("BONE_MEAL","PUMPKIN"), "color", "#D9CFAE", "liquid", "BONE_BLOCK",
          "power", "giant", "seconds", 60, "step-seconds", 10),
        m("id", "sprite", "category", "power", "aromas", List.of("FEATHER","SWEET_BERRIES"), "color", "#7FB069", "liquid", "MOSS_BLOCK",
          "power", "tiny", "seconds", 60, "step-seconds", 10),
        m("id", "truce", "category", "power", "aromas", List.of("AMETHYST_SHARD","POPPY"), "color", "#E04A5A", "liquid", "RED_WOOL",
          "power", "truce", "seconds", 30, "step-seconds", 5),
        m("id", "wisdom", "category", "power", "aromas", List.of("EXPERIENCE_BOTTLE","LAPIS_LAZULI"), "color", "#C8FF3C", "liquid", "LIME_CONCRETE",
          "power", "wisdom", "seconds", 120, "step-seconds", 30),
        m("id", "ghast_tear", "category", "power", "aromas", List.of("BLAZE_POWDER","GHAST_TEAR"), "color", "#E6EEF5", "liquid", "WHITE_CONCRETE",
          "power", "ghast", "seconds", 30, "step-seconds", 5),
        m("id", "dragon_breath", "category", "power", "aromas", List.of("CHORUS_FRUIT","DRAGON_BREATH"), "color", "#D24DFF", "liquid", "PURPLE_CONCRETE",
          "power", "dragon_breath", "seconds", 60, "step-seconds", 10),
        m("id", "abysses", "category", "power", "aromas", List.of("HEART_OF_THE_SEA","NAUTILUS_SHELL"), "color", "#128C9E", "liquid", "BLUE_CONCRETE",
          "power", "abyss", "seconds", 180, "step-seconds", 30),
        m("id", "stealth", "category", "power", "aromas", List.of("BLACK_WOOL","ECHO_SHARD"), "color", "#0A2E3F", "liquid", "SCULK",
          "power", "stealth", "seconds", 90, "step-seconds", 15),
        m("id", "shell", "category", "power", "aromas", List.of("OBSIDIAN","SHULKER_SHELL"), "color", "#9B6A9B", "liquid", "PURPUR_BLOCK",
          "power", "shell", "seconds", 120, "step-seconds", 20),
        m("id", "gust", "category", "power", "aromas", List.of("BREEZE_ROD","FEATHER"), "color", "#D2F2E4", "liquid", "WHITE_WOOL",
          "power", "gust", "seconds", 60, "step-seconds", 10),
        m("id", "blink", "category", "power", "aromas", List.of("AMETHYST_SHARD","ENDER_PEARL"), "color", "#0F6B5C", "liquid", "WARPED_WART_BLOCK",
          "power", "blink", "seconds", 60, "step-seconds", 10),
        m("id", "withering", "category", "power", "aromas", List.of("BONE","WITHER_ROSE"), "color", "#3B3B3B", "liquid", "BLACK_CONCRETE",
          "power", "wither", "seconds", 60, "step-seconds", 10),
        m("id", "rally", "category", "power", "aromas", List.of("GOAT_HORN","GOLD_INGOT"), "color", "#D9A441", "liquid", "GOLD_BLOCK",
          "power", "rally", "seconds", 30, "step-seconds", 5),
        m("id", "spider", "category", "power", "aromas", List.of("COBWEB","SPIDER_EYE"), "color", "#A3122A", "liquid", "COBWEB",
          "power", "spider", "seconds", 60, "step-seconds", 15),
        m("id", "rotgut", "category", "negative", "aromas", List.of("SPIDER_EYE"), "color", "#6B8E23", "liquid", "GREEN_TERRACOTTA",
          "effects", List.of("nausea", "hunger"), "seconds", 30, "step-seconds", 0, "variants", List.of(m("aromas", List.of("POISONOUS_POTATO"), "max-quality", 3))),
        m("id", "sludge", "category", "negative", "aromas", List.of("ROTTEN_FLESH"), "color", "#5B4A2F", "liquid", "MUD",
          "effects", List.of("slowness", "hunger"), "seconds", 45, "step-seconds", 0, "variants", List.of(m("aromas", List.of("SLIME_BALL"), "max-quality", 3))),
        m("id", "lead", "category", "negative", "aromas", List.of("GUNPOWDER"), "color", "#55585C", "liquid", "GRAY_CONCRETE",
          "effects", List.of("mining_fatigue"), "seconds", 60, "step-seconds", 0),
        m("id", "mirage", "category", "negative", "aromas", List.of("RED_MUSHROOM"), "color", "#B03A48", "liquid", "RED_MUSHROOM_BLOCK",
          "effects", List.of("blindness"), "seconds", 8, "step-seconds", 0),
        m("id", "dregs", "category", "negative", "aromas", List.of("BONE"), "color", "#CFC6A8", "liquid", "CALCITE",
          "effects", List.of("weakness"), "seconds", 45, "step-seconds", 0),
        m("id", "omen", "category", "negative", "aromas", List.of("EMERALD","GUNPOWDER"), "color", "#1F3B2A", "liquid", "EMERALD_BLOCK",
          "effects", List.of("bad_omen"), "seconds", 300, "step-seconds", 0),
        m("id", "delirium", "category", "negative", "aromas", List.of("GLOW_LICHEN","RED_MUSHROOM"), "color", "#FF3CC7", "liquid", "PURPLE_CONCRETE_POWDER",
          "power", "delirium", "seconds", 60, "step-seconds", 0),
        m("id", "lead_feet", "category", "negative", "aromas", List.of("IRON_NUGGET","ROTTEN_FLESH"), "color", "#4A4E54", "liquid", "IRON_BLOCK",
          "power", "lead_feet", "seconds", 30, "step-seconds", 0),
        m("id", "slippery", "category", "negative", "aromas", List.of("SLIME_BALL","SPIDER_EYE"), "color", "#8FD18F", "liquid", "SLIME_BLOCK",
          "power", "slippery", "seconds", 45, "step-seconds", 0),
        m("id", "mad_compass", "category", "negative", "aromas", List.of("COMPASS","SPIDER_EYE"), "color", "#B5651D", "liquid", "COPPER_BLOCK",
          "power", "mad_compass", "seconds", 60, "step-seconds", 0),
        m("id", "powder_keg", "category", "negative", "aromas", List.of("TNT"), "color", "#8B1A1A", "liquid", "RED_TERRACOTTA",
          "power", "powder_keg", "seconds", 60, "step-seconds", 0),
        m("id", "chicken_magnet", "category", "negative", "aromas", List.of("WHEAT_SEEDS"), "color", "#E6CFA0", "liquid", "WHITE_WOOL",
          "power", "chicken_magnet", "seconds", 60, "step-seconds", 0),
        m("id", "fanfare", "category", "secret", "aromas", List.of("NOTE_BLOCK"), "color", "#F2C14E", "liquid", "NOTE_BLOCK",
          "power", "fanfare", "seconds", 120, "step-seconds", 30),
        m("id", "bawler", "category", "secret", "aromas", List.of("GUNPOWDER","PAPER"), "color", "#D9483B", "liquid", "RED_GLAZED_TERRACOTTA",
          "power", "shout", "seconds", 120, "step-seconds", 30),
        m("id", "hiccup", "category", "secret", "aromas", List.of("KELP","SUGAR_CANE"), "color", "#B6E3A1", "liquid", "LIME_CONCRETE_POWDER",
          "power", "hiccup", "seconds", 120, "step-seconds", 30),
        m("id", "echo", "category", "secret", "aromas", List.of("AMETHYST_SHARD"), "color", "#5C4B8A", "liquid", "PURPLE_CONCRETE",
          "power", "echo", "seconds", 120, "step-seconds", 30),
        m("id", "cloud", "category", "secret", "aromas", List.of("FEATHER","WHITE_WOOL"), "color", "#FFFFFF", "liquid", "WHITE_WOOL",
          "power", "cloud", "seconds", 120, "step-seconds", 30),
        m("id", "rainbow", "category", "secret", "aromas", List.of("DANDELION","POPPY"), "color", "#E85DA8", "liquid", "PINK_GLAZED_TERRACOTTA",
          "power", "rainbow", "seconds", 120, "step-seconds", 30),
        m("id", "merchant", "category", "secret", "aromas", List.of("EMERALD","WHEAT"), "color", "#3E8E41", "liquid", "EMERALD_BLOCK",
          "power", "merchant", "seconds", 120, "step-seconds", 30)
    );
}

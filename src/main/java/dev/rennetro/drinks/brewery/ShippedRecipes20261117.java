/*
 * Holds the brewery's shipped recipe table as plain nested Java collections. A private helper
 * turns alternating key/value arguments into an ordered map, and the static list ROWS is built
 * from those maps once, when the class is initialised. Each row is keyed by strings such as id,
 * category, aromas, color and liquid, plus either an effects list or a power name, with optional
 * seconds, step-seconds and variants entries. Variants are themselves maps built by the same
 * helper, holding an aromas list and a max-quality number, so the data nests as list of maps of
 * lists of maps.
 */
package dev.rennetro.drinks.brewery;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shipped recipe rows. Each row maps recipe config keys to their values.
 */
final class ShippedRecipes20261117 {
    /**
     * The private constructor keeps the class from being instantiated, since it only carries
     * static data and a static helper.
     */
    private ShippedRecipes20261117(){}

    // Builds an insertion-ordered map from alternating key/value arguments.
    private static Map<String,Object> m(Object... kv){
        // LinkedHashMap keeps keys in the order they are passed, so iterating a row yields id,
        // category, aromas and the rest exactly as written; unlike Map.of it also accepts null
        // values.
        Map<String,Object> out=new LinkedHashMap<>();
        // Arguments are read in pairs, with the even index as key and the odd index as value, so
        // m("id","x","max-quality",3) gives {id=x, max-quality=3} and m() gives an empty map. An
        // odd argument count makes kv[i+1] throw ArrayIndexOutOfBoundsException, and a non-String
        // key throws ClassCastException; either one, raised while ROWS is built, surfaces as
        // ExceptionInInitializerError on first use of the class. A repeated key keeps its first
        // position but takes the later value.
        for(int i=0;i<kv.length;i+=2)out.put((String)kv[i],kv[i+1]);
        // The returned map is a fresh, mutable LinkedHashMap for each call, so no two rows or
        // variants share a map instance.
        return out;
    }

    static final List<Map<String,Object>> ROWS=List.of(
        m("id","rampart","category","normal","aromas",List.of(),"color","#E8B54A","liquid","HONEY_BLOCK",
            "effects",List.of("resistance+"),
            "variants",List.of(m("aromas",List.of("WHEAT"),"max-quality",4))),
        m("id","fury","category","normal","aromas",List.of("SWEET_BERRIES"),"color","#C0303A","liquid","RED_CONCRETE",
            "effects",List.of("strength+"),
            "variants",List.of(m("aromas",List.of("MELON_SLICE","SWEET_BERRIES"),"max-quality",3))),
        m("id","sentinel","category","normal","aromas",List.of("COCOA_BEANS"),"color","#5A3418","liquid","BROWN_CONCRETE",
            "effects",List.of("night_vision","regeneration"),
            "variants",List.of(m("aromas",List.of("COCOA_BEANS","WHEAT"),"max-quality",3))),
        m("id","lookout","category","normal","aromas",List.of("GLOW_BERRIES"),"color","#F4E98C","liquid","GLOWSTONE",
            "effects",List.of("speed","night_vision"),
            "variants",List.of(m("aromas",List.of("GLOW_LICHEN"),"max-quality",3))),
        m("id","blaze","category","normal","aromas",List.of("BLAZE_POWDER"),"color","#F07A1E","liquid","MAGMA_BLOCK",
            "effects",List.of("fire_resistance","strength+"),
            "variants",List.of(m("aromas",List.of("MAGMA_CREAM"),"max-quality",3))),
        m("id","orchard","category","normal","aromas",List.of("APPLE"),"color","#D98A2B","liquid","ORANGE_TERRACOTTA",
            "effects",List.of("health_boost+"),
            "variants",List.of(m("aromas",List.of("APPLE","SUGAR_CANE"),"max-quality",3))),
        m("id","abyss","category","normal","aromas",List.of("DRIED_KELP"),"color","#2F5E46","liquid","DRIED_KELP_BLOCK",
            "effects",List.of("water_breathing","dolphins_grace"),
            "variants",List.of(m("aromas",List.of("KELP"),"max-quality",3),m("aromas",List.of("SEAGRASS"),"max-quality",2))),
        m("id","feather","category","normal","aromas",List.of("FEATHER"),"color","#EDE3C0","liquid","SMOOTH_SANDSTONE",
            "effects",List.of("slow_falling"),
            "variants",List.of(m("aromas",List.of("FEATHER","WHEAT"),"max-quality",3))),
        m("id","harvest","category","normal","aromas",List.of("PUMPKIN"),"color","#D9761E","liquid","ORANGE_CONCRETE",
            "effects",List.of("absorption+"),
            "variants",List.of(m("aromas",List.of("CARVED_PUMPKIN"),"max-quality",4),m("aromas",List.of("PUMPKIN_SEEDS"),"max-quality",2))),
        m("id","gallery","category","normal","aromas",List.of("BEETROOT"),"color","#8E1B3A","liquid","NETHER_WART_BLOCK",
            "effects",List.of("haste+"),
            "variants",List.of(m("aromas",List.of("BEETROOT_SEEDS"),"max-quality",2))),
        m("id","burrow","category","normal","aromas",List.of("CARROT"),"color","#F29B2A","liquid","ORANGE_CONCRETE_POWDER",
            "effects",List.of("jump_boost"),
            "variants",List.of(m("aromas",List.of("POTATO"),"max-quality",3))),
        m("id","freshness","category","normal","aromas",List.of("MELON_SLICE"),"color","#E8607A","liquid","PINK_CONCRETE",
            "effects",List.of("saturation"),"seconds",20,"step-seconds",10,
            "variants",List.of(m("aromas",List.of("MELON"),"max-quality",3))),
        m("id","black_honey","category","normal","aromas",List.of("COCOA_BEANS","SWEET_BERRIES"),"color","#3B1A12","liquid","BLACK_TERRACOTTA",
            "effects",List.of("strength","regeneration"),
            "variants",List.of(m("aromas",List.of("COCOA_BEANS","MELON_SLICE"),"max-quality",3))),
        m("id","storm","category","normal","aromas",List.of("FEATHER","GLOW_BERRIES"),"color","#7E8EA6","liquid","LIGHT_BLUE_TERRACOTTA",
            "effects",List.of("speed:2","jump_boost"),
            "variants",List.of(m("aromas",List.of("FEATHER","GLOW_LICHEN"),"max-quality",3))),
        m("id","forge","category","normal","aromas",List.of("BLAZE_POWDER","DRIED_KELP"),"color","#A8552E","liquid","TERRACOTTA",
            "effects",List.of("fire_resistance","water_breathing"),
            "variants",List.of(m("aromas",List.of("BLAZE_POWDER","KELP"),"max-quality",3))),
        m("id","autumn","category","normal","aromas",List.of("APPLE","PUMPKIN"),"color","#C4661F","liquid","RED_TERRACOTTA",
            "effects",List.of("health_boost","absorption"),
            "variants",List.of(m("aromas",List.of("APPLE","CARVED_PUMPKIN"),"max-quality",3))),
        m("id","deep_gallery","category","normal","aromas",List.of("BEETROOT","REDSTONE"),"color","#6E1020","liquid","CRIMSON_NYLIUM",
            "effects",List.of("haste:2","night_vision"),
            "variants",List.of(m("aromas",List.of("BEETROOT","GLOWSTONE_DUST"),"max-quality",3))),
        m("id","surf","category","normal","aromas",List.of("DRIED_KELP","FEATHER"),"color","#5E9C8F","liquid","CYAN_TERRACOTTA",
            "effects",List.of("water_breathing","slow_falling"),
            "variants",List.of(m("aromas",List.of("FEATHER","KELP"),"max-quality",3))),
        m("id","feast","category","normal","aromas",List.of("CARROT","MELON_SLICE"),"color","#E07A4A","liquid","PINK_TERRACOTTA",
            "effects",List.of("saturation","regeneration"),"seconds",20,"step-seconds",10,
            "variants",List.of(m("aromas",List.of("CARROT","MELON"),"max-quality",3))),
        m("id","hunt","category","normal","aromas",List.of("CARROT","SWEET_BERRIES"),"color","#B0452C","liquid","RED_NETHER_BRICKS",
            "effects",List.of("jump_boost","strength"),
            "variants",List.of(m("aromas",List.of("POTATO","SWEET_BERRIES"),"max-quality",3))),
        m("id","dawn","category","normal","aromas",List.of("APPLE","GLOW_BERRIES"),"color","#F6C76A","liquid","YELLOW_TERRACOTTA",
            "effects",List.of("night_vision","health_boost"),
            "variants",List.of(m("aromas",List.of("APPLE","GLOW_LICHEN"),"max-quality",3))),
        m("id","fortune","category","normal","aromas",List.of("APPLE","LAPIS_LAZULI"),"color","#2E5BD8","liquid","LAPIS_BLOCK",
            "effects",List.of("luck+"),
            "variants",List.of(m("aromas",List.of("APPLE","EMERALD"),"max-quality",3))),
        m("id","soar","category","power","aromas",List.of("FEATHER","PHANTOM_MEMBRANE"),"color","#9FC4F0","liquid","LIGHT_BLUE_CONCRETE",
            "power","flight","seconds",20,"step-seconds",2,
            "variants",List.of(m("aromas",List.of("PHANTOM_MEMBRANE","PHANTOM_MEMBRANE"),"max-quality",3))),
        m("id","watcher","category","power","aromas",List.of("AMETHYST_SHARD","GLOW_BERRIES"),"color","#9A5CC6","liquid","AMETHYST_BLOCK",
            "power","watch","seconds",30,"step-seconds",5),
        m("id","magnet","category","power","aromas",List.of("IRON_INGOT","REDSTONE"),"color","#B0B4BA","liquid","IRON_BLOCK",
            "power","magnet","seconds",60,"step-seconds",10,
            "variants",List.of(m("aromas",List.of("COMPASS"),"max-quality",3))),
        m("id","leap","category","power","aromas",List.of("FEATHER","RABBIT_FOOT"),"color","#7FCC3A","liquid","SLIME_BLOCK",
            "power","leap","seconds",30,"step-seconds",5,
            "variants",List.of(m("aromas",List.of("RABBIT_FOOT","SLIME_BALL"),"max-quality",3))),
        m("id","colossus","category","power","aromas",List.of("BONE_MEAL","PUMPKIN"),"color","#E6DFC8","liquid","BONE_BLOCK",
            "power","giant","seconds",60,"step-seconds",10),
        m("id","sprite","category","power","aromas",List.of("FEATHER","SWEET_BERRIES"),"color","#7FB069","liquid","MOSS_BLOCK",
            "power","tiny","seconds",60,"step-seconds",10),
        m("id","truce","category","power","aromas",List.of("AMETHYST_SHARD","POPPY"),"color","#E04A5A","liquid","RED_WOOL",
            "power","truce","seconds",30,"step-seconds",5),
        m("id","rotgut","category","negative","aromas",List.of("SPIDER_EYE"),"color","#6B8E23","liquid","GREEN_TERRACOTTA",
            "effects",List.of("nausea","hunger"),"seconds",30,"step-seconds",0,
            "variants",List.of(m("aromas",List.of("POISONOUS_POTATO"),"max-quality",3))),
        m("id","sludge","category","negative","aromas",List.of("ROTTEN_FLESH"),"color","#5B4A2F","liquid","MUD",
            "effects",List.of("slowness","hunger"),"seconds",45,"step-seconds",0,
            "variants",List.of(m("aromas",List.of("SLIME_BALL"),"max-quality",3))),
        m("id","lead","category","negative","aromas",List.of("GUNPOWDER"),"color","#55585C","liquid","GRAY_CONCRETE",
            "effects",List.of("mining_fatigue"),"seconds",60,"step-seconds",0),
        m("id","mirage","category","negative","aromas",List.of("RED_MUSHROOM"),"color","#B03A48","liquid","RED_MUSHROOM_BLOCK",
            "effects",List.of("blindness"),"seconds",8,"step-seconds",0),
        m("id","dregs","category","negative","aromas",List.of("BONE"),"color","#CFC6A8","liquid","CALCITE",
            "effects",List.of("weakness"),"seconds",45,"step-seconds",0),
        m("id","omen","category","negative","aromas",List.of("EMERALD","GUNPOWDER"),"color","#1F3B2A","liquid","EMERALD_BLOCK",
            "effects",List.of("bad_omen"),"seconds",300,"step-seconds",0),
        m("id","fanfare","category","secret","aromas",List.of("NOTE_BLOCK"),"color","#F2C14E","liquid","NOTE_BLOCK",
            "power","fanfare","seconds",120,"step-seconds",30),
        m("id","bawler","category","secret","aromas",List.of("GUNPOWDER","PAPER"),"color","#D9483B","liquid","RED_GLAZED_TERRACOTTA",
            "power","shout","seconds",120,"step-seconds",30),
        m("id","hiccup","category","secret","aromas",List.of("KELP","SUGAR_CANE"),"color","#B6E3A1","liquid","LIME_CONCRETE_POWDER",
            "power","hiccup","seconds",120,"step-seconds",30),
        m("id","echo","category","secret","aromas",List.of("AMETHYST_SHARD"),"color","#5C4B8A","liquid","PURPLE_CONCRETE",
            "power","echo","seconds",120,"step-seconds",30),
        m("id","cloud","category","secret","aromas",List.of("FEATHER","WHITE_WOOL"),"color","#F4F4F4","liquid","WHITE_WOOL",
            "power","cloud","seconds",120,"step-seconds",30),
        m("id","rainbow","category","secret","aromas",List.of("DANDELION","POPPY"),"color","#E85DA8","liquid","PINK_GLAZED_TERRACOTTA",
            "power","rainbow","seconds",120,"step-seconds",30),
        m("id","merchant","category","secret","aromas",List.of("EMERALD","WHEAT"),"color","#3E8E41","liquid","EMERALD_BLOCK",
            "power","merchant","seconds",120,"step-seconds",30)
    );
}

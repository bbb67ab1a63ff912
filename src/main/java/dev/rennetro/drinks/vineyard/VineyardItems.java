/*
 * Builds and reads back the vineyard's custom items by writing their data into each item's
 * PersistentDataContainer under plugin-namespaced keys, so a stack can later be recognised and
 * rebuilt from those values. Grapes, bottles and cellar tokens share the terroir key. Bottles and
 * tokens share the whole wine record written by writeWine, and a token differs only by the extra
 * cellar key. Bottle rendering depends on the settings passed to use, which pick the age tier and
 * so the name, glint and pack look. The localisation half maps enum values to message keys
 * resolved for each reader.
 */
package dev.rennetro.drinks.vineyard;

import dev.rennetro.drinks.brewery.DrinkText;
import dev.rennetro.drinks.look.DrinkLook;
import dev.rennetro.drinks.text.DrinkMessages;

import java.time.ZoneId;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * The vineyard's item codec: grapes, wine bottles, cellar tokens and the baton, written to and read back from
 * persistent data; it also recognises the brew-master stick.
 */
public final class VineyardItems {

    private final DrinkMessages messages;
    private final WineText text;
    private final Logger logger;

    /**
     * Each key is namespaced by the plugin; changing one of the key strings would leave data
     * already on items unreadable, because has() and the readers look up only these keys.
     */
    private final NamespacedKey grapeKey;
    private final NamespacedKey varietyKey;
    private final NamespacedKey maturityKey;
    private final NamespacedKey terroirKey;
    private final NamespacedKey harvestedKey;
    private final NamespacedKey harvesterKey;
    private final NamespacedKey wineKey;
    private final NamespacedKey starsKey;
    private final NamespacedKey vintageKey;
    private final NamespacedKey sipsKey;
    private final NamespacedKey vintnerKey;
    private final NamespacedKey agedKey;
    private final NamespacedKey defectKey;
    private final NamespacedKey cellarKey;
    private final NamespacedKey batonKey;
    private final NamespacedKey brewStickKey;

    /**
     * Starts at the defaults, so bottles built before use is called still get an age tier.
     */
    private VineyardSettings settings = VineyardSettings.defaults();

    public VineyardItems(final Plugin plugin, final DrinkMessages messages) {
        this.messages = messages;
        // WineText gets a test that treats a key as missing when msg hands back the key itself
        // unchanged.
        this.text = new WineText(
                DrinkText.of(messages),
                key -> !key.equals(messages.msg(key)));
        this.logger = plugin.getLogger();
        this.grapeKey = new NamespacedKey(plugin, "vine_grape");
        this.varietyKey = new NamespacedKey(plugin, "vine_variety");
        this.maturityKey = new NamespacedKey(plugin, "vine_maturity");
        this.terroirKey = new NamespacedKey(plugin, "vine_terroir");
        this.harvestedKey = new NamespacedKey(plugin, "vine_harvested");
        this.harvesterKey = new NamespacedKey(plugin, "vine_harvester");
        this.wineKey = new NamespacedKey(plugin, "wine_kind");
        this.starsKey = new NamespacedKey(plugin, "wine_stars");
        this.vintageKey = new NamespacedKey(plugin, "wine_vintage");
        this.sipsKey = new NamespacedKey(plugin, "wine_sips");
        this.vintnerKey = new NamespacedKey(plugin, "wine_vintner");
        this.agedKey = new NamespacedKey(plugin, "wine_aged");
        this.defectKey = new NamespacedKey(plugin, "wine_defect");
        this.cellarKey = new NamespacedKey(plugin, "wine_cellar");
        this.batonKey = new NamespacedKey(plugin, "vine_baton");
        this.brewStickKey = new NamespacedKey(plugin, "brew_master_stick");
    }

    void use(final VineyardSettings s) {
        // A null argument restores the defaults, so settings is never null.
        this.settings = s == null ? VineyardSettings.defaults() : s;
    }

    /** A harvested grape stack: sweet berries carrying the grape's data, dressed with a vanilla model and the pack. */
    public ItemStack grape(final Grapes.Grape g, final int amount, final Player reader) {
        // The amount is clamped to at least one, so 0 or -3 yields a single berry.
        final ItemStack stack = new ItemStack(Material.SWEET_BERRIES, Math.max(1, amount));
        final ItemMeta meta = stack.getItemMeta();
        final PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // This marker byte alone is what isGrape checks; the other fields matter only when
        // reading.
        pdc.set(grapeKey, PersistentDataType.BYTE, (byte) 1);
        pdc.set(varietyKey, PersistentDataType.STRING, g.variety().id());
        pdc.set(maturityKey, PersistentDataType.STRING, g.maturity().id());
        pdc.set(terroirKey, PersistentDataType.STRING, g.terroir().id());
        pdc.set(harvestedKey, PersistentDataType.LONG, g.harvested());
        // The harvester is optional, and readGrape then returns null for it.
        if (g.harvester() != null) {
            pdc.set(harvesterKey, PersistentDataType.STRING, g.harvester());
        }
        meta.displayName(text.grapeName(g));
        // Dates in the lore use the server's default time zone, whatever the reader's.
        meta.lore(text.grapeLore(g, ZoneId.systemDefault()));
        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        stack.setItemMeta(meta);
        // The vanilla model is set first, and VineyardPack.grape then gets the finished stack and
        // returns the one handed out.
        DrinkLook.vanillaModel(
                stack,
                "minecraft:" + grapeModel(g.variety(), g.maturity()),
                logger);
        return VineyardPack.grape(stack, g.maturity(), g.variety(), g.terroir(), logger);
    }

    /** The vanilla item model for each grape state — sour as a slime ball, raisin as cocoa beans. */
    public static String grapeModel(VineCycle.Variety variety, VineCycle.Maturity maturity) {
        // Maturity wins over variety: a sour or raisin grape looks the same whether red or white,
        // and only other maturities split on variety.
        if (maturity == VineCycle.Maturity.SOUR) {
            return "slime_ball";
        }
        if (maturity == VineCycle.Maturity.RAISIN) {
            return "cocoa_beans";
        }
        return variety == VineCycle.Variety.WHITE ? "glow_berries" : "sweet_berries";
    }

    public boolean isGrape(final ItemStack stack) {
        return has(stack, grapeKey);
    }

    public Grapes.Grape readGrape(final ItemStack stack) {
        if (!isGrape(stack)) {
            return null;
        }
        final PersistentDataContainer pdc = stack.getItemMeta().getPersistentDataContainer();
        // If the variety, maturity or terroir id does not resolve, the whole grape reads as null,
        // while a missing harvest time reads as 0.
        final VineCycle.Variety v = VineCycle.Variety.byId(pdc.get(varietyKey, PersistentDataType.STRING));
        final VineCycle.Maturity m = VineCycle.Maturity.byId(pdc.get(maturityKey, PersistentDataType.STRING));
        final Terroir t = Terroir.byId(pdc.get(terroirKey, PersistentDataType.STRING));
        final Long harvested = pdc.get(harvestedKey, PersistentDataType.LONG);
        if (v == null || m == null || t == null) {
            return null;
        }
        return new Grapes.Grape(
                v,
                m,
                t,
                harvested == null ? 0L : harvested,
                pdc.get(harvesterKey, PersistentDataType.STRING));
    }

    /** The item shown for a bunch on the vine at each stage; a fallen bunch shows nothing. */
    public static ItemStack bunchLook(VineCycle.Stage stage, VineCycle.Variety variety) {
        // FALLEN yields null, so callers must treat a null look as "show nothing".
        return switch (stage) {
            case GREEN -> new ItemStack(Material.SLIME_BALL);
            case RIPE -> new ItemStack(
                    variety == VineCycle.Variety.WHITE ? Material.GLOW_BERRIES : Material.SWEET_BERRIES);
            case RAISIN -> new ItemStack(Material.COCOA_BEANS);
            case FALLEN -> null;
        };
    }

    /** A wine bottle: a potion tinted by kind and terroir, glinting when great, its damage bar showing the sips left. */
    public ItemStack bottle(final Pressing.Bottle b, final Player reader) {
        final ItemStack stack = new ItemStack(Material.POTION);
        final PotionMeta meta = (PotionMeta) stack.getItemMeta();
        meta.setColor(Color.fromRGB(WineColor.of(b.kind(), b.terroir())));
        writeWine(meta.getPersistentDataContainer(), b);
        // The tier comes from the stored age and the current settings, so rebuilding the same
        // bottle after the settings change can change its tier, name and glint.
        final Vintage.Age age = Vintage.age(b.aged(), settings);
        final boolean great = age == Vintage.Age.GREAT;
        meta.displayName(text.bottleName(b, age));
        meta.lore(text.bottleLore(b, age, ZoneId.systemDefault()));
        if (great) {
            meta.setEnchantmentGlintOverride(Boolean.TRUE);
        }
        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP, ItemFlag.HIDE_ATTRIBUTES);
        // The sip count is shown through the damage bar, with maximum and current damage both
        // taken from Sips.wear.
        if (meta instanceof Damageable wear) {
            final Sips.Wear w = Sips.wear(b.sips());
            wear.setMaxDamage(w.maxDamage());
            wear.setDamage(w.damage());
        }
        stack.setItemMeta(meta);
        return VineyardPack.bottle(stack, b.kind(), b.terroir(), great, logger);
    }

    /** The same wine with {@code sips} left. */
    public ItemStack withSips(final Pressing.Bottle b, final int sips, final Player reader) {
        // Rather than editing the item, a fresh Bottle is built with only the sip count replaced
        // and rendered again from scratch.
        return bottle(
                new Pressing.Bottle(b.kind(), b.terroir(), b.stars(), b.vintage(), sips, b.vintner(), b.aged(), b.defect()),
                reader);
    }

    /** The same wine with its age set to {@code aged}, never below zero. */
    public ItemStack withAge(final Pressing.Bottle b, final long aged, final Player reader) {
        // A negative age is clamped, so -500 becomes 0 while 1200 stays 1200.
        return bottle(
                new Pressing.Bottle(b.kind(), b.terroir(), b.stars(), b.vintage(), b.sips(), b.vintner(),
                        Math.max(0L, aged), b.defect()),
                reader);
    }

    private void writeWine(final PersistentDataContainer pdc, final Pressing.Bottle b) {
        pdc.set(wineKey, PersistentDataType.STRING, b.kind().id());
        pdc.set(terroirKey, PersistentDataType.STRING, b.terroir().id());
        pdc.set(starsKey, PersistentDataType.INTEGER, b.stars());
        pdc.set(vintageKey, PersistentDataType.LONG, b.vintage());
        pdc.set(sipsKey, PersistentDataType.INTEGER, b.sips());
        pdc.set(agedKey, PersistentDataType.LONG, b.aged());
        // The defect is stored as its lower-case enum name.
        pdc.set(defectKey, PersistentDataType.STRING, b.defect().name().toLowerCase(Locale.ROOT));
        if (b.vintner() != null) {
            pdc.set(vintnerKey, PersistentDataType.STRING, b.vintner());
        }
    }

    public boolean isWine(final ItemStack stack) {
        // Cellar tokens also carry the wine key, so without the cellar check a token would count
        // as a bottle.
        return has(stack, wineKey) && !has(stack, cellarKey);
    }

    public Pressing.Bottle readBottle(final ItemStack stack) {
        // Only the wine key is checked, so this also reads the bottle inside a cellar token, which
        // olderToken and fromToken rely on.
        if (!has(stack, wineKey)) {
            return null;
        }
        final PersistentDataContainer pdc = stack.getItemMeta().getPersistentDataContainer();
        final WineKind kind = WineKind.byId(pdc.get(wineKey, PersistentDataType.STRING));
        final Terroir terroir = Terroir.byId(pdc.get(terroirKey, PersistentDataType.STRING));
        final String defect = pdc.get(defectKey, PersistentDataType.STRING);
        // An unknown kind gives null; other gaps get defaults: BLEND terroir, 1 star, vintage -1,
        // 4 sips, age 0, the kind's own defect.
        if (kind == null) {
            return null;
        }
        return new Pressing.Bottle(
                kind,
                terroir == null ? Terroir.BLEND : terroir,
                pdc.getOrDefault(starsKey, PersistentDataType.INTEGER, 1),
                pdc.getOrDefault(vintageKey, PersistentDataType.LONG, -1L),
                pdc.getOrDefault(sipsKey, PersistentDataType.INTEGER, Sips.PER_BOTTLE),
                pdc.get(vintnerKey, PersistentDataType.STRING),
                pdc.getOrDefault(agedKey, PersistentDataType.LONG, 0L),
                defect == null ? kind.defect() : WineKind.Defect.valueOf(defect.toUpperCase(Locale.ROOT)));
    }

    /** A book standing for one bottle stored in the cellar, marked with the time it went in. */
    public ItemStack cellarToken(final Pressing.Bottle b, final long storedAt) {
        final ItemStack stack = new ItemStack(Material.BOOK);
        final ItemMeta meta = stack.getItemMeta();
        final PersistentDataContainer pdc = meta.getPersistentDataContainer();
        writeWine(pdc, b);
        // The store time makes this book a token; olderToken shifts it by a number of
        // milliseconds.
        pdc.set(cellarKey, PersistentDataType.LONG, storedAt);
        meta.displayName(text.tokenName(b));
        stack.setItemMeta(meta);
        return stack;
    }

    public boolean isCellarToken(final ItemStack stack) {
        return has(stack, cellarKey);
    }

    /** When this bottle went in, or {@code -1} if the stack is no cellar token. */
    public long storedAt(final ItemStack token) {
        if (!isCellarToken(token)) {
            return -1L;
        }
        // The -1 default is only reached if the value under the cellar key is missing or of
        // another type.
        return token.getItemMeta().getPersistentDataContainer()
                .getOrDefault(cellarKey, PersistentDataType.LONG, -1L);
    }

    /** The same token as if its bottle had been stored {@code ms} earlier. */
    public ItemStack olderToken(final ItemStack token, final long ms) {
        final Pressing.Bottle b = readBottle(token);
        final long stored = storedAt(token);
        // A token stored at 10000 and shifted by 3000 is rebuilt as stored at 7000; a negative
        // shift counts as 0, and an unreadable token comes back as the same instance.
        return b == null || stored < 0L ? token : cellarToken(b, stored - Math.max(0L, ms));
    }

    /** The bottle a token stands for, aged by its time in the cellar, or {@code null}. */
    public ItemStack fromToken(
            final ItemStack token,
            final long now,
            final boolean cool,
            final Player reader
    ) {
        final Pressing.Bottle b = readBottle(token);
        final long stored = storedAt(token);
        if (b == null || stored < 0L) {
            return null;
        }
        // Vintage.aged works out the new age from the bottle's prior age, the store time, now and
        // the cool flag; withAge then clamps it at zero.
        return withAge(b, Vintage.aged(b.aged(), stored, now, cool, settings), reader);
    }

    /** The vineyard baton: a glinting stick. */
    public ItemStack baton(final Player reader) {
        final ItemStack stack = new ItemStack(Material.STICK);
        final ItemMeta meta = stack.getItemMeta();
        // The marker byte is all isBaton checks; the material is not checked.
        meta.getPersistentDataContainer().set(batonKey, PersistentDataType.BYTE, (byte) 1);
        meta.displayName(text.batonName());
        meta.lore(text.batonLore());
        meta.setEnchantmentGlintOverride(Boolean.TRUE);
        stack.setItemMeta(meta);
        return stack;
    }

    public boolean isBaton(final ItemStack stack) {
        return has(stack, batonKey);
    }

    public boolean isBrewStick(final ItemStack stack) {
        // Unlike the baton, the brew-master stick must also be a STICK before its key counts.
        return stack != null && stack.getType() == Material.STICK && has(stack, brewStickKey);
    }

    // --- localisation ---------------------------------------------------------------------------

    public String varietyName(final Player reader, final VineCycle.Variety variety) {
        return messages.msg(reader, switch (variety) {
            case RED -> "vineyard.variety.red";
            case WHITE -> "vineyard.variety.white";
        });
    }

    public String terroirName(final Player reader, final Terroir terroir) {
        return messages.msg(reader, switch (terroir) {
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
        });
    }

    /**
     * The wine's name from its kind and terroir pattern with {@code {soil}} filled in; falls back to the kind's name
     * when there is no pattern or the pattern or soil has no message.
     */
    public String wineName(final Player reader, final WineKind kind, final Terroir terroir) {
        // Kinds and terroirs without a pattern fall straight back to the plain kind name.
        final String pattern = WineName.patternKey(kind, terroir);
        if (pattern == null) {
            return wineName(reader, kind);
        }
        final String text = messages.msg(reader, pattern);
        final String soil = messages.msg(reader, WineName.soilKey(terroir));
        // A reply starting with "vineyard." is taken as an untranslated key, so a missing pattern
        // or soil falls back to the kind name instead of showing raw keys.
        if (text == null || text.startsWith("vineyard.") || soil == null || soil.startsWith("vineyard.")) {
            return wineName(reader, kind);
        }
        // A pattern of "{soil} Red" with soil "Chalk" becomes "Chalk Red".
        return text.replace("{soil}", soil);
    }

    public String wineName(final Player reader, final WineKind kind) {
        return messages.msg(reader, switch (kind) {
            case RED -> "vineyard.wine.red";
            case WHITE -> "vineyard.wine.white";
            case ROSE -> "vineyard.wine.rose";
            case ICE -> "vineyard.wine.ice";
            case RAISIN -> "vineyard.wine.raisin";
            case NETHER -> "vineyard.wine.nether";
        });
    }

    public String ageName(final Player reader, final Vintage.Age age) {
        return messages.msg(reader, switch (age) {
            case NEW -> "vineyard.age.new";
            case YOUNG -> "vineyard.age.young";
            case GOOD -> "vineyard.age.good";
            case GREAT -> "vineyard.age.great";
        });
    }

    /** The text with its {@code &} colour codes stripped. */
    static String plain(final String s) {
        // Only `&` followed by one code character is removed: digits, a to f, k to o, or r, in
        // either case. So "&aHi&r" becomes "Hi", while "&zHi" stays as it is.
        return s == null ? "" : s.replaceAll("&[0-9a-fk-orA-FK-OR]", "");
    }

    public static String pretty(final String materialName) {
        // "GLOW_BERRIES" becomes "glow berries"; null becomes "?".
        return materialName == null ? "?" : materialName.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /** The known name of a player by UUID string, or {@code ?}. */
    public static String nameOf(final String uuid) {
        if (uuid == null) {
            return "?";
        }
        try {
            // A malformed UUID string throws IllegalArgumentException and an unknown player has no
            // name; both give "?".
            final OfflinePlayer player = Bukkit.getOfflinePlayer(UUID.fromString(uuid));
            final String name = player.getName();
            return name == null ? "?" : name;
        } catch (IllegalArgumentException e) {
            return "?";
        }
    }

    /** A line with {@code &} colour codes, parsed into a non-italic component. */
    public static Component line(final String raw) {
        // Italic is switched off because item names and lore would otherwise show in italics; null
        // parses as empty text.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(raw == null ? "" : raw)
                .decoration(TextDecoration.ITALIC, false);
    }

    private static boolean has(final ItemStack stack, final NamespacedKey key) {
        // A stack without meta can carry no key, and the meta null check covers getItemMeta
        // returning null.
        if (stack == null || !stack.hasItemMeta()) {
            return false;
        }
        final ItemMeta meta = stack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(key);
    }

}

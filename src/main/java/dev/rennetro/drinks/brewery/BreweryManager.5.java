package dev.rennetro.drinks.brewery;
import dev.rennetro.drinks.look.DrinkLook;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class BreweryManager implements Listener {

    private final JavaPlugin plugin;
    private final DrinkMarks marks;
    private final BrewItems items;
    private BrewSettings settings = BrewSettings.defaults();
    private final Map<String, Cask> casks = new LinkedHashMap<>();
    private final Map<UUID, JournalChapter> lastChapter = new HashMap<>();

    private static final String JOURNAL_GLYPHS = "";
    private static final String CAULDRON_GLYPHS = "";
    private static final String BARREL_GLYPHS = "";
    private static final String TAVERN_GLYPHS = "";
    private static final String TAVERN_MOVE_GLYPHS = "";

    /** Ink colour of GUI titles drawn over the pack's background. */
    private static final int INK_TITLE = 0x4A2C17;
    /** Palette colours mapped to their parchment ink; see {@link #ink(Component)}. */
    private static final Map<Integer, TextColor> INKS = Map.of(
            NamedTextColor.GRAY.value(), TextColor.color(0xC9A882),
            NamedTextColor.DARK_GRAY.value(), TextColor.color(0x9C7B5B),
            NamedTextColor.WHITE.value(), TextColor.color(0xE8D5B5),
            NamedTextColor.RED.value(), TextColor.color(0xB84A3E),
            NamedTextColor.GREEN.value(), TextColor.color(0xE0B040),
            NamedTextColor.GOLD.value(), TextColor.color(0xE0B040));

    private LocalDate dailyDay;
    private RecipeBook dailyBook;
    private Recipe dailyRecipe;

    private void fillBigTankard(Player p, Block block, String spot, Cask cask, ItemStack held) {
        long now = System.currentTimeMillis();
        long ferment = fermentOf(block, cask);
        long age = ageOf(block);
        if (!cask.drawable(now, ferment, age)) {
            p.sendMessage(line(msg(p, "brewery.not-ready")));
            deny(p);
            return;
        }
        String brew = cask.brew();
        BrewItems.Wort beer = drawnBeer(block, cask, now);
        byte origin = beer.origin();
        int capacity = settings.extras().bigTankardPortions();
        int had = 0;
        if (items.isBigTankard(held)) {
            BrewItems.Wort in = items.mugOf(held);
            if (!BigTankard.sameBeer(in, beer)) {
                p.sendMessage(line(msg(p, "brewery.big-tankard-other-beer")));
                deny(p);
                return;
            }
            had = in.mugs();
            origin = DrinkMarks.merged(origin, marks.originOf(held));
            beer = in;
        }
        int take = BigTankard.fill(had, capacity, cask.mugs());
        if (take <= 0) {
            p.sendMessage(line(msg(p, "brewery.big-tankard-full")));
            deny(p);
            return;
        }
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (!hand.isSimilar(held)) {
            return; // the held stack changed meanwhile
        }
        ItemStack filled = marks.marked(items.bigTankard(p, look(p, brew), beer, settings, had + take), origin);
        if (hand.getAmount() > 1) {
            if (p.getInventory().firstEmpty() < 0) {
                p.sendMessage(line(msg(p, "brewery.inventory-full")));
                deny(p);
                return;
            }
            hand.setAmount(hand.getAmount() - 1);
            p.getInventory().setItemInMainHand(hand);
            p.getInventory().addItem(filled);
        } else {
            p.getInventory().setItemInMainHand(filled);
        }
        cask.draw(take);
        changed();
        p.playSound(block.getLocation(), Sound.ITEM_BOTTLE_FILL, 0.8F, 0.8F);
        p.sendMessage(line(msg(p, "brewery.big-tankard-filled",
                Map.of("portions", Integer.toString(had + take), "max", Integer.toString(capacity)))));
        if (cask.empty()) {
            forget(spot);
        } else {
            gauge(spot, block, cask);
        }
    }

    /**
     * What one sip leaves in the hand: another big tankard, or an emptied one
     * if that was the last sip.
     */
    private ItemStack bigAfterOne(Player holder, BrewItems.Wort beer, int portions, byte origin) {
        return bigAfter(holder, beer, BigTankard.afterSip(portions), origin);
    }

    /** What {@code left} portions leave in the hand; an empty big tankard once nothing is left. */
    private ItemStack bigAfter(Player holder, BrewItems.Wort beer, int left, byte origin) {
        return BigTankard.emptied(left)
                ? items.emptyBigTankard(holder, 1, settings.extras().bigTankardPortions())
                : marks.marked(items.bigTankard(holder, look(holder, beer.brew()), beer, settings, left), origin);
    }

    private void sayBigLeft(Player p, int left) {
        if (left > 0) {
            p.sendActionBar(line(msg(p, left == 1 ? "brewery.big-tankard-left-one" : "brewery.big-tankard-left",
                    Map.of("portions", Integer.toString(left), "max",
                            Integer.toString(settings.extras().bigTankardPortions())))));
        }
    }

    private ItemStack mugHelp(Player p) {
        return decorate(items.emptyMug(1),
                line(msg(p, "brewery.mug-help-name")),
                List.of(
                        line(msg(p, "brewery.mug-help-1")),
                        line(""), line(""),
                        line(msg(p, "brewery.mug-help-2")), line(msg(p, "brewery.mug-help-3")),
                        line(""), line(msg(p, "brewery.big-tankard-help-1")),
                        line(""), line(""), line(""),
                        line(msg(p, "brewery.big-tankard-help-2",
                                Map.of("max", Integer.toString(settings.extras().bigTankardPortions())))),
                        line(msg(p, "brewery.big-tankard-help-3"))));
    }

    private ItemStack pickContainer(Player p, ItemStack held) {
        ItemStack mug = null;
        ItemStack bottle = null;
        for (ItemStack s : p.getInventory().getStorageContents()) {
            if (items.isEmptyMug(s) && mug == null) {
                mug = s.asOne();
            } else if (s != null && s.getType() == Material.GLASS_BOTTLE && !s.hasItemMeta() && bottle == null) {
                bottle = s.asOne();
            }
        }
        if (held != null && !items.isEmptyMug(held) && bottle != null) {
            return bottle;
        }
        return mug != null ? mug : bottle;
    }

    /* ---------- journal ---------- */

    private void drawJournal(JournalMenu menu) {
        Inventory inv = menu.getInventory();
        Player p = menu.viewer;
        UUID owner = uuid(menu.owner);
        Journal j = journal(owner == null ? p.getUniqueId() : owner);
        RecipeBook book = settings.book();
        JournalChapter chapter = menu.chapter;

        List<ItemStack> entries = new ArrayList<>();
        switch (chapter) {
            case SUMMARY -> {
                for (JournalChapter c : JournalChapter.values()) {
                    if (c != JournalChapter.SUMMARY) {
                        entries.add(chapterLine(p, j, c));
                    }
                }
            }
            case RUMORS -> {
                for (Journal.RumorGroup group : j.rumorGroups(book)) {
                    entries.add(rumorEntry(p, j, group));
                }
            }
            case FAILED -> {
                for (String combo : j.failedCombos(book)) {
                    entries.add(failedEntry(p, combo));
                }
            }
            default -> {
                for (Recipe r : chapter.known(j, book)) {
                    entries.add(journalEntry(p, j, r));
                }
            }
        }

        int pages = JournalChapter.pages(entries.size(), JournalMenu.ENTRIES.length);
        menu.page = Math.max(0, Math.min(menu.page, pages - 1));
        // With the pack, empty slots stay empty so the GUI font underlay shows through them.
        boolean bookLook = BreweryPack.enabled();
        if (bookLook) {
            inv.clear();
        } else {
            frame(inv, 54);
        }
        int start = menu.page * JournalMenu.ENTRIES.length;
        for (int i = 0; i < JournalMenu.ENTRIES.length; i++) {
            int at = start + i;
            inv.setItem(JournalMenu.ENTRIES[i], at < entries.size() ? entries.get(at)
                    : bookLook ? null : blank(Material.BLACK_STAINED_GLASS_PANE));
        }
        if (entries.isEmpty()) {
            inv.setItem(JournalMenu.ENTRIES[0], decorate(new ItemStack(Material.PAPER),
                    line(msg(p, chapter.emptyKey())), ink(List.of(line(msg(p, "brewery.journal-hint"))))));
        }
        // Tabs fill the top row from slot 0, one per chapter.
        for (JournalChapter c : JournalChapter.values()) {
            inv.setItem(c.ordinal(), tab(p, j, c, c == chapter));
        }

        String ownerName = owner != null && !owner.equals(p.getUniqueId()) ? BrewItems.nameOf(menu.owner) : p.getName();
        int secrets = j.secretKnown(book);
        String total = msg(p, "brewery.journal-count",
                Map.of("known", Integer.toString(j.publicKnown(book)), "total", Integer.toString(book.publicSize())))
                + (secrets > 0
                ? msg(p, "brewery.journal-secrets", Map.of("count", Integer.toString(secrets)))
                : msg(p, "brewery.journal-secrets-none"));
        inv.setItem(49, decorate(items.journalBook(),
                line(msg(p, "brewery.journal-page-chapter",
                        Map.of("page", Integer.toString(menu.page + 1), "pages", Integer.toString(pages),
                                "chapter", msg(p, chapter.nameKey())))),
                ink(List.of(
                        line(total), line(msg(p, "brewery.journal-owner", Map.of("player", ownerName)))))));
        if (menu.page > 0) {
            inv.setItem(45, decorate(new ItemStack(Material.ARROW), line(msg(p, "brewery.journal-prev")), List.of()));
        }
        if (menu.page < pages - 1) {
            inv.setItem(53, decorate(new ItemStack(Material.ARROW), line(msg(p, "brewery.journal-next")), List.of()));
        }
        inv.setItem(8, decorate(new ItemStack(Material.BARRIER), line(msg(p, "brewery.journal-close")), List.of()));
    }

    /** Count label for a tab: recipes learnt, rumors heard, failures made. */
    private String chapterCount(Player p, Journal j, JournalChapter c) {
        RecipeBook book = settings.book();
        return switch (c) {
            case SUMMARY -> msg(p, "brewery.journal-count",
                    Map.of("known", Integer.toString(j.publicKnown(book)), "total", Integer.toString(book.publicSize())));
            case RUMORS -> msg(p, "brewery.chapter-count-plain",
                    Map.of("count", Integer.toString(j.rumorGroups(book).size())));
            case FAILED -> msg(p, "brewery.chapter-count-plain",
                    Map.of("count", Integer.toString(j.failedCombos(book).size())));
            case SECRETS -> msg(p, "brewery.chapter-count",
                    Map.of("known", Integer.toString(c.known(j, book).size()), "total", "??"));
            default -> msg(p, "brewery.chapter-count",
                    Map.of("known", Integer.toString(c.known(j, book).size()), "total", Integer.toString(c.total(book))));
        };
    }

    /** A chapter ribbon: the pack's tab model tinted with the chapter colour, or a dye without the pack. */
    private ItemStack tab(Player p, Journal j, JournalChapter c, boolean open) {
        ItemStack ribbon = BreweryPack.enabled()
                ? DrinkLook.packTint(
                DrinkLook.packModel(new ItemStack(Material.PAPER),
                        open ? "tavernvine:brewery/journal_tab_active" : "tavernvine:brewery/journal_tab",
                        plugin.getLogger()),
                c.rgb(), plugin.getLogger())
                : new ItemStack(TAB_DYES[c.ordinal()]);
        ItemStack item = decorate(ribbon, line((open ? "" : "") + msg(p, c.nameKey())),
                ink(List.of(line("&7" + chapterCount(p, j, c)),
                        line(msg(p, open ? "brewery.chapter-open" : "brewery.chapter-click")))));
        if (open) {
            ItemMeta meta = item.getItemMeta();
            meta.setEnchantmentGlintOverride(true);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** One dye per chapter, by chapter ordinal: the ribbons without the pack. */
    private static final org.bukkit.Material[] TAB_DYES = {
            org.bukkit.Material.LIGHT_GRAY_DYE,
            org.bukkit.Material.ORANGE_DYE,
            org.bukkit.Material.BROWN_DYE,
            org.bukkit.Material.PURPLE_DYE,
            org.bukkit.Material.GREEN_DYE,
            org.bukkit.Material.LIGHT_BLUE_DYE,
            org.bukkit.Material.YELLOW_DYE,
            org.bukkit.Material.RED_DYE,
    };

    /** SUMMARY content: one line per chapter. */
    private ItemStack chapterLine(Player p, Journal j, JournalChapter c) {
        return decorate(new ItemStack(TAB_DYES[c.ordinal()]), line("&6" + msg(p, c.nameKey())),
                ink(List.of(line("&7" + chapterCount(p, j, c)), line(msg(p, "brewery.chapter-click")))));
    }

    /** The formula page for one recipe. */
    private ItemStack journalEntry(Player p, Journal j, Recipe r) {
        List<Component> lore = new ArrayList<>();
        lore.add(line(msg(p, "brewery.lore-rule")));
        lore.add(line(msg(p, r.category().nameKey())));
        if (r.hasPower()) {
            lore.add(line(msg(p, "brewery.lore-power", Map.of("power", msg(p, r.power().nameKey())))));
            lore.add(line(msg(p, r.power().loreKey())));
        } else {
            lore.add(line(msg(p, "brewery.lore-effect", Map.of("effects", items.effectList(p, r, 5)))));
        }
        lore.add(line(msg(p, "brewery.lore-duration", Map.of("duration",
                items.duration(p, settings.seconds(r, 1)) + " - " + items.duration(p, settings.seconds(r, 5))))));
        lore.add(line(msg(p, "brewery.lore-rule")));
        lore.add(line(msg(p, "brewery.journal-combos")));
        if (!j.knowsRecipe(r)) {
            lore.add(line(msg(p, "brewery.journal-effect-only")));
        }
        for (Journal.Found f : j.foundCombos(r)) {
            lore.add(Component.text("", NamedTextColor.DARK_GRAY)
                    .append(aromaComponent(p, f.combo(), NamedTextColor.WHITE))
                    .append(Component.text("  ", NamedTextColor.DARK_GRAY))
                    .append(line(msg(p, f.great() ? "brewery.journal-combo-great" : "brewery.journal-combo-variant",
                            Map.of("stars", BrewRules.starBar(f.maxQuality())))))
                    .decoration(TextDecoration.ITALIC, false));
        }
        lore.add(line(msg(p, j.foundGreat(r) ? "brewery.journal-best" : "brewery.journal-maybe-better")));
        lore.add(line(msg(p, "brewery.yeast-optional",
                Map.of("stars", BrewRules.starBar(settings.gifts().noYeastMaxStars() + 2)))));
        // Aroma cost per brew, shown only when more than one is needed.
        int need = settings.aromaPerBrew(r.combo());
        if (need > 1) {
            lore.add(line(msg(p, "brewery.preview-cost", Map.of("count", Integer.toString(need)))));
        }
        ItemStack bottle = decorate(mugIcon(r.rgb(), true), line(colourOf(r) + msg(p, r.nameKey())), ink(lore));
        if (r.hasPower()) {
            ItemMeta meta = bottle.getItemMeta();
            meta.setEnchantmentGlintOverride(true);
            bottle.setItemMeta(meta);
        }
        return bottle;
    }

    /**
     * GUI title line. With the pack it is the glyph background followed by the
     * title text in ink; without the pack, the plain title.
     */
    private Component journalTitle(Player p) {
        return packTitle(p, "brewery.journal-title", JOURNAL_GLYPHS);
    }

    private Component packTitle(Player p, String key, String glyphs) {
        if (!BreweryPack.enabled()) {
            return line(msg(p, key));
        }
        Component background = Component.text(glyphs, NamedTextColor.WHITE)
                .font(Key.key("tavernvine", "brewery_gui"));
        String plain = PlainTextComponentSerializer.plainText()
                .serialize(line(msg(p, key)));
        // The title text itself goes back to the default font, in ink colour.
        return background.append(Component.text(plain, TextColor.color(INK_TITLE))
                .font(Key.key("minecraft", "default")));
    }

    /* ---------- lore ink ---------- */

    /**
     * Recolours a component and its children with the parchment ink palette;
     * colours not in the palette are left as they are.
     */
    static Component ink(Component c) {
        TextColor colour = c.color();
        Component out = colour == null ? c : c.color(INKS.getOrDefault(colour.value(), colour));
        List<Component> children = new ArrayList<>();
        for (Component child : c.children()) {
            children.add(ink(child));
        }
        return out.children(children);
    }

    static List<Component> ink(List<Component> lines) {
        List<Component> out = new ArrayList<>();
        for (Component l : lines) {
            out.add(ink(l));
        }
        return out;
    }

    /** A failed combination, struck through. */
    private ItemStack failedEntry(Player p, String combo) {
        List<Component> lore = new ArrayList<>();
        lore.add(aromaComponent(p, combo, NamedTextColor.RED).decoration(TextDecoration.STRIKETHROUGH, true)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(line(msg(p, "brewery.journal-failed-lore")));
        return decorate(new ItemStack(Material.FERMENTED_SPIDER_EYE), line(msg(p, "brewery.journal-failed")), ink(lore));
    }

    /** Aromas as a row of item names joined by " + "; unknown materials get a prettified id. */
    private Component aromaComponent(Player p, String combo, NamedTextColor colour) {
        List<String> aromas = RecipeBook.aromasOf(combo);
        if (aromas.isEmpty()) {
            return Component.text(msg(p, "brewery.no-aroma"), colour);
        }
        Component out = Component.empty();
        for (int i = 0; i < aromas.size(); i++) {
            if (i > 0) {
                out = out.append(Component.text(" + ", NamedTextColor.GRAY));
            }
            Material m = Material.matchMaterial(aromas.get(i));
            out = out.append(m == null
                    ? Component.text(BrewItems.pretty(aromas.get(i)), colour)
                    : Component.translatable(m.translationKey(), colour));
        }
        return out;
    }

    private void onJournalClick(InventoryClickEvent event, JournalMenu menu) {
        event.setCancelled(true);
        if (event.getClickedInventory() != menu.getInventory()) {
            return; // clicks outside the journal are only cancelled
        }
        Player p = menu.viewer;
        int slot = event.getSlot();
        JournalChapter target = JournalMenu.isTab(slot) ? JournalChapter.atTab(slot) : null;
        // Summary rows jump to their chapter, one click instead of two.
        if (target == null && menu.chapter == JournalChapter.SUMMARY) {
            int index = JournalMenu.entryIndex(slot);
            target = index >= 0 ? JournalChapter.atTab(index + 1) : null; // +1 skips the SUMMARY tab itself
        }
        if (target != null) {
            menu.chapter = target;
            menu.page = 0;
            lastChapter.put(p.getUniqueId(), target);
            drawJournal(menu);
            p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.6F, 1.2F);
            return;
        }
        switch (slot) {
            case 8 -> closeLater(p);
            case 45 -> {
                menu.page--;
                drawJournal(menu);
                p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.6F, 1.0F);
            }
            case 53 -> {
                menu.page++;
                drawJournal(menu);
                p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.6F, 1.0F);
            }
            default -> {
            }
        }
    }

    /** A barrel to pour into, the room it offers, and its squared distance. */
    private record Target(Block block, int room, double distanceSquared) {
    }

    /**
     * Nearest barrel within the pour radius: one already holding this brew with
     * room left, else the nearest empty vanilla barrel.
     */
    private Target findBarrel(Player player, Block cauldron, String brew) {
        int r = settings.pourRadius();
        Target best = null;
        Target bestEmpty = null;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    double d2 = (double) dx * dx + (double) dy * dy + (double) dz * dz;
                    if (d2 > (double) r * r) {
                        continue;
                    }
                    Block block = cauldron.getRelative(dx, dy, dz);
                    if (block.getType() != Material.BARREL || !claimAllows(player, block)) {
                        continue;
                    }
                    Cask cask = casks.get(spotOf(block));
                    if (cask != null && !cask.empty()) {
                        int room = cask.room(brew, capacityOf(block));
                        if (room > 0 && mayUse(player, cask.brewer())) {
                            if (best == null || d2 < best.distanceSquared) {
                                best = new Target(block, room, d2);
                            }
                        }
                    } else if (pourableVanilla(block)) {
                        if (bestEmpty == null || d2 < bestEmpty.distanceSquared) {
                            bestEmpty = new Target(block, capacityOf(block), d2);
                        }
                    }
                }
            }
        }
        return best != null ? best : bestEmpty;
    }

}

/*
 * Builds and runs a 54-slot chest window that shows one player's vineyard journal in four
 * chapters, redrawn after every tab or arrow click. open and openSoils create a VineJournalMenu
 * holder, attach a fresh inventory to it, call draw and then show it to the viewer. draw reads the
 * owner's VineJournal, builds the item list for the current chapter, clamps the page, and paints
 * the entries, the chapter tabs and the footer buttons. onClick and onDrag, registered by start,
 * find the window by its holder type, block every item move, and change the menu's chapter and
 * page before drawing again. shutdown closes open journals before it unregisters the listener.
 */
package dev.rennetro.drinks.vineyard;

import dev.rennetro.drinks.text.DrinkMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Vine Journal window: a four-chapter book of wines, terroirs, pairings and cellar lessons.
 */
public final class VineJournalWindow implements Listener {

    /** Plain dyes for the chapter tabs when the pack is off. */
    private static final Material[] TAB_DYES = {
        Material.RED_DYE,      // wines
        Material.BROWN_DYE,    // terroirs
        Material.GREEN_DYE,    // pairings
        Material.BLUE_DYE      // cellar guide
    };

    /**
     * Topics of the cellar guide in page order; each one goes through guideKeys to its four
     * message keys, and any topic guideKeys does not list gets the tipsy keys.
     */
    private static final List<String> GUIDE = List.of("vine", "harvest", "press", "bottle", "sips", "cellar", "tipsy");

    private final JavaPlugin plugin;
    private final DrinkMessages messages;
    private final VineyardManager vineyard;

    /**
     * Nothing is registered here; clicks in a journal are only cancelled once start has run.
     */
    VineJournalWindow(JavaPlugin plugin, DrinkMessages messages, VineyardManager vineyard) {
        this.plugin = plugin;
        this.messages = messages;
        this.vineyard = vineyard;
    }

    /**
     * Must run before any journal is opened, because onClick and onDrag are the only places that
     * cancel moves, and without them players could take the display items out of the window.
     */
    void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Open journals are closed first, so no player keeps a window whose clicks nothing cancels
     * once the handlers are unregistered.
     */
    void shutdown() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getOpenInventory().getTopInventory().getHolder() instanceof VineJournalMenu) {
                p.closeInventory();
            }
        }
        HandlerList.unregisterAll(this);
    }

    /** Opens the journal for {@code owner} as {@code viewer}. */
    public void open(Player viewer, UUID owner) {
        // The owner is stored as a string, and draw parses it back with uuid.
        VineJournalMenu menu = new VineJournalMenu(viewer, owner.toString());
        Inventory inv = Bukkit.createInventory(menu, VineJournalMenu.SIZE, title(viewer));
        // attach has to come before draw, because draw gets the inventory it paints from
        // menu.getInventory().
        menu.attach(inv);
        draw(menu);
        viewer.openInventory(inv);
        viewer.playSound(viewer.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.8f, 1f);
    }

    /** Opens the Terroirs chapter for the viewer, returning to the named vat after. */
    public void openSoils(Player viewer, String spot) {
        // Always shows the viewer's own journal. Setting back turns slot 8 into a return button to
        // the vat named by spot, and onClick then calls reopenVat instead of closing.
        VineJournalMenu menu = new VineJournalMenu(viewer, viewer.getUniqueId().toString());
        menu.chapter = VineJournalMenu.Chapter.TERROIRS;
        menu.back = spot;
        Inventory inv = Bukkit.createInventory(menu, VineJournalMenu.SIZE, title(viewer));
        menu.attach(inv);
        draw(menu);
        viewer.openInventory(inv);
        viewer.playSound(viewer.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.8f, 1f);
    }

    private Component title(Player p) {
        // The localized title is passed through VineyardPack.journalTitle, so it can change when
        // the pack is on.
        return VineyardPack.journalTitle(VineyardItems.line(messages.msg(p, "vineyard.journal.title")));
    }

    private VineyardItems items() {
        return vineyard.items();
    }

    private VineyardSettings settings() {
        return vineyard.settings();
    }

    /**
     * Repaints every slot from the menu's current chapter and page, so each click handler only
     * changes those two fields and calls this.
     */
    private void draw(VineJournalMenu menu) {
        Inventory inv = menu.getInventory();
        Player p = menu.viewer;
        UUID owner = uuid(menu.owner);
        // If the owner string is missing or does not parse, uuid returns null and the viewer's own
        // journal is shown.
        VineJournal j = vineyard.journals().of(owner == null ? p.getUniqueId() : owner);

        List<ItemStack> entries = switch (menu.chapter) {
            case WINES -> wines(p, j);
            case TERROIRS -> terroirs(p, j);
            case PAIRINGS -> pairings(p, j);
            case CELLAR -> guide(p);
        };
        int pages = VineJournalMenu.pages(entries.size());
        // Keeps the page in range, which lets onClick move pages with no bounds check. If pages
        // returns 3 and page is 5, page becomes 2. If pages returns 0, min gives -1 and max lifts
        // it to 0.
        menu.page = Math.max(0, Math.min(menu.page, pages - 1));

        // Clear, then paint the paper or the frame.
        boolean bookLook = VineyardPack.enabled();
        // With the pack on, the slots are emptied so the pack's book art shows through. Without
        // it, frame fills all 54 slots with panes, and the entries, tabs and footer set below
        // write over them.
        if (bookLook) {
            inv.clear();
        } else {
            frame(inv);
        }
        // Index of the first entry on this page. With n entry slots, page 2 shows entries 2n to
        // 3n-1.
        int start = menu.page * VineJournalMenu.ENTRIES.length;
        for (int i = 0; i < VineJournalMenu.ENTRIES.length; i++) {
            int at = start + i;
            // Slots past the last entry get null with the pack on and a black pane without it, so
            // the purple and magenta check from frame does not show in the entry area.
            inv.setItem(VineJournalMenu.ENTRIES[i],
                    at < entries.size() ? entries.get(at) : bookLook ? null : blank(Material.BLACK_STAINED_GLASS_PANE));
        }

        for (VineJournalMenu.Chapter c : VineJournalMenu.Chapter.values()) {
            // Each chapter's tab goes in the slot equal to its enum ordinal, so the four tabs fill
            // slots 0 to 3 in the order the Chapter values are declared.
            inv.setItem(c.ordinal(), tab(p, j, c, c == menu.chapter));
        }

        // Footer.
        String ownerName = owner == null || owner.equals(p.getUniqueId())
                ? p.getName() : VineyardItems.nameOf(menu.owner);
        // journalBook returning null means no pack item, so a plain writable book is used. The
        // page number shown is one-based: page 0 of 3 reads 1 of 3.
        ItemStack book = VineyardPack.journalBook();
        inv.setItem(VineJournalMenu.SLOT_PAGE, item(book == null ? new ItemStack(Material.WRITABLE_BOOK) : book,
                VineyardItems.line(messages.msg(p, "vineyard.journal.page", Map.of(
                        "page", Integer.toString(menu.page + 1), "pages", Integer.toString(pages),
                        "chapter", chapterName(p, menu.chapter)))),
                List.of(VineyardItems.line(messages.msg(p, "vineyard.journal.owner", Map.of("player", ownerName))))));
        // The arrow is only drawn when there is a page to go back to. Otherwise slot 45 keeps its
        // frame pane, or stays empty with the pack on, but onClick still reacts to it and the
        // clamp in draw undoes the change.
        if (menu.page > 0) {
            inv.setItem(VineJournalMenu.SLOT_PREV, item(new ItemStack(Material.ARROW),
                    VineyardItems.line(messages.msg(p, "vineyard.journal.prev")), List.of()));
        }
        if (menu.page < pages - 1) {
            inv.setItem(VineJournalMenu.SLOT_NEXT, item(new ItemStack(Material.ARROW),
                    VineyardItems.line(messages.msg(p, "vineyard.journal.next")), List.of()));
        }
        // Slot 8 is a return button when the journal was opened from a vat through openSoils, and
        // a close button in every other case.
        inv.setItem(VineJournalMenu.SLOT_CLOSE, menu.back != null
                ? item(new ItemStack(Material.CAULDRON),
                        VineyardItems.line(messages.msg(p, "vineyard.vat-menu.back")), List.of())
                : item(new ItemStack(Material.BARRIER),
                        VineyardItems.line(messages.msg(p, "vineyard.journal.close")), List.of()));
    }

    /**
     * Makes one entry per WineKind in enum order, in one of three forms: seen or drunk but not
     * noted, never met, or fully noted.
     */
    private List<ItemStack> wines(Player p, VineJournal j) {
        List<ItemStack> out = new ArrayList<>();
        for (WineKind kind : WineKind.values()) {
            VineJournal.WineNote note = j.wine(kind);
            // This check has to come before the unknown one. A kind with no note that the journal
            // has seen or drunk still gets its real bottle and name.
            if (note == null && j.sawOrDrank(kind)) {
                out.add(item(tinted(kind, false), VineyardItems.line(items().wineName(p, kind)), List.of(
                        VineyardItems.line(messages.msg(p, effectKey(kind))),
                        VineyardItems.line(messages.msg(p, "vineyard.journal.wine-tiers",
                                Map.of("values", JournalLines.tiers(kind)))),
                        // Seen or drunk but without a note: name, effect and tiers only.
                        VineyardItems.line(messages.msg(p, "vineyard.journal.wine-seen")))));
                continue;
            }
            if (note == null) {
                // unknownBottle returning null means no pack item, so a plain glass bottle stands
                // in.
                ItemStack murky = VineyardPack.unknownBottle();
                out.add(item(murky == null ? new ItemStack(Material.GLASS_BOTTLE) : murky,
                        VineyardItems.line(messages.msg(p, "vineyard.journal.unknown")),
                        List.of(VineyardItems.line(messages.msg(p, "vineyard.journal.wine-hint")))));
                continue;
            }
            // A noted wine shows, in order: effect, tiers, defect, pairing, durations, how it is
            // made, the best bottle recorded and the sip count.
            List<Component> lore = new ArrayList<>();
            lore.add(VineyardItems.line(messages.msg(p, effectKey(kind))));
            lore.add(VineyardItems.line(messages.msg(p, "vineyard.journal.wine-tiers",
                    Map.of("values", JournalLines.tiers(kind)))));
            lore.add(VineyardItems.line(messages.msg(p, "vineyard.journal.wine-defect",
                    Map.of("defect", defectName(p, kind.defect())))));
            String food = j.pairingFood(kind);
            // Italic is turned off by hand on this line because it is built with
            // messages.component, so the food name can be a translatable component, instead of
            // going through VineyardItems.line.
            lore.add(food == null
                    ? VineyardItems.line(messages.msg(p, "vineyard.journal.wine-pairing-unknown"))
                    : messages.component(p, "vineyard.journal.wine-pairing", Map.of(),
                                    "food", dish(food))
                            .decoration(TextDecoration.ITALIC, false));
            // Durations, how it is made, and the best bottle recorded.
            lore.add(VineyardItems.line(messages.msg(p, "vineyard.journal.wine-durations",
                    Map.of("values", JournalLines.durations(settings())))));
            // When soil returns null, the making key is resolved with no terroir or blocks
            // placeholders.
            Terroir soil = JournalLines.soil(kind);
            lore.add(VineyardItems.line(soil == null
                    ? messages.msg(p, JournalLines.makeKey(kind))
                    : messages.msg(p, JournalLines.makeKey(kind), Map.of(
                            "terroir", items().terroirName(p, soil),
                            "blocks", blocks(settings().terroirs().blocks(soil))))));
            lore.add(VineyardItems.line(messages.msg(p, "vineyard.journal.wine-best", Map.of(
                    "stars", Pressing.stars(note.bestStars()),
                    "age", items().ageName(p, note.bestAge())))));
            lore.add(VineyardItems.line(messages.msg(p, "vineyard.journal.wine-sips",
                    Map.of("sips", Integer.toString(note.sips())))));
            // The bottle gets the great look only when the best recorded age is GREAT.
            out.add(item(tinted(kind, note.bestAge() == Vintage.Age.GREAT),
                    VineyardItems.line(items().wineName(p, kind)), lore));
        }
        return out;
    }

    /** A wine known by sight: the shipped pack's own bottle, or a tinted potion without it. */
    private static ItemStack tinted(WineKind kind, boolean great) {
        // The colour is set before the stack goes to VineyardPack.bottle, so the tinted-potion
        // look is already in place whatever that call does with it.
        ItemStack bottle = new ItemStack(Material.POTION);
        // The pattern match also binds meta, and the colour is only applied when the meta really
        // is a PotionMeta.
        if (bottle.getItemMeta() instanceof PotionMeta meta) {
            meta.setColor(Color.fromRGB(kind.color()));
            bottle.setItemMeta(meta);
        }
        VineyardPack.bottle(bottle, kind, great, null);
        return bottle;
    }

    /**
     * Makes one entry per plantable terroir in the order plantable returns them, known or not.
     */
    private List<ItemStack> terroirs(Player p, VineJournal j) {
        List<ItemStack> out = new ArrayList<>();
        for (Terroir t : Terroir.plantable()) {
            List<String> blocks = settings().terroirs().blocks(t);
            // The icon is the first configured block name, matched to a Material. It stays null
            // when the list is empty or the name matches nothing. The isItem checks below then
            // fall back to gray dye for an unknown terroir and dirt for a known one, since some
            // blocks have no item form.
            Material icon = blocks.isEmpty() ? null : Material.matchMaterial(blocks.get(0));
            List<String> pretty = new ArrayList<>();
            for (String b : blocks) {
                pretty.add(VineyardItems.pretty(b));
            }
            if (!j.knows(t)) {
                out.add(item(new ItemStack(icon != null && icon.isItem() ? icon : Material.GRAY_DYE),
                        VineyardItems.line(messages.msg(p, "vineyard.journal.unknown")),
                        List.of(
                                // An unknown terroir still shows its soil blocks and grape.
                                VineyardItems.line(messages.msg(p, "vineyard.journal.terroir-soil",
                                        Map.of("blocks", String.join(", ", pretty)))),
                                VineyardItems.line(messages.msg(p, "vineyard.journal.terroir-grape",
                                        Map.of("variety", items().varietyName(p, t.variety())))),
                                VineyardItems.line(messages.msg(p, "vineyard.journal.terroir-hint")))));
                continue;
            }
            // The "&f" prefix is a colour code, handed to VineyardItems.line along with the
            // localized terroir name.
            out.add(item(new ItemStack(icon != null && icon.isItem() ? icon : Material.DIRT),
                    VineyardItems.line("&f" + items().terroirName(p, t)),
                    List.of(
                            VineyardItems.line(messages.msg(p, terroirEffectKey(t))),
                            VineyardItems.line(messages.msg(p, "vineyard.journal.terroir-soil",
                                    Map.of("blocks", String.join(", ", pretty)))),
                            VineyardItems.line(messages.msg(p, "vineyard.journal.terroir-grape",
                                    Map.of("variety", items().varietyName(p, t.variety())))))));
        }
        return out;
    }

    /**
     * Makes one entry per WineKind, so its length and order match the wines chapter.
     */
    private List<ItemStack> pairings(Player p, VineJournal j) {
        List<ItemStack> out = new ArrayList<>();
        for (WineKind kind : WineKind.values()) {
            String food = j.pairingFood(kind);
            String wine = items().wineName(p, kind);
            if (food == null) {
                out.add(item(new ItemStack(Material.BOWL),
                        VineyardItems.line(messages.msg(p, "vineyard.journal.pairing-unknown",
                                Map.of("wine", wine))),
                        List.of(VineyardItems.line(messages.msg(p, "vineyard.journal.pairing-hint")))));
            } else {
                // The pairing food id doubles as the icon when it names an item, and bread stands
                // in when it does not.
                Material m = Material.matchMaterial(food);
                out.add(item(new ItemStack(m != null && m.isItem() ? m : Material.BREAD),
                        messages.component(p, "vineyard.journal.pairing-entry", Map.of("wine", wine),
                                        "food", dish(food))
                                .decoration(TextDecoration.ITALIC, false),
                        List.of(VineyardItems.line(messages.msg(p, "vineyard.journal.pairing-bonus")))));
            }
        }
        return out;
    }

    /** The static cellar guide: one page per lesson, then the block sheets. */
    private List<ItemStack> guide(Player p) {
        // The lessons come first in GUIDE order, then the block sheets from bestBlocks, all on the
        // same paged list.
        List<ItemStack> out = new ArrayList<>();
        for (String topic : GUIDE) {
            String[] keys = guideKeys(topic);
            out.add(item(new ItemStack(Material.PAPER),
                    VineyardItems.line(messages.msg(p, keys[0])), List.of(
                    VineyardItems.line(messages.msg(p, keys[1])),
                    VineyardItems.line(messages.msg(p, keys[2])),
                    VineyardItems.line(messages.msg(p, keys[3])))));
        }
        out.addAll(bestBlocks(p));
        return out;
    }

    /**
     * The cellar chapter's second half: for each place-block in a vineyard, whether it
     * belongs there or spoils the harvest. Block lists and numbers come from the settings.
     */
    private List<ItemStack> bestBlocks(Player p) {
        // The text is built from the live settings, so it follows config changes on the next draw.
        // AMPLE blocks are listed as the best soil and CLASSIC blocks as acceptable.
        VineyardSettings s = settings();
        String clay = blocks(s.terroirs().blocks(Terroir.AMPLE));
        String plain = blocks(s.terroirs().blocks(Terroir.CLASSIC));
        // Locale.ROOT keeps a decimal point on every server locale. A factor of 1.5 always shows
        // as "1.50".
        String factor = String.format(Locale.ROOT, "%.2f", s.cellarFactor(true));
        String min = Integer.toString(s.pressMinGrapes());

        List<ItemStack> out = new ArrayList<>();
        out.add(sheet(p, Material.CLAY, "vineyard.journal.best-soil",
                messages.msg(p, "vineyard.journal.best-soil-best", Map.of("blocks", clay)),
                messages.msg(p, "vineyard.journal.best-soil-ok", Map.of("blocks", plain)),
                messages.msg(p, "vineyard.journal.best-soil-avoid"),
                messages.msg(p, "vineyard.journal.best-soil-more")));
        out.add(sheet(p, Material.OAK_FENCE, "vineyard.journal.best-fence",
                messages.msg(p, "vineyard.journal.best-fence-ok"),
                messages.msg(p, "vineyard.journal.best-fence-avoid"),
                messages.msg(p, "vineyard.journal.best-none")));
        out.add(sheet(p, Material.COMPOSTER, "vineyard.journal.best-press",
                messages.msg(p, "vineyard.journal.best-press-ok"),
                messages.msg(p, "vineyard.journal.best-press-min", Map.of("min", min)),
                messages.msg(p, "vineyard.journal.best-none")));
        out.add(sheet(p, Material.CAULDRON, "vineyard.journal.best-vat",
                messages.msg(p, "vineyard.journal.best-vat-ok"),
                messages.msg(p, "vineyard.journal.best-none")));
        out.add(sheet(p, Material.CHISELED_BOOKSHELF, "vineyard.journal.best-cellar",
                messages.msg(p, "vineyard.journal.best-cellar-best", Map.of("factor", factor)),
                messages.msg(p, "vineyard.journal.best-cellar-ok"),
                messages.msg(p, "vineyard.journal.best-cellar-avoid")));
        return out;
    }

    /** A guide sheet: a title key plus already-resolved lore lines. */
    private ItemStack sheet(Player p, Material icon, String title, String... lines) {
        // The title is a message key resolved here, while the lore strings come in already
        // resolved, some with placeholders filled in by the caller.
        List<Component> lore = new ArrayList<>();
        for (String l : lines) {
            lore.add(VineyardItems.line(l));
        }
        return item(new ItemStack(icon), VineyardItems.line(messages.msg(p, title)), lore);
    }

    /** Pretty names of the blocks, comma-joined in the given order. */
    private static String blocks(List<String> names) {
        // An empty list gives an empty string. The names keep the order the settings list them in.
        List<String> pretty = new ArrayList<>();
        for (String b : names) {
            pretty.add(VineyardItems.pretty(b));
        }
        return String.join(", ", pretty);
    }

    private ItemStack tab(Player p, VineJournal j, VineJournalMenu.Chapter c, boolean open) {
        // Tabs for collection chapters show known out of total, so a journal with 2 of 6 wines
        // noted shows the count message with known 2 and total 6. The cellar tab shows a fixed
        // message.
        String count = switch (c) {
            case WINES -> count(p, j.winesKnown(), WineKind.values().length);
            case TERROIRS -> count(p, j.terroirsKnown(), Terroir.plantable().size());
            case PAIRINGS -> count(p, j.pairingsKnown(), WineKind.values().length);
            case CELLAR -> messages.msg(p, "vineyard.journal.guide-count");
        };
        ItemStack art = VineyardPack.tab(c.rgb(), open);
        // Without pack art, the dye comes from TAB_DYES by ordinal, so that array must keep one
        // entry per Chapter in enum order.
        ItemStack ribbon = art == null ? new ItemStack(TAB_DYES[c.ordinal()]) : art;
        ItemStack tab = item(ribbon,
                VineyardItems.line((open ? "&6&l» " : "&e") + chapterName(p, c)),
                List.of(
                        VineyardItems.line("&7" + count),
                        VineyardItems.line(messages.msg(p, open
                                ? "vineyard.journal.chapter-open" : "vineyard.journal.chapter-click"))));
        // The glint marks the open tab, along with the » prefix and the chapter-open line.
        if (open) {
            ItemMeta meta = tab.getItemMeta();
            meta.setEnchantmentGlintOverride(Boolean.TRUE);
            tab.setItemMeta(meta);
        }
        return tab;
    }

    private String count(Player p, int known, int total) {
        // Both numbers go in as decimal strings under the known and total placeholders.
        return messages.msg(p, "vineyard.journal.count",
                Map.of("known", Integer.toString(known), "total", Integer.toString(total)));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        // Every click is cancelled while a journal is the top inventory, including clicks in the
        // player's own inventory, so shift-clicks cannot push items into the book.
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof VineJournalMenu menu) {
            event.setCancelled(true);
            // Only clicks inside the journal itself go on to the button logic, so getSlot below is
            // a slot of the 54-slot window.
            if (event.getClickedInventory() != menu.getInventory()) {
                return;
            }
            Player p = menu.viewer;
            int slot = event.getSlot();
            // A tab click switches chapter and goes back to page 0, since the old page number may
            // not exist in the new chapter.
            VineJournalMenu.Chapter target = VineJournalMenu.isTab(slot)
                    ? VineJournalMenu.Chapter.atTab(slot) : null;
            if (target != null) {
                menu.chapter = target;
                menu.page = 0;
                draw(menu);
                p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.6f, 1.2f);
                return;
            }
            // The arrows change page with no bounds check and rely on the clamp in draw. Clicking
            // the empty slot 45 on page 0 sets page to -1, and draw puts it back to 0.
            switch (slot) {
                case VineJournalMenu.SLOT_PREV -> {
                    menu.page--;
                    draw(menu);
                    p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.6f, 1f);
                }
                case VineJournalMenu.SLOT_NEXT -> {
                    menu.page++;
                    draw(menu);
                    p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.6f, 1f);
                }
                // Closing the window or opening the vat is deferred to the next tick, because
                // Bukkit's inventory handling does not allow switching or closing inventories from
                // inside a click event.
                case VineJournalMenu.SLOT_CLOSE -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (menu.back != null) {
                        vineyard.reopenVat(p, menu.back);
                    } else {
                        p.closeInventory();
                    }
                });
                default -> {
                }
            }
            return;
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        // Only drags made while a journal is the top inventory are looked at.
        if (!(event.getView().getTopInventory().getHolder() instanceof VineJournalMenu)) {
            return;
        }
        // Cancel only drags touching the book; player-inventory-only drags pass through.
        int top = event.getView().getTopInventory().getSize();
        for (int raw : event.getRawSlots()) {
            if (raw < top) {
                event.setCancelled(true);
                return;
            }
        }
    }

    private String chapterName(Player p, VineJournalMenu.Chapter c) {
        // Maps a chapter to the message key for its name. The switch covers every Chapter, so
        // adding one will not compile until it gets a key here.
        return messages.msg(p, switch (c) {
            case WINES -> "vineyard.journal.chapter-wines";
            case TERROIRS -> "vineyard.journal.chapter-terroirs";
            case PAIRINGS -> "vineyard.journal.chapter-pairings";
            case CELLAR -> "vineyard.journal.chapter-cellar";
        });
    }

    private static String effectKey(WineKind kind) {
        // One effect description key per WineKind. The switch must cover every kind, so a new kind
        // needs a key here.
        return switch (kind) {
            case RED -> "vineyard.journal.effect-red";
            case WHITE -> "vineyard.journal.effect-white";
            case ROSE -> "vineyard.journal.effect-rose";
            case ICE -> "vineyard.journal.effect-ice";
            case RAISIN -> "vineyard.journal.effect-raisin";
            case NETHER -> "vineyard.journal.effect-nether";
        };
    }

    private static String terroirEffectKey(Terroir t) {
        // Gives the description key shown for a known terroir in the terroirs chapter.
        return switch (t) {
            case CLASSIC -> "vineyard.journal.terroir-classic";
            case AMPLE -> "vineyard.journal.terroir-ample";
            case ROCKY -> "vineyard.journal.terroir-rocky";
            case MINERAL -> "vineyard.journal.terroir-mineral";
            case SOLAR -> "vineyard.journal.terroir-solar";
            case CHALK -> "vineyard.journal.terroir-chalk";
            case UNDERGROWTH -> "vineyard.journal.terroir-undergrowth";
            case GLACIER -> "vineyard.journal.terroir-glacier";
            case EMBER -> "vineyard.journal.terroir-ember";
            case BLEND -> "vineyard.terroir.blend";
        };
    }

    /** Lesson keys per guide topic: title, then the three body lines. */
    private static String[] guideKeys(String topic) {
        // Returns the title key and then three body-line keys, the order guide reads them in.
        // "tipsy" and any topic not listed both fall to the default branch.
        return switch (topic) {
            case "vine" -> new String[] {"vineyard.journal.guide-vine",
                    "vineyard.journal.guide-vine-1", "vineyard.journal.guide-vine-2",
                    "vineyard.journal.guide-vine-3"};
            case "harvest" -> new String[] {"vineyard.journal.guide-harvest",
                    "vineyard.journal.guide-harvest-1", "vineyard.journal.guide-harvest-2",
                    "vineyard.journal.guide-harvest-3"};
            case "press" -> new String[] {"vineyard.journal.guide-press",
                    "vineyard.journal.guide-press-1", "vineyard.journal.guide-press-2",
                    "vineyard.journal.guide-press-3"};
            case "bottle" -> new String[] {"vineyard.journal.guide-bottle",
                    "vineyard.journal.guide-bottle-1", "vineyard.journal.guide-bottle-2",
                    "vineyard.journal.guide-bottle-3"};
            case "sips" -> new String[] {"vineyard.journal.guide-sips",
                    "vineyard.journal.guide-sips-1", "vineyard.journal.guide-sips-2",
                    "vineyard.journal.guide-sips-3"};
            case "cellar" -> new String[] {"vineyard.journal.guide-cellar",
                    "vineyard.journal.guide-cellar-1", "vineyard.journal.guide-cellar-2",
                    "vineyard.journal.guide-cellar-3"};
            default -> new String[] {"vineyard.journal.guide-tipsy",
                    "vineyard.journal.guide-tipsy-1", "vineyard.journal.guide-tipsy-2",
                    "vineyard.journal.guide-tipsy-3"};
        };
    }

    private String defectName(Player p, WineKind.Defect defect) {
        // Resolves a wine's defect to its localized name for the wine-defect line.
        return messages.msg(p, switch (defect) {
            case SLOWNESS -> "vineyard.defect.slowness";
            case PARANOIA -> "vineyard.defect.paranoia";
            case HUNGER -> "vineyard.defect.hunger";
            case NUMB_HANDS -> "vineyard.defect.numb-hands";
            case QUEASY -> "vineyard.defect.queasy";
            case WET_BURN -> "vineyard.defect.wet-burn";
        });
    }

    /** A pairing food as a translatable item name, or its prettified id if no material matches. */
    static Component dish(String food) {
        // A matching material gives a translatable name, which the client shows in its own
        // language. Otherwise the prettified raw id is shown as plain text.
        Material m = Material.matchMaterial(food);
        return m == null
                ? Component.text(VineyardItems.pretty(food))
                : Component.translatable(m.translationKey());
    }

    private static ItemStack item(ItemStack stack, Component name, List<Component> lore) {
        // Changes and returns the stack it is given. Only the name has italic turned off here, and
        // the lore is set exactly as the caller built it.
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(name.decoration(TextDecoration.ITALIC, false));
        meta.lore(lore);
        // Hide the extra tooltip and attribute lines.
        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP, ItemFlag.HIDE_ATTRIBUTES);
        stack.setItemMeta(meta);
        return stack;
    }

    private static ItemStack blank(Material material) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        // The hidden tooltip means panes used as filler show nothing when hovered.
        meta.setHideTooltip(true);
        stack.setItemMeta(meta);
        return stack;
    }

    /** The fallback cover: a small diagonal check of two coloured panes. */
    private static void frame(Inventory inv) {
        ItemStack a = blank(Material.PURPLE_STAINED_GLASS_PANE);
        ItemStack b = blank(Material.MAGENTA_STAINED_GLASS_PANE);
        for (int slot = 0; slot < VineJournalMenu.SIZE; slot++) {
            // The pane is picked by the parity of row plus column. Slot 0 (row 0, col 0) gets
            // purple, slot 1 gets magenta, slot 9 (row 1, col 0) gets magenta and slot 10 gets
            // purple, which gives the diagonal check.
            inv.setItem(slot, ((slot / 9 + slot % 9) % 2 == 0) ? a : b);
        }
    }

    private static UUID uuid(String id) {
        // A null or badly formed id gives null instead of an exception, and draw then falls back
        // to the viewer's journal.
        try {
            return id == null ? null : UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

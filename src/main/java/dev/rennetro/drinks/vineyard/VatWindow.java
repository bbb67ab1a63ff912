/*
 * Builds and serves two read-only 54-slot chest windows, a vat view and a cellar. VatMenu and
 * CellarMenu holders mark those windows so the listener can spot them. openVat and openCellar fill
 * the slots from data the caller passes in. The click and drag handlers cancel every change to
 * them and route only the close, bottling and soils buttons. start must run before any window
 * opens, or clicks are not cancelled. shutdown closes every such window and then unregisters the
 * listener.
 */
package dev.rennetro.drinks.vineyard;

import dev.rennetro.drinks.text.DrinkMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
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
 * The two read-only windows of the vineyard: the vat view and the cellar.
 */
public final class VatWindow implements Listener {

    /**
     * Six rows of nine; both createInventory and the checkerboard loop in background use it, so
     * the slot constants below must stay under 54.
     */
    static final int SIZE = 54;
    /**
     * Slot numbers are row * 9 + column from zero, so 8 is the top-right corner and 13 is row 1,
     * column 4; onClick compares event.getSlot against these.
     */
    static final int SLOT_CLOSE = 8;
    static final int SLOT_WINE = 13;
    static final int SLOT_STAGE = 20;
    static final int SLOT_STARS = 22;
    static final int SLOT_MAX = 24;
    static final int SLOT_TIME = 29;
    static final int SLOT_BOTTLES = 31;
    static final int SLOT_TERROIR = 33;
    /**
     * Shares 40 with SLOT_HINT, but onClick only bottles when the holder is a VatMenu, so clicking
     * the cellar hint does nothing.
     */
    static final int SLOT_ACTION = 40;
    static final int SLOT_SOILS = 42;
    // Cellar: cool storage, six shelf slots for resting bottles, and a hint.
    static final int SLOT_COOL = 13;
    /**
     * Index i of the shelf list passed to openCellar lands in SHELF[i]; slot 22, the middle of
     * that row, is skipped, and list entries past the sixth are never drawn.
     */
    static final int[] SHELF = {19, 20, 21, 23, 24, 25};
    static final int SLOT_HINT = 40;

    /** A vat view for one vat spot. */
    static final class VatMenu implements InventoryHolder {
        final Player viewer;
        /**
         * Compared in openVat to decide between redraw and reopen, and handed to bottleFromMenu
         * and openSoils on clicks.
         */
        final String spot;
        /**
         * Set only after createInventory, which needs the holder first, so getInventory returns
         * null until openVat assigns it.
         */
        private Inventory inventory;

        VatMenu(Player viewer, String spot) {
            this.viewer = viewer;
            this.spot = spot;
        }

        public Inventory getInventory() {
            return inventory;
        }
    }

    /** Holder marking the cellar window. */
    static final class CellarMenu implements InventoryHolder {
        /**
         * Assigned in openCellar right after the inventory is created with this holder.
         */
        private Inventory inventory;

        public Inventory getInventory() {
            return inventory;
        }
    }

    private final JavaPlugin plugin;
    private final DrinkMessages messages;
    private final VineyardManager vineyard;

    VatWindow(JavaPlugin plugin, DrinkMessages messages, VineyardManager vineyard) {
        this.plugin = plugin;
        this.messages = messages;
        this.vineyard = vineyard;
    }

    /**
     * Must run once before windows open; without it clicks and drags in them are not cancelled.
     */
    void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Closes open vat and cellar windows before unregistering, so no player keeps a window whose
     * clicks would no longer be cancelled.
     */
    void shutdown() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The top inventory's holder is the marker that tells these windows apart from any
            // other open inventory.
            InventoryHolder h = p.getOpenInventory().getTopInventory().getHolder();
            if (h instanceof VatMenu || h instanceof CellarMenu) {
                p.closeInventory();
            }
        }
        HandlerList.unregisterAll(this);
    }

    /**
     * Both overloads resolve a message key in the player's language through DrinkMessages; the
     * second fills in the named placeholders.
     */
    private String msg(Player p, String key) {
        return messages.msg(p, key);
    }

    private String msg(Player p, String key, Map<String, String> vars) {
        return messages.msg(p, key, vars);
    }

    // --- vat view ------------------------------------------------------------------------

    void openVat(Player p, String spot, VatInfo.View view, Terroir terroir, boolean press) {
        // An open view of the same spot is redrawn in place instead of reopened.
        VatMenu menu = p.getOpenInventory().getTopInventory().getHolder() instanceof VatMenu open
                && open.spot.equals(spot) ? open : null;
        // No open view of the same spot, so a new holder and inventory are built; the press flag
        // picks the title only here, so a redraw keeps the old title.
        if (menu == null) {
            menu = new VatMenu(p, spot);
            Component title = VineyardItems.line(
                    msg(p, press ? "vineyard.vat-menu.title-press" : "vineyard.vat-menu.title"));
            // The holder must exist before createInventory so getHolder later returns it; slots
            // are drawn before opening so the first frame is complete.
            menu.inventory = Bukkit.createInventory(menu, SIZE, VineyardPack.cellarTitle(title));
            drawVat(menu.inventory, p, view, terroir);
            p.openInventory(menu.inventory);
        } else {
            // Redrawing the same inventory updates the open window without closing it.
            drawVat(menu.inventory, p, view, terroir);
        }
    }

    private void drawVat(Inventory inv, Player p, VatInfo.View v, Terroir terroir) {
        // background clears every slot first, so items from an earlier stage never linger after a
        // redraw.
        background(inv);
        VineyardItems items = vineyard.items();

        if (v.stage() == VatInfo.Stage.EMPTY) {
            // The empty stage draws its own reduced layout and returns, so the switches below
            // never meet EMPTY.
            drawEmptyVat(inv, p, v);
            return;
        }

        // The name shows "?" while the wine kind is still unknown, matching the plain glass bottle
        // drawn below.
        String wine = v.wine() == null ? "?" : items.wineName(p, v.wine(), terroir);
        // The wine in the middle: a bottle tinted in the wine's colour, once the kind is known.
        inv.setItem(SLOT_WINE, item(
                v.wine() == null
                        ? new ItemStack(Material.GLASS_BOTTLE)
                        : tinted(v.wine(), terroir),
                "&f" + wine,
                List.of(msg(p, "vineyard.vat-menu.stage",
                        Map.of("stage", stageName(p, v.stage()))))));

        // Stage, stars, time and bottles.
        Material stageIcon = switch (v.stage()) {
            case TREADING -> Material.COMPOSTER;
            case FERMENTING -> Material.CAULDRON;
            case READY -> Material.HONEY_BOTTLE;
            case EMPTY -> Material.CAULDRON;
        };
        inv.setItem(SLOT_STAGE, item(new ItemStack(stageIcon),
                msg(p, "vineyard.vat-menu.stage", Map.of("stage", stageName(p, v.stage()))), List.of()));
        // A star count of 0 or less means the quality is not known yet, so the unknown message is
        // shown instead of stars.
        inv.setItem(SLOT_STARS, item(
                new ItemStack(Material.NETHER_STAR),
                v.stars() > 0
                        ? msg(p, "vineyard.vat-menu.stars", Map.of("stars", Pressing.stars(v.stars())))
                        : msg(p, "vineyard.vat-menu.stars-unknown"),
                List.of()));
        // The lore explains the cap: during treading it still depends on the load, and in later
        // stages it is fixed.
        inv.setItem(SLOT_MAX, item(
                new ItemStack(Material.GOLD_NUGGET),
                msg(p, "vineyard.vat-menu.stars-max", Map.of("stars", Pressing.stars(v.maxStars()))),
                List.of(msg(p, v.stage() == VatInfo.Stage.TREADING
                        ? "vineyard.vat-menu.stars-max-load"
                        : "vineyard.vat-menu.stars-max-fixed"))));
        // Only fermentation has a countdown; msLeft is turned into text by duration.
        String time = switch (v.stage()) {
            case EMPTY, TREADING -> msg(p, "vineyard.vat-menu.time-treading");
            case FERMENTING -> msg(p, "vineyard.vat-menu.time",
                    Map.of("time", duration(p, v.msLeft())));
            case READY -> msg(p, "vineyard.vat-menu.time-none");
        };
        inv.setItem(SLOT_TIME, item(new ItemStack(Material.CLOCK), time, List.of()));
        inv.setItem(SLOT_BOTTLES, item(
                new ItemStack(Material.GLASS_BOTTLE, Math.max(1, Math.min(64, v.bottles()))),
                msg(p, "vineyard.vat-menu.bottles", Map.of("bottles", Integer.toString(v.bottles()))),
                v.stage() == VatInfo.Stage.TREADING
                        ? List.of(msg(p, "vineyard.vat-menu.load",
                                Map.of("count", Integer.toString(v.grapes()),
                                        "capacity", Integer.toString(v.capacity()))))
                        : List.of()));

        // With no terroir the slot keeps its background pane.
        if (terroir != null) {
            // matchMaterial gives null for unknown names, and some materials cannot be item
            // stacks, so both cases fall back to BUNDLE below.
            Material icon = Material.matchMaterial(VatInfo.terroirIcon(terroir, vineyard.settings().terroirs()));
            List<String> soil = new ArrayList<>();
            List<String> blocks = vineyard.settings().terroirs().blocks(terroir);
            // The soil line appears only when the terroir lists blocks; each block name is
            // prettified and joined with commas.
            if (!blocks.isEmpty()) {
                List<String> pretty = new ArrayList<>();
                for (String b : blocks) {
                    pretty.add(VineyardItems.pretty(b));
                }
                soil.add(msg(p, "vineyard.journal.terroir-soil",
                        Map.of("blocks", String.join(", ", pretty))));
            }
            inv.setItem(SLOT_TERROIR, item(
                    new ItemStack(icon != null && icon.isItem() ? icon : Material.BUNDLE),
                    msg(p, "vineyard.vat-menu.terroir", Map.of("terroir", items.terroirName(p, terroir))),
                    soil));
        }
        inv.setItem(SLOT_SOILS, item(new ItemStack(Material.BOOK),
                msg(p, "vineyard.vat-menu.soils"),
                List.of(msg(p, "vineyard.vat-menu.soils-lore"))));

        // The action field at the bottom.
        ItemStack action = switch (v.stage()) {
            case EMPTY -> item(new ItemStack(Material.PAPER),
                    msg(p, "vineyard.vat-menu.empty-help", Map.of("min", Integer.toString(v.minGrapes()))),
                    List.of());
            // Too few grapes of the leading variety shows a barrier; for example, best 3 and min 5
            // fills the too-few message with "3" and "5".
            case TREADING -> v.bestVariety() < v.minGrapes()
                    ? item(new ItemStack(Material.BARRIER),
                            msg(p, "vineyard.press.too-few",
                                    Map.of("best", Integer.toString(v.bestVariety()),
                                            "min", Integer.toString(v.minGrapes()))),
                            List.of(msg(p, "vineyard.vat-menu.action-tread-2")))
                    : item(new ItemStack(Material.PAPER),
                            msg(p, "vineyard.vat-menu.action-tread"),
                            List.of(msg(p, "vineyard.vat-menu.action-tread-2")));
            case FERMENTING -> item(new ItemStack(Material.PAPER),
                    msg(p, "vineyard.vat-menu.action-wait"), List.of());
            // Whether the player carries a glass bottle is checked only at draw time, so the icon
            // changes only when the view is redrawn.
            case READY -> hasBottle(p)
                    ? item(new ItemStack(Material.POTION),
                            msg(p, "vineyard.vat-menu.action-bottle"),
                            List.of(msg(p, "vineyard.vat-menu.action-bottle-lore")))
                    : item(new ItemStack(Material.BARRIER),
                            msg(p, "vineyard.vat-menu.action-no-bottle"), List.of());
        };
        // onClick routes any click on this slot in a vat view to bottleFromMenu, whatever icon is
        // shown.
        inv.setItem(SLOT_ACTION, action);
        inv.setItem(SLOT_CLOSE, item(new ItemStack(Material.BARRIER),
                msg(p, "vineyard.journal.close"), List.of()));
    }

    /**
     * Draws only wine, stage, action, soils and close; the load line shows a count of "0" against
     * the vat's capacity.
     */
    private void drawEmptyVat(Inventory inv, Player p, VatInfo.View v) {
        inv.setItem(SLOT_WINE, item(new ItemStack(Material.GLASS_BOTTLE),
                msg(p, "vineyard.vat-menu.empty"),
                List.of(msg(p, "vineyard.vat-menu.stage", Map.of("stage", stageName(p, v.stage()))))));
        inv.setItem(SLOT_STAGE, item(new ItemStack(Material.CAULDRON),
                msg(p, "vineyard.vat-menu.stage", Map.of("stage", stageName(p, v.stage()))), List.of()));
        inv.setItem(SLOT_ACTION, item(new ItemStack(Material.PAPER),
                msg(p, "vineyard.vat-menu.empty-help", Map.of("min", Integer.toString(v.minGrapes()))),
                List.of(msg(p, "vineyard.vat-menu.load",
                        Map.of("count", "0", "capacity", Integer.toString(v.capacity()))))));
        inv.setItem(SLOT_SOILS, item(new ItemStack(Material.BOOK),
                msg(p, "vineyard.vat-menu.soils"),
                List.of(msg(p, "vineyard.vat-menu.soils-lore"))));
        inv.setItem(SLOT_CLOSE, item(new ItemStack(Material.BARRIER),
                msg(p, "vineyard.journal.close"), List.of()));
    }

    private static boolean hasBottle(Player p) {
        // Searches the player's own inventory for any glass bottle, whatever its amount.
        return p.getInventory().contains(Material.GLASS_BOTTLE);
    }

    /**
     * Maps each stage to its message key; the switch covers every constant, so the player always
     * gets a name.
     */
    private String stageName(Player p, VatInfo.Stage stage) {
        return msg(p, switch (stage) {
            case EMPTY -> "vineyard.vat-menu.stage-empty";
            case TREADING -> "vineyard.vat-menu.stage-treading";
            case FERMENTING -> "vineyard.vat-menu.stage-fermenting";
            case READY -> "vineyard.vat-menu.stage-ready";
        });
    }

    // --- cellar --------------------------------------------------------------------------

    /**
     * One bottle on the shelf, plus how much time is left until its next age.
     */
    record Shelved(Pressing.Bottle bottle, long msToNext) {
    }

    /**
     * Always builds a new window, unlike openVat, so the cellar is redrawn only by opening it
     * again.
     */
    void openCellar(Player p, List<Shelved> slots, boolean cool, VineyardSettings s) {
        CellarMenu menu = new CellarMenu();
        Inventory inv = Bukkit.createInventory(menu, SIZE,
                VineyardPack.cellarTitle(VineyardItems.line(msg(p, "vineyard.cellar-menu.title"))));
        menu.inventory = inv;
        background(inv);
        VineyardItems items = vineyard.items();

        // Cool storage state and its ageing factor.
        String factor = String.format(Locale.ROOT, "%.2f", s.cellarFactor(true));
        inv.setItem(SLOT_COOL, cool
                ? item(new ItemStack(Material.BLUE_ICE),
                        msg(p, "vineyard.cellar-menu.cool", Map.of("factor", factor)),
                        List.of(msg(p, "vineyard.cellar-menu.cool-rule")))
                : item(new ItemStack(Material.STONE_BRICKS),
                        msg(p, "vineyard.cellar-menu.not-cool"),
                        List.of(msg(p, "vineyard.cellar-menu.cool-rule"),
                                msg(p, "vineyard.cellar-menu.cool-gain", Map.of("factor", factor)))));

        // A missing list entry, a null entry or a null bottle leaves that shelf slot with its
        // background.
        for (int i = 0; i < SHELF.length; i++) {
            Shelved sh = i < slots.size() ? slots.get(i) : null;
            if (sh == null || sh.bottle() == null) {
                continue;
            }
            Pressing.Bottle b = sh.bottle();
            // The age comes from the bottle's aged value and the settings; a null next age means
            // the bottle is at its last age.
            Vintage.Age age = Vintage.age(b.aged(), s);
            List<String> lore = new ArrayList<>();
            lore.add(msg(p, "vineyard.cellar-menu.age",
                    Map.of("age", items.ageName(p, age), "days", Long.toString(Vintage.days(b.aged())))));
            lore.add(msg(p, "vineyard.vat-menu.stars", Map.of("stars", Pressing.stars(b.stars()))));
            Vintage.Age next = VatInfo.next(age);
            lore.add(next == null
                    ? msg(p, "vineyard.cellar-menu.final")
                    : msg(p, "vineyard.cellar-menu.next",
                            Map.of("age", items.ageName(p, next), "time", duration(p, sh.msToNext()))));
            // Uses the same tinted bottle icon as the vat view, coloured from the bottle's kind
            // and terroir.
            inv.setItem(SHELF[i], item(tinted(b.kind(), b.terroir()),
                    "&f" + items.wineName(p, b.kind(), b.terroir()), lore));
        }

        inv.setItem(SLOT_HINT, item(new ItemStack(Material.PAPER),
                msg(p, "vineyard.cellar-menu.hint"), List.of()));
        inv.setItem(SLOT_CLOSE, item(new ItemStack(Material.BARRIER),
                msg(p, "vineyard.journal.close"), List.of()));
        p.openInventory(inv);
    }

    // --- clicks --------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        // Windows are recognised by the top inventory's holder, so clicks in the player's own half
        // while one is open also reach this handler.
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof VatMenu) && !(holder instanceof CellarMenu)) {
            return;
        }
        // All views are read-only; every click is cancelled, only the buttons react.
        event.setCancelled(true);
        // Clicks in the bottom inventory stay cancelled but trigger no button; a clicker that is
        // not a Player is ignored as well.
        if (event.getClickedInventory() != event.getView().getTopInventory()
                || !(event.getWhoClicked() instanceof Player p)) {
            return;
        }
        if (event.getSlot() == SLOT_CLOSE) {
            // Closing is deferred to the next tick through the scheduler so the inventory is not
            // closed inside its own click event.
            Bukkit.getScheduler().runTask(plugin, p::closeInventory);
            return;
        }
        // Bottling from the vat view.
        if (holder instanceof VatMenu menu && event.getSlot() == SLOT_ACTION) {
            // Runs inside the click event; what happens next is up to VineyardManager.
            vineyard.bottleFromMenu(p, menu.spot);
        }
        // The soils tab opens the journal's soil page for this spot.
        else if (holder instanceof VatMenu menu && event.getSlot() == SLOT_SOILS) {
            // Also deferred a tick, since it opens another window; if the journal window is absent
            // the click does nothing.
            Bukkit.getScheduler().runTask(plugin, () -> {
                var journal = vineyard.journalWindow();
                if (journal != null) {
                    journal.openSoils(p, menu.spot);
                }
            });
        }
    }

    /**
     * Drags are cancelled only when a raw slot lies in the top inventory (raw slots below its
     * size); with 54 slots, a drag over raw slots 60 and 61 stays inside the player's inventory
     * and is allowed.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof VatMenu) && !(holder instanceof CellarMenu)) {
            return;
        }
        int top = event.getView().getTopInventory().getSize();
        for (int raw : event.getRawSlots()) {
            if (raw < top) {
                event.setCancelled(true);
                return;
            }
        }
    }

    // --- helpers -------------------------------------------------------------------------

    String duration(Player p, long ms) {
        // The split array is read as days, hours, minutes and a fourth part; only the largest
        // non-zero unit and the next one below it are shown.
        long[] d = VatInfo.split(ms);
        // For example 2 days 3 hours 40 minutes prints the days message with 2 and 3, and the
        // minutes are dropped.
        if (d[0] > 0) {
            return msg(p, "vineyard.cellar-menu.duration-days",
                    Map.of("days", Long.toString(d[0]), "hours", Long.toString(d[1])));
        }
        if (d[1] > 0) {
            return msg(p, "vineyard.cellar-menu.duration-hours",
                    Map.of("hours", Long.toString(d[1]), "minutes", Long.toString(d[2])));
        }
        // Under an hour prints minutes and the zero-padded fourth part, so {0, 0, 5, 7} gives
        // "5:07".
        return String.format(Locale.ROOT, "%d:%02d", d[2], d[3]);
    }

    private static void background(Inventory inv) {
        inv.clear();
        // With the resource pack on, the slots stay empty after clear because the pack draws the
        // background.
        if (VineyardPack.enabled()) {
            return; // the resource pack supplies the background
        }
        ItemStack a = blank(Material.BROWN_STAINED_GLASS_PANE);
        ItemStack b = blank(Material.BLACK_STAINED_GLASS_PANE);
        for (int slot = 0; slot < SIZE; slot++) {
            // (row + column) % 2 gives a checkerboard: slot 0 is brown, slot 1 black, slot 9 (row
            // 1, column 0) black.
            inv.setItem(slot, ((slot / 9 + slot % 9) % 2 == 0) ? a : b);
        }
    }

    /**
     * The colour comes from WineColor.of as an RGB int; the meta is set only if the potion has
     * PotionMeta, then VineyardPack.bottle adjusts the stack further.
     */
    private static ItemStack tinted(WineKind kind, Terroir terroir) {
        ItemStack bottle = new ItemStack(Material.POTION);
        if (bottle.getItemMeta() instanceof PotionMeta meta) {
            meta.setColor(Color.fromRGB(WineColor.of(kind, terroir)));
            bottle.setItemMeta(meta);
        }
        VineyardPack.bottle(bottle, kind, terroir, false, null);
        return bottle;
    }

    /**
     * Changes and returns the same stack; the display name has italics turned off because item
     * names are italic by default, while lore lines keep their own styling.
     */
    private static ItemStack item(ItemStack stack, String name, List<String> lore) {
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(VineyardItems.line(name).decoration(TextDecoration.ITALIC, false));
        List<Component> lines = new ArrayList<>();
        for (String l : lore) {
            lines.add(VineyardItems.line(l));
        }
        meta.lore(lines);
        // Hides extra tooltip lines and attributes so only the name and lore show.
        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP,
                ItemFlag.HIDE_ATTRIBUTES);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Filler panes hide their tooltip entirely, so hovering the background shows nothing.
     */
    private static ItemStack blank(Material material) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.setHideTooltip(true);
        stack.setItemMeta(meta);
        return stack;
    }
}

/*
 * Runs the brewery's cauldron menu. It draws the menu's face from the cauldron block and the
 * ingredients held in the menu, and turns clicks into loading, unloading, stirring, pouring and
 * bucketing. Finished worts and barrel casks sit in insertion-ordered maps keyed by a spot string:
 * menus use menu.spot and barrels use spotOf(block). Each click handler changes menu.ingredients
 * or those maps and then redraws the whole face with drawCauldron. startStir must pass stirBlocker
 * first; it then moves the consumed stacks into menu.reserved and starts a StirGame, and from then
 * on the ingredient slots are frozen and the recipe is fixed.
 */
package dev.rennetro.drinks.brewery;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class BreweryManager implements Listener {
    private final JavaPlugin plugin;
    private final BrewItems items;
    /**
     * Not final and read again on every draw and click, so replacing it changes aroma costs, pour
     * radius and quality caps from the next redraw on.
     */
    private BrewSettings settings = BrewSettings.defaults();
    /**
     * At most one finished wort per cauldron spot; while one is present it blocks stirring and
     * enables the pour and bucket buttons.
     */
    private final Map<String, BrewItems.Wort> worts = new LinkedHashMap<>();
    /**
     * Barrel state per spot; a missing or empty cask means the pour button shows no blend line.
     */
    private final Map<String, Cask> casks = new LinkedHashMap<>();

    /** A barrel within reach of a cauldron: where the wort could be poured. */
    private record Target(Block block, int room, double distanceSquared) {}

    /** The mug icon for a brew: its own colour when known, a murky one otherwise. */
    private ItemStack mugIcon(int rgb, boolean known) {
        // The tint uses the brew's own colour only when the brew is known, otherwise a fixed murky
        // colour, while the raw rgb and the known flag are still handed to the mug builder.
        return BreweryPack.mug(tinted(known ? rgb : 9206363),
                rgb, known, false, plugin.getLogger());
    }

    /**
     * A plain potion stack whose PotionMeta colour is set; the cast holds because a POTION item's
     * meta is a PotionMeta.
     */
    private static ItemStack tinted(int rgb) {
        ItemStack bottle = new ItemStack(Material.POTION);
        PotionMeta meta = (PotionMeta) bottle.getItemMeta();
        meta.setColor(Color.fromRGB(rgb));
        bottle.setItemMeta(meta);
        return bottle;
    }

    /**
     * Rebuilds every slot of the face from current state, so any handler can call it after a
     * change without tracking what moved.
     */
    private void drawCauldron(CauldronMenu menu) {
        Inventory inv = menu.getInventory();
        Player p = menu.viewer;
        boolean art = BreweryPack.enabled();
        // With the resource pack the inventory is cleared and empty slots stay blank for the
        // pack's art; without it a frame and inner filler are drawn first and later setItem calls
        // overwrite them.
        if (art) {
            inv.clear();
        } else {
            frame(inv, 45);
            inner(inv, CauldronMenu.INNER);
        }

        // ingredient slots: the player's own items, or dyed markers telling them what fits
        String[] names = { "brewery.slot-malt", "brewery.slot-sugar", "brewery.slot-yeast",
                "brewery.slot-aroma", "brewery.slot-aroma-2" };
        String[] hints = { "brewery.slot-malt-lore", "brewery.slot-sugar-lore",
                "brewery.slot-yeast-lore", "brewery.slot-aroma-lore", "brewery.slot-aroma-2-lore" };
        // Each ingredient slot shows the loaded stack itself if there is one, else nothing under
        // the pack, else a hint pane: purple for aroma indices, yellow for the others.
        for (int i = 0; i < CauldronMenu.INGREDIENT_SLOTS.length; i++) {
            ItemStack real = menu.ingredients[i];
            Material hint = CauldronMenu.isAromaIndex(i)
                    ? Material.PURPLE_STAINED_GLASS_PANE : Material.YELLOW_STAINED_GLASS_PANE;
            inv.setItem(CauldronMenu.INGREDIENT_SLOTS[i], real != null ? real
                    : art ? null
                    : decorate(new ItemStack(hint), line(msg(p, names[i])),
                            List.of(line(msg(p, hints[i])))));
        }

        // fire on the left, water on the right
        boolean fire = hasFire(menu.block);
        boolean water = fullWater(menu.block);
        // Soul fire is only checked when there is fire at all, so blue is never true over a cold
        // cauldron.
        boolean blue = fire && soulFire(menu.block);
        List<Component> fireLore = new ArrayList<>();
        fireLore.add(line(msg(p, fire ? "brewery.fire-ok-lore" : "brewery.fire-missing-lore")));
        fireLore.add(line(msg(p, blue ? "brewery.fire-blue" : "brewery.fire-blue-hint")));
        inv.setItem(19, decorate(
                new ItemStack(blue ? Material.SOUL_CAMPFIRE : Material.CAMPFIRE),
                line(msg(p, fire ? "brewery.fire-ok" : "brewery.fire-missing")), fireLore));
        inv.setItem(20, decorate(new ItemStack(water ? Material.WATER_BUCKET : Material.BUCKET),
                line(msg(p, water ? "brewery.water-ok" : "brewery.water-missing")),
                List.of(line(msg(p, water ? "brewery.water-ok-lore" : "brewery.water-missing-lore")))));

        // the preview: what would come of the stirring with the loaded ingredients
        inv.setItem(22, preview(menu));

        // the stirring bar and the stir button
        drawBar(menu);
        // The stir button gets the same fire and water readings as the two labels above, so they
        // cannot disagree within one draw.
        inv.setItem(38, stirButton(menu, fire, water));

        // the wort actions: pour it into a barrel, or take it in a bucket
        drawWortButtons(menu);

        inv.setItem(4, decorate(new ItemStack(Material.BOOK), line(msg(p, "brewery.info-name")),
                List.of(
                        line(msg(p, "brewery.info-cauldron-1")),
                        line(msg(p, "brewery.info-cauldron-2")),
                        line(msg(p, "brewery.info-cauldron-3")),
                        line(msg(p, "brewery.info-cauldron-4")),
                        line(msg(p, "brewery.info-cauldron-5")))));

        // the journal: how many public recipes this brewer knows, and a button to open it
        Journal j = journal(p.getUniqueId());
        // The lore counts the public recipes this player's journal knows against the public size
        // of the current book.
        inv.setItem(25, decorate(items.journalBook(), line(msg(p, "brewery.journal-button")),
                List.of(line(msg(p, "brewery.journal-count", Map.of(
                                "known", Integer.toString(j.publicKnown(settings.book())),
                                "total", Integer.toString(settings.book().publicSize())))),
                        line(msg(p, "brewery.journal-button-lore")))));
    }

    /**
     * The two actions for a finished wort: pour it into a nearby barrel, or fill a bucket.
     * Unavailable ones stay visible with the reason.
     */
    private void drawWortButtons(CauldronMenu menu) {
        Inventory inv = menu.getInventory();
        Player p = menu.viewer;
        // The wort is looked up by the menu's spot, the same key startStir and stirBlocker use.
        BrewItems.Wort wort = worts.get(menu.spot);
        String pourTitle = msg(p, "brewery.pour-name");
        String bucketTitle = msg(p, "brewery.bucket-name");
        // Without a wort both actions are drawn disabled with the same reason and no barrel search
        // is made.
        if (wort == null) {
            String reason = msg(p, "brewery.need-wort");
            inv.setItem(40, button(false, Material.BARREL, pourTitle, List.of(), reason));
            inv.setItem(42, button(false, Material.BUCKET, bucketTitle, List.of(), reason));
            return;
        }
        Target target = findBarrel(p, menu.block, wort.brew());
        List<Component> pourLore = new ArrayList<>();
        String pourReason = null;
        if (target == null) {
            pourReason = msg(p, "brewery.pour-none",
                    Map.of("radius", Integer.toString(settings.pourRadius())));
        } else {
            // The distance is the rounded square root of the squared distance, e.g. 10 becomes
            // 3.16 and shows as 3.
            pourLore.add(line(msg(p, "brewery.pour-target", Map.of(
                    "distance", Integer.toString((int) Math.round(Math.sqrt(target.distanceSquared))),
                    "room", Integer.toString(target.room)))));
            // the barrel's current quality, and the quality after blending in this wort
            Cask existing = casks.get(spotOf(target.block));
            // The blend line compares the barrel's quality now with its quality after adding
            // min(room, mugs) of this wort, e.g. room 4 and 6 mugs previews a blend of 4.
            if (existing != null && !existing.empty()) {
                long now = System.currentTimeMillis();
                pourLore.add(line(msg(p, "brewery.pour-blend", Map.of(
                        "from", BrewRules.starBar(existing.quality(now,
                                fermentOf(target.block, existing), ageOf(target.block))),
                        "to", BrewRules.starBar(existing.blendPreview(
                                Math.min(target.room, wort.mugs()), wort.quality()))))));
            }
        }
        inv.setItem(40, button(target != null, Material.BARREL, pourTitle, pourLore, pourReason));
        // Bucketing needs a plain bucket in the player's inventory; the no-bucket reason is passed
        // to button whether or not one is found.
        boolean bucket = hasPlainBucket(p);
        inv.setItem(42, button(bucket, Material.BUCKET, bucketTitle,
                List.of(line(msg(p, "brewery.bucket-lore",
                        Map.of("mugs", Integer.toString(wort.mugs()))))),
                msg(p, "brewery.no-bucket-reason")));
    }

    /** The brew the loaded aromas would make, or the running stir's brew. */
    private String brewOf(CauldronMenu menu) {
        // While stirring, gameBrew set by startStir stands even though the aroma stacks were taken
        // out of the slots.
        if (menu.running()) return menu.gameBrew; // the stirring owns the recipe now
        List<String> aromas = new ArrayList<>();
        // Only the two aroma slots decide the brew: their material names in slot order, with empty
        // slots skipped.
        for (int i : new int[] { 3, 4 }) {
            ItemStack s = menu.ingredients[i];
            if (s != null) aromas.add(s.getType().name());
        }
        return RecipeBook.combo(aromas);
    }

    /** What the loaded ingredients would make, without spending anything. */
    private ItemStack preview(CauldronMenu menu) {
        Player p = menu.viewer;
        BrewItems.Wort wort = worts.get(menu.spot);
        // Three cases pick the values: a finished wort as it is, a running stir scored by its
        // greens so far, or an idle estimate.
        String brew; int stars; boolean honey; int boost;
        if (wort != null) {
            // a finished wort is shown as it is
            brew = wort.brew(); stars = wort.quality(); honey = false; boost = wort.boost();
        } else if (menu.running()) {
            brew = menu.gameBrew;
            honey = false;
            boost = menu.gameBoost;
            stars = BrewRules.quality(menu.game.greens(), boost > 0, menu.gameYeast,
                    settings.gifts().noYeastMaxStars());
        } else {
            // The idle estimate assumes 2 greens, counts the blue-fire boost, and counts yeast
            // only when at least one is loaded.
            boost = blueBoost(menu.block);
            // With no malt, sugar, yeast or aroma at all, an empty glass bottle is shown and no
            // brew lookup is made.
            if (count(menu, 0) == 0 && count(menu, 1) == 0 && count(menu, 2) == 0
                    && !anyAroma(menu)) {
                return decorate(new ItemStack(Material.GLASS_BOTTLE),
                        line(msg(p, "brewery.preview-none")),
                        List.of(line(msg(p, "brewery.preview-none-lore"))));
            }
            brew = brewOf(menu);
            honey = false;
            stars = BrewRules.quality(2, boost > 0, count(menu, 2) >= 1,
                    settings.gifts().noYeastMaxStars());
        }

        var look = look(p, brew);
        // For a known brew the stars are clamped and then capped at that recipe's maximum quality,
        // so the estimate never beats what the recipe allows.
        if (look.known()) stars = Math.min(BrewRules.clamp(stars), look.maxQuality());
        List<Component> lore = new ArrayList<>(items.describe(p, look,
                new BrewItems.Wort(brew, stars, 1, null, boost, false), settings, false));
        lore.add(line(msg(p, wort != null ? "brewery.preview-quality" : "brewery.preview-estimate",
                Map.of("stars", BrewRules.starBar(stars)))));
        if (honey) lore.add(line(msg(p, "brewery.preview-blue")));
        // The blue-fire line is only added while no finished wort is shown.
        if (boost > 0 && wort == null) lore.add(line(msg(p, "brewery.preview-blue")));
        if (wort == null) {
            int need = settings.aromaPerBrew(brew);
            // The aroma cost line only appears when a brew needs more than one aroma.
            if (need > 1) lore.add(line(msg(p, "brewery.preview-cost",
                    Map.of("count", Integer.toString(need)))));
        }
        // A known brew or one seen as FAILED shows its name; any other brew shows the unknown
        // placeholder.
        String name = look.known() ? look.name()
                : look.sight() == Journal.Sight.FAILED ? look.name()
                : msg(p, "brewery.preview-unknown");
        ItemStack bottle = decorate(mugIcon(look.rgb(), look.known()),
                line(msg(p, "brewery.preview-name", Map.of("beer", name))), lore);
        // Known recipes that carry power get the enchantment glint on the preview.
        if (look.known() && look.recipe().hasPower()) {
            ItemMeta meta = bottle.getItemMeta();
            meta.setEnchantmentGlintOverride(true);
            bottle.setItemMeta(meta);
        }
        return bottle;
    }

    private static boolean anyAroma(CauldronMenu menu) {
        return menu.ingredients[3] != null || menu.ingredients[4] != null;
    }

    /** Nine cells coloured by score; the runner's current position is lit. */
    private void drawBar(CauldronMenu menu) {
        Inventory inv = menu.getInventory();
        Player p = menu.viewer;
        // The bar fills slots 27 to 35, coloured by each cell's score: 2 lime, 1 yellow, anything
        // else red.
        for (int i = 0; i < 9; i++) {
            int score = BrewRules.score(i);
            Material material = score == 2
                    ? Material.LIME_STAINED_GLASS_PANE
                    : score == 1
                    ? Material.YELLOW_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE;
            String key = score == 2 ? "brewery.bar-green"
                    : score == 1 ? "brewery.bar-yellow" : "brewery.bar-plain";
            ItemStack item;
            // The runner's cell is lit white with a glint even under the resource pack; the other
            // cells go blank under the pack.
            if (menu.running() && menu.game.position() == i) {
                item = decorate(new ItemStack(Material.WHITE_STAINED_GLASS_PANE),
                        line(msg(p, "brewery.bar-light")), List.of(line(msg(p, key))));
                ItemMeta meta = item.getItemMeta();
                meta.setEnchantmentGlintOverride(true);
                item.setItemMeta(meta);
            } else {
                item = BreweryPack.enabled() ? null
                        : decorate(new ItemStack(material), line(msg(p, key)), List.of());
            }
            inv.setItem(27 + i, item);
        }
    }

    private ItemStack stirButton(CauldronMenu menu, boolean fire, boolean water) {
        Player p = menu.viewer;
        // A running stir shows a clock with the attempts left and skips the blocker check.
        if (menu.running()) {
            return decorate(new ItemStack(Material.CLOCK),
                    line(msg(p, "brewery.stir-running",
                            Map.of("left", Integer.toString(menu.game.attemptsLeft())))),
                    List.of(line(msg(p, "brewery.stir-running-lore"))));
        }
        String reason = stirBlocker(menu, fire, water);
        return button(reason == null, Material.WOODEN_SHOVEL, msg(p, "brewery.stir-name"),
                List.of(line(msg(p, "brewery.stir-lore"))), reason);
    }

    /** Whether the two aroma slots together hold enough aroma for one brew. */
    private static boolean aromasEnough(CauldronMenu menu, int need) {
        // An empty aroma slot counts as zero items with a max stack of one; BrewRules weighs the
        // two slots against the need.
        int[] slots = { 3, 4 };
        int[] amounts = new int[slots.length];
        int[] max = new int[slots.length];
        for (int k = 0; k < slots.length; k++) {
            ItemStack s = menu.ingredients[slots[k]];
            amounts[k] = s == null ? 0 : s.getAmount();
            max[k] = s == null ? 1 : s.getMaxStackSize();
        }
        return BrewRules.aromasEnough(amounts, max, need);
    }

    /**
     * What keeps the stirring from starting. A wort still waiting in the cauldron blocks it too.
     *
     * @param menu  the menu to check
     * @param fire  whether fire is under the cauldron
     * @param water whether the cauldron is full
     * @return the reason, or {@code null} when the stirring can start
     */
    private String stirBlocker(CauldronMenu menu, boolean fire, boolean water) {
        Player p = menu.viewer;
        // A waiting wort is checked before everything else, so it is the reason reported even when
        // fire or water is also missing.
        if (worts.containsKey(menu.spot)) return msg(p, "brewery.blocked-wort");
        String brew = brewOf(menu);
        int need = settings.aromaPerBrew(brew);
        // The order of the fire, water, malt, sugar and aroma checks is BrewRules.blocker's; each
        // outcome maps to one message, and READY gives null.
        return switch (BrewRules.blocker(fire, water,
                count(menu, 0), count(menu, 1), count(menu, 2),
                aromasEnough(menu, need))) {
            case NO_FIRE -> msg(p, "brewery.blocked-fire");
            case NO_WATER -> msg(p, "brewery.blocked-water");
            case NO_MALT -> msg(p, "brewery.blocked-malt");
            case NO_SUGAR -> msg(p, "brewery.blocked-sugar");
            case NO_AROMA -> msg(p, "brewery.blocked-aroma",
                    Map.of("count", Integer.toString(need)));
            case READY -> null;
        };
    }

    private void onCauldronMenuClick(InventoryClickEvent event, CauldronMenu menu) {
        Player player = menu.viewer;
        Inventory top = menu.getInventory();
        Inventory clicked = event.getClickedInventory();
        // A click outside any inventory window is ignored.
        if (clicked == null) return;

        // In the player's own inventory, shift-clicks are cancelled and routed through shiftIn,
        // and collect-to-cursor is cancelled so a double-click cannot gather items off the menu
        // face; other clicks go through untouched.
        if (clicked != top) {
            if (event.isShiftClick()) {
                event.setCancelled(true);
                shiftIn(menu, event.getCurrentItem(), clicked, event.getSlot());
            } else if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                event.setCancelled(true);
            }
            return;
        }
        event.setCancelled(true); // the face is displays and buttons, never loose items

        int slot = event.getSlot();
        int index = CauldronMenu.ingredientAt(slot);
        if (index >= 0) {
            // Number-key swaps on an ingredient slot are dropped; the event is already cancelled,
            // so nothing moves.
            if (event.getClick().isKeyboardClick()) return; // number-key swaps are ignored
            clickIngredient(menu, index, event.getCursor(), event.isShiftClick());
            return;
        }
        if (CauldronMenu.isBar(slot)) {
            // Clicking any bar cell during a stir stops it; with no stir running the click does
            // nothing.
            if (menu.running()) stopStir(menu);
            return;
        }
        switch (slot) {
            case 25 -> { // the journal book
                // The journal is opened from a scheduled task rather than inside the click event,
                // and the player is checked to still be online when the task runs; nothing opens
                // during a stir.
                if (!menu.running()) Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) openJournal(player, player.getUniqueId());
                });
                return;
            }
            case 38 -> startStir(menu);
            case 40 -> pourFromCauldron(menu);
            case 42 -> bucketFromCauldron(menu);
            default -> {
                return; // filler
            }
        }
        // the action may have moved items around (a pour drains the cauldron, a stir takes
        // the loaded ingredients): redraw from the resolved state
        if (player.isOnline() && viewing(player, menu.spot)) drawCauldron(menu);
    }

    /** Which ingredient slot a stack fills when shift-clicked in. Aroma goes to the first
     *  cradle when it is empty or holds the same item, else to the second when that one is
     *  empty or holds the same item, else to the first. */
    private int targetIndex(CauldronMenu menu, BrewItems.Ingredient ingredient, ItemStack stack) {
        // Example: first aroma slot holds item X and the second is empty; a stack of Y goes to
        // index 4, while a stack of X stacks onto index 3. When both slots hold other items it
        // falls back to 3, which shiftIn treats as a swap.
        return switch (ingredient) {
            case MALT -> 0;
            case SUGAR -> 1;
            case YEAST -> 2;
            case AROMA -> {
                ItemStack first = menu.ingredients[3];
                ItemStack second = menu.ingredients[4];
                yield first == null || first.isSimilar(stack) ? 3
                        : second == null || second.isSimilar(stack) ? 4 : 3;
            }
        };
    }

    /** The ingredient family a slot accepts — what its outline advertises. */
    private static BrewItems.Ingredient slotFamily(int index) {
        return index == 0 ? BrewItems.Ingredient.MALT
                : index == 1 ? BrewItems.Ingredient.SUGAR
                : index == 2 ? BrewItems.Ingredient.YEAST
                : BrewItems.Ingredient.AROMA;
    }

    /** Whether a slot takes an ingredient of the given family. */
    private static boolean accepts(int index, BrewItems.Ingredient ingredient) {
        return switch (ingredient) {
            case MALT -> index == 0;
            case SUGAR -> index == 1;
            case YEAST -> index == 2;
            case AROMA -> CauldronMenu.isAromaIndex(index);
        };
    }

    /** Shift-click loading: the stack goes into a matching slot, stacking with the same
     *  ingredient or swapping a different one out into the slot it came from. */
    private void shiftIn(CauldronMenu menu, ItemStack stack, Inventory from, int fromSlot) {
        // A null or air stack means the shift-click hit an empty slot.
        if (stack == null || stack.getType().isAir()) return;
        Player p = menu.viewer;
        BrewItems.Ingredient ingredient = items.ingredientOf(stack, settings.book());
        // Unknown items are refused with a message even during a stir, because this check comes
        // before the running check.
        if (ingredient == null) {
            p.sendMessage(line(msg(p, "brewery.refused-item")));
            deny(p);
            return;
        }
        if (menu.running()) return; // the stirring has begun: nothing joins the kettle now
        // a yeast that differs from the yeast already loaded goes to an aroma slot if it fits there
        ItemStack yeastHeld = menu.ingredients[2];
        // Example: yeast A is loaded and yeast B is shift-clicked; if B also fits as an aroma it
        // goes to an aroma slot instead of swapping A out.
        if (ingredient == BrewItems.Ingredient.YEAST
                && yeastHeld != null && !yeastHeld.isSimilar(stack)
                && items.fits(BrewItems.Ingredient.AROMA, stack, settings.book())) {
            ingredient = BrewItems.Ingredient.AROMA;
        }
        int index = targetIndex(menu, ingredient, stack);
        ItemStack current = menu.ingredients[index];
        // An empty target takes a copy of the whole stack and the source slot is cleared.
        if (current == null) {
            menu.ingredients[index] = stack.clone();
            from.setItem(fromSlot, null);
        } else if (current.isSimilar(stack)) {
            int room = current.getMaxStackSize() - current.getAmount();
            int moved = Math.min(room, stack.getAmount());
            // A full matching slot moves nothing and skips the redraw.
            if (moved <= 0) return;
            current.setAmount(current.getAmount() + moved);
            ItemStack rest = stack.clone();
            rest.setAmount(stack.getAmount() - moved);
            from.setItem(fromSlot, rest.getAmount() <= 0 ? null : rest);
        } else {
            menu.ingredients[index] = stack.clone();
            from.setItem(fromSlot, current);
        }
        drawCauldron(menu);
    }

    /** Click on an ingredient slot: fill it from the cursor, or take the loaded stack back —
     *  onto the cursor, or into the inventory with shift. A cursor of the wrong family is
     *  refused. */
    private void clickIngredient(CauldronMenu menu, int index, ItemStack cursor, boolean shift) {
        Player p = menu.viewer;
        // Slots are frozen during a stir, so taking or loading does nothing.
        if (menu.running()) return;
        ItemStack current = menu.ingredients[index];
        boolean holding = cursor != null && !cursor.getType().isAir();
        if (!holding) {
            if (current == null) return; // nothing to take
            menu.ingredients[index] = null;
            // Shift sends the taken stack to the inventory or drops it; a plain click puts it on
            // the cursor.
            if (shift) giveOrDrop(p, current);
            else p.setItemOnCursor(current);
            drawCauldron(menu);
            return;
        }
        // The cursor must fit the slot's family; both aroma indices check AROMA.
        if (!items.fits(slotFamily(index), cursor, settings.book())) {
            p.sendMessage(line(msg(p, "brewery.refused-item")));
            deny(p);
            return;
        }
        if (current == null) {
            menu.ingredients[index] = cursor.clone();
            p.setItemOnCursor(null);
        } else if (current.isSimilar(cursor)) {
            // Clamping moved at zero leaves both stacks unchanged if the loaded stack is already
            // at or above its max size.
            int moved = Math.min(current.getMaxStackSize() - current.getAmount(), cursor.getAmount());
            current.setAmount(current.getAmount() + Math.max(0, moved));
            ItemStack rest = cursor.clone();
            rest.setAmount(cursor.getAmount() - Math.max(0, moved));
            p.setItemOnCursor(rest.getAmount() <= 0 ? null : rest);
        } else {
            // A different fitting stack swaps with the loaded one, which goes onto the cursor.
            menu.ingredients[index] = cursor.clone();
            p.setItemOnCursor(current);
        }
        drawCauldron(menu);
    }

    /**
     * Starts the stirring: reserves the ingredients this brew consumes and starts the pacing.
     */
    private void startStir(CauldronMenu menu) {
        Player p = menu.viewer;
        if (menu.running()) return;
        // Fire, water and ingredients are checked again here because they can change between the
        // draw and the click.
        String reason = stirBlocker(menu, hasFire(menu.block), fullWater(menu.block));
        if (reason != null) {
            p.sendMessage(line("&c[" + msg(p, "brewery.tag") + "] &7" + reason));
            deny(p);
            return;
        }
        String brew = brewOf(menu);
        int need = settings.aromaPerBrew(brew);
        // The brew, boost and yeast are fixed on the menu now, since the slots they were read from
        // are emptied below and brewOf and preview read these fields while running.
        menu.gameBrew = brew;
        menu.gameHoney = false;
        menu.gameBoost = blueBoost(menu.block);
        menu.gameYeast = count(menu, 2) >= 1;
        dress(menu.spot, menu.block);
        // reserved is cleared and then holds exactly what this brew consumes: 3 malt, 1 sugar, 1
        // yeast only if loaded, and each aroma slot's share.
        menu.reserved.clear();
        // reserved carries exactly what this brew consumes
        menu.reserved.add(take(menu, 0, 3));
        menu.reserved.add(take(menu, 1, 1));
        if (menu.gameYeast) menu.reserved.add(take(menu, 2, 1));
        for (int i : new int[] { 3, 4 }) { // take the aroma this brew needs from each slot
            // Each aroma slot gives up an amount worked out by BrewRules.aromaTake from the brew's
            // need and that slot's max stack size.
            if (menu.ingredients[i] != null) menu.reserved.add(take(menu, i,
                    BrewRules.aromaTake(need, menu.ingredients[i].getMaxStackSize())));
        }
        // A fresh StirGame starts at 0 and paceStir drives it; running() turns true from here,
        // freezing the slots and switching the face to the running views.
        menu.game = new StirGame(0);
        paceStir(menu);
        p.playSound(menu.block.getLocation(), Sound.BLOCK_BUBBLE_COLUMN_UPWARDS_AMBIENT,
                0.8f, 1.0f);
    }

}

/*
 * Runs the brewery's cauldron and barrel menus as a Bukkit listener. In the stir game, paceStir
 * drives a repeating timer that moves the bar. Each stop is scored by stopStir. After the last
 * round, the reserved ingredients become a wort, stored in worts under the cauldron's spot key.
 * That wort is then either poured into a nearby barrel's cask or filled into a bucket. The barrel
 * menu draws a cask's gauge, clock and buttons, and its clicks draw mugs, fill big tankards or
 * empty the cask. Every change to worts or casks is followed by changed().
 */
package dev.rennetro.drinks.brewery;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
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

/**
 * The brewery's brains: the cauldron and barrel menus, the stir game, the wort
 * pouring and the cask flow.
 */
public final class BreweryManager implements Listener {

    /**
     * Day/month and hours:minutes, used for the cask's filled time after converting its epoch
     * millis to the system default zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM HH:mm");

    private final JavaPlugin plugin;
    private final DrinkMarks marks;
    private final BrewItems items;
    /**
     * Not final and read on every call, so a replaced settings object takes effect the next time a
     * menu is drawn or a brew is scored.
     */
    private BrewSettings settings = BrewSettings.defaults();

    /**
     * Finished worts waiting in a cauldron, keyed by the cauldron's spot string; an entry exists
     * only between the end of the stir game and a full pour or bucket fill.
     */
    private final Map<String, BrewItems.Wort> worts = new LinkedHashMap<>();
    /**
     * Barrel casks keyed by the barrel's spot string, the same key kind that the menus carry in
     * their spot field.
     */
    private final Map<String, Cask> casks = new LinkedHashMap<>();
    /** Barrels whose menu stays open while they are empty. */
    private final Set<String> dressed = new LinkedHashSet<>();
    /**
     * One shared generator for all stir paces; each restart draws a fresh double to pick the beat
     * interval.
     */
    private final Random stirRandom = new Random();

    /** A barrel to pour into. */
    private record Target(Block block, int room, double distanceSquared) { }

    /** Restarts the stir timer at a random pace; each beat moves the bar while the game runs and the menu is open. */
    private void paceStir(CauldronMenu menu) {
        // Cancelling first keeps at most one timer per menu; without it, each new round would
        // stack another timer and the bar would step faster.
        cancelGame(menu);
        Player p = menu.viewer;
        // The tick count comes from the configured min/max and a random double, and serves as both
        // the first delay and the period, so a whole round runs at one pace.
        int ticks = BrewRules.stirTicks(settings.extras().stirMinTicks(),
                settings.extras().stirMaxTicks(), stirRandom.nextDouble());
        menu.gameTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The timer is not cancelled when the game pauses or the viewer looks elsewhere; beats
            // simply do nothing until the game is running and the viewer is on this cauldron
            // again.
            if (menu.running() && viewing(p, menu.spot)) {
                menu.game.step();
                drawBar(menu);
            }
        }, ticks, ticks);
    }

    /** They stopped the control: score the attempt, stop if the rounds are done. */
    private void stopStir(CauldronMenu menu) {
        Player p = menu.viewer;
        // A positive score means the stop landed on green; it picks both the chat line and the
        // sound (bell at a higher pitch versus a plain click).
        int score = menu.game.stop();
        // The attempt shown is 3 minus the attempts left, so after the first stop with two left it
        // reports attempt 1.
        p.sendMessage(line(msg(p, score > 0 ? "brewery.stir-stop-green" : "brewery.stir-stop-miss",
                Map.of("attempt", Integer.toString(3 - menu.game.attemptsLeft())))));
        p.playSound(p.getLocation(), score > 0 ? Sound.BLOCK_NOTE_BLOCK_BELL
                : Sound.UI_BUTTON_CLICK, 0.8F, score > 0 ? 1.5F : 1.0F);
        // Rounds remain: restart the timer at a new random pace and redraw, leaving the reserved
        // ingredients untouched.
        if (!menu.game.finished()) {
            paceStir(menu);
            drawCauldron(menu);
            return;
        }
        // The last round is done, so the timer stops before the wort is built and cannot step a
        // finished game.
        cancelGame(menu);
        String brew = menu.gameBrew;
        // Quality is built from the number of green stops, whether any boost was reserved, the
        // yeast flag and the no-yeast star cap, then capped again per brew.
        int quality = capped(brew, BrewRules.quality(menu.game.greens(), menu.gameBoost > 0,
                menu.gameYeast, settings.gifts().noYeastMaxStars()));
        // The origin mark of the reserved ingredients carries into the wort;
        // their leftover containers are handed back.
        byte origin = marks.originOf(menu.reserved);
        for (ItemStack used : menu.reserved) {
            // leftover maps an ingredient's material name to a container name, or null when
            // nothing comes back; matchMaterial returns null for unknown names, so such
            // ingredients return nothing. The returned container count equals the ingredient
            // stack's amount.
            String back = used == null ? null : BrewRules.leftover(used.getType().name());
            Material container = back == null ? null : Material.matchMaterial(back);
            if (container != null) giveOrDrop(p, new ItemStack(container, used.getAmount()));
        }
        // Clearing here stops closeCauldron from handing the consumed ingredients back a second
        // time.
        menu.reserved.clear();
        // The new wort holds the per-brew mug count, the brewer's UUID string, the boost and the
        // merged origin mark; its sixth argument is false here, the same slot the barrel view
        // fills with its grand flag.
        worts.put(menu.spot, new BrewItems.Wort(brew, quality, settings.mugsPerBrew(brew),
                p.getUniqueId().toString(), menu.gameBoost, false, origin));
        changed();
        // Nulling the game ends running(), so a late timer beat or click cannot step or stop it
        // again.
        menu.game = null;
        p.playSound(menu.block.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7F, 1.2F);
        p.sendMessage(line(msg(p, "brewery.wort-ready",
                Map.of("beer", look(p, brew).name(), "stars", BrewRules.starBar(quality)))));
        drawCauldron(menu);
    }

    /**
     * The task is nulled after cancelling, so repeated calls (from stopStir, paceStir and
     * closeCauldron) are no-ops.
     */
    private static void cancelGame(CauldronMenu menu) {
        if (menu.gameTask != null) {
            menu.gameTask.cancel();
            menu.gameTask = null;
        }
    }

    /** Pours the cauldron's wort into a nearby barrel; whatever doesn't fit stays in the cauldron. */
    private void pourFromCauldron(CauldronMenu menu) {
        Player p = menu.viewer;
        BrewItems.Wort wort = worts.get(menu.spot);
        if (wort == null) {
            deny(p);
            return;
        }
        // findBarrel is given the brew so it can match the barrel; a null result means no suitable
        // barrel within the pour radius shown in the message.
        Target target = findBarrel(p, menu.block, wort.brew());
        if (target == null) {
            p.sendMessage(line(msg(p, "brewery.pour-none-chat",
                    Map.of("radius", Integer.toString(settings.pourRadius())))));
            deny(p);
            return;
        }
        // pour reports how many mugs the barrel took; zero or less means nothing moved and the
        // wort stays as it was.
        int poured = pour(p, target.block, wort);
        if (poured <= 0) {
            deny(p);
            return;
        }
        // For example, an 8-mug wort into a barrel with room for 5 leaves 3 mugs, stored back
        // through withMugs under the same spot.
        int left = wort.mugs() - poured;
        if (left > 0) {
            worts.put(menu.spot, wort.withMugs(left));
            p.sendMessage(line(msg(p, "brewery.poured-rest", Map.of("mugs", Integer.toString(left)))));
        } else {
            // Fully poured: the wort entry, its liquid record and the water block all go, so the
            // cauldron can brew again.
            worts.remove(menu.spot);
            removeLiquid(menu.spot);
            emptyCauldron(menu.block);
        }
        changed();
    }

    /** Fills the whole wort into a plain bucket and empties the cauldron. */
    private void bucketFromCauldron(CauldronMenu menu) {
        Player p = menu.viewer;
        BrewItems.Wort wort = worts.get(menu.spot);
        if (wort == null) {
            deny(p);
            return;
        }
        // Checking before removing means the player loses no bucket when the wort is missing or no
        // plain bucket is held.
        if (!hasPlainBucket(p)) {
            p.sendMessage(line(msg(p, "brewery.no-bucket")));
            deny(p);
            return;
        }
        removePlainBucket(p);
        // The whole wort, whatever its mug count, goes into one bucket that carries the wort's
        // origin mark; if the inventory is full it is dropped instead.
        giveOrDrop(p, marks.marked(items.wortBucket(p, look(p, wort.brew()), wort), wort.origin()));
        worts.remove(menu.spot);
        removeLiquid(menu.spot);
        emptyCauldron(menu.block);
        changed();
        p.playSound(menu.block.getLocation(), Sound.ITEM_BUCKET_FILL, 0.8F, 1.0F);
        p.sendMessage(line(msg(p, "brewery.bucketed")));
    }

    private static void emptyCauldron(Block block) {
        // Only a water cauldron is turned back into an empty one; any other block type is left as
        // it is.
        if (block.getType() == Material.WATER_CAULDRON) block.setType(Material.CAULDRON);
    }

    /** Closing the cauldron menu hands reserved ingredients back and flushes slot items. */
    private void closeCauldron(CauldronMenu menu) {
        // The timer is stopped first so no beat runs against a closed menu.
        cancelGame(menu);
        Player p = menu.viewer;
        // Unlike finishing a brew, which returns only leftover containers, closing returns the
        // reserved ingredient stacks whole.
        for (ItemStack stack : menu.reserved) if (stack != null) giveOrDrop(p, stack);
        menu.reserved.clear();
        menu.game = null;
        // Each slot is nulled after handing back so a repeated close cannot give the same item
        // twice.
        for (int i = 0; i < menu.ingredients.length; i++) {
            if (menu.ingredients[i] != null) {
                giveOrDrop(p, menu.ingredients[i]);
                menu.ingredients[i] = null;
            }
        }
    }

    // -- Barrel menu ----------------------------------------------------------

    private void drawBarrel(BarrelMenu menu) {
        // Rebuilds the whole barrel inventory from the cask's current state. It is called on open,
        // after clicks, and by gauge updates.
        Inventory inv = menu.getInventory();
        Player p = menu.viewer;
        Cask cask = casks.get(menu.spot);
        // An empty or missing cask shows the empty layout only for dressed barrels; any other
        // barrel's menu is closed on a later call through closeLater.
        if (cask == null || cask.empty()) {
            if (dressed.contains(menu.spot)) drawEmptyBarrel(menu);
            else closeLater(p);
            return;
        }
        // One timestamp feeds quality, phase, remaining time and progress, so every widget shows
        // the same moment.
        long now = System.currentTimeMillis();
        long ferment = fermentOf(menu.block, cask);
        long age = ageOf(menu.block);
        int capacity = capacityOf(menu.block);
        // Quality comes from the cask's timing model (now, ferment time, age time) and is then
        // capped per brew.
        int quality = capped(cask.brew(), cask.quality(now, ferment, age));
        Cask.Phase phase = cask.phase(now, ferment, age);
        BrewItems.Look look = look(p, cask.brew());

        if (BreweryPack.enabled()) {
            // The resource pack paints the background; only live widgets go on top.
            inv.clear();
        } else {
            // Border frame, then the inner area.
            frame(inv, 45);
            inner(inv, BarrelMenu.INNER);
        }

        Component gaugeName = line(msg(p, "brewery.gauge",
                Map.of("mugs", Integer.toString(cask.mugs()), "capacity", Integer.toString(capacity))));
        List<Component> gaugeLore = List.of(
                line("&6" + BrewRules.gauge((double) cask.mugs() / Math.max(1, capacity), 10)),
                line(msg(p, "brewery.gauge-lore", Map.of("capacity", Integer.toString(capacity)))));
        // Lit panes are ceil(5 × mugs ÷ capacity), with capacity at least 1 to avoid dividing by
        // zero. For example, 3 mugs of 10 gives ceil(1.5) = 2: index 0 is orange, index 1 is white
        // as the top of the level, and the rest are plain glass.
        int lit = (int) Math.ceil(5.0 * cask.mugs() / Math.max(1, capacity));
        for (int i = 0; i < BarrelMenu.GAUGE.length; i++) {
            Material pane = i >= lit ? Material.GLASS_PANE
                    : i == lit - 1 ? Material.WHITE_STAINED_GLASS_PANE : Material.ORANGE_STAINED_GLASS_PANE;
            inv.setItem(BarrelMenu.GAUGE[i], decorate(new ItemStack(pane), gaugeName, gaugeLore));
        }

        // Grand cru needs a known recipe, the AGED phase and a quality that passes grandCru;
        // unknown combos never qualify.
        boolean grand = look.known() && BrewRules.grandCru(phase == Cask.Phase.AGED, quality);
        String beerName = grand ? msg(p, "brewery.grand-cru", Map.of("beer", look.name())) : look.name();
        // A known combo also shows its recipe in the cask's lore.
        List<Component> beerLore = new ArrayList<>(items.describe(p, look,
                new BrewItems.Wort(cask.brew(), quality, 1, null, cask.boost(), grand), settings, false));
        if (look.known() && journal(p.getUniqueId()).knowsCombo(cask.brew())) {
            beerLore.add(Component.text("", NamedTextColor.GRAY)
                    .append(line(msg(p, "brewery.barrel-recipe")))
                    .append(aromaComponent(p, cask.brew(), NamedTextColor.WHITE))
                    .decoration(TextDecoration.ITALIC, false));
        }
        if (menu.readOnly) beerLore.add(line(msg(p, "brewery.read-only-lore")));
        ItemStack bottle = decorate(mugIcon(look.rgb(), look.known()),
                line(msg(p, "brewery.barrel-beer", Map.of("beer", beerName, "stars", BrewRules.starBar(quality)))),
                beerLore);
        // && binds tighter than ||, so the glint shows for any grand cru, or for a known recipe
        // whose recipe has power.
        if (grand || look.known() && look.recipe().hasPower()) {
            ItemMeta meta = bottle.getItemMeta();
            meta.setEnchantmentGlintOverride(true);
            bottle.setItemMeta(meta);
        }
        // The bottle icon sits in the centre slot of the second row; slots 11 and 15 flank it with
        // the brewer tag and the clock.
        inv.setItem(13, bottle);

        inv.setItem(11, decorate(new ItemStack(Material.NAME_TAG),
                line(msg(p, "brewery.barrel-brewer", Map.of("brewer", BrewItems.nameOf(cask.brewer())))),
                List.of(line(msg(p, "brewery.info-filled",
                        Map.of("date", DATE.format(Instant.ofEpochMilli(cask.filledAt()).atZone(ZoneId.systemDefault()))))))));

        // Remaining milliseconds become whole seconds, floored at 1 so the clock never shows zero
        // while a phase is still counting.
        String remaining = items.duration(p, Math.max(1L,
                cask.remaining(now, ferment, age) / 1000L));
        // Only FERMENTING and READY show a countdown; every other phase, including AGED, shows the
        // aged line.
        Component clock = switch (phase) {
            case FERMENTING -> line(msg(p, "brewery.clock-fermenting", Map.of("time", remaining)));
            case READY -> line(msg(p, "brewery.clock-ready", Map.of("time", remaining)));
            default -> line(msg(p, "brewery.clock-aged"));
        };
        double progress = cask.fermentProgress(now, ferment);
        Component bar = line("&a" + BrewRules.gauge(progress, 10));
        List<Component> clockLore = new ArrayList<>();
        clockLore.add(bar);
        clockLore.add(line(msg(p, cool(menu.block) ? "brewery.cellar-cool" : "brewery.cellar-warm",
                Map.of("percent", Integer.toString(settings.extras().coolCellarPercent())))));
        inv.setItem(15, decorate(new ItemStack(Material.CLOCK), clock, clockLore));
        boolean drawable = phase == Cask.Phase.READY || phase == Cask.Phase.AGED;
        // The seven panes in slots 19 to 25 show fermentation progress while fermenting: at 0.5
        // progress, floor(3.5) = 3 panes are lime. Once the cask is drawable all panes turn
        // yellow, and when aged all turn orange with a glint.
        int done = (int) Math.floor(progress * 7);
        for (int i = 0; i < 7; i++) {
            Material m = phase == Cask.Phase.AGED ? Material.ORANGE_STAINED_GLASS_PANE
                    : drawable ? Material.YELLOW_STAINED_GLASS_PANE
                    : i < done ? Material.LIME_STAINED_GLASS_PANE : Material.GRAY_STAINED_GLASS_PANE;
            ItemStack pane = decorate(new ItemStack(m), clock, List.of(bar));
            if (phase == Cask.Phase.AGED) {
                ItemMeta m2 = pane.getItemMeta();
                m2.setEnchantmentGlintOverride(true);
                pane.setItemMeta(m2);
            }
            inv.setItem(19 + i, pane);
        }

        String notReady = msg(p, "brewery.not-ready-lore");
        // Both draw buttons get the not-ready text when the cask is not drawable; clicks still
        // reach draw, which refuses on its own.
        inv.setItem(38, button(drawable, Material.GLASS_BOTTLE, msg(p, "brewery.draw-name"),
                List.of(line(msg(p, "brewery.draw-lore"))), notReady));
        inv.setItem(39, button(drawable, Material.HOPPER, msg(p, "brewery.draw-all-name"),
                List.of(line(msg(p, "brewery.draw-all-lore"))), notReady));
        // The empty button has two faces: a lava bucket, and after one click a red concrete asking
        // for confirmation.
        inv.setItem(43, menu.confirmEmpty
                ? decorate(new ItemStack(Material.RED_CONCRETE),
                        line(msg(p, "brewery.empty-confirm")), List.of(line(msg(p, "brewery.empty-confirm-lore"))))
                : decorate(new ItemStack(Material.LAVA_BUCKET), line(msg(p, "brewery.empty-name")),
                        List.of(line(msg(p, "brewery.empty-lore")))));
        List<Component> info = new ArrayList<>();
        if (look.known()) {
            info.add(line(msg(p, "brewery.info-buff",
                    Map.of("effects", items.effectList(p, look.recipe(), quality)))));
            info.add(line(msg(p, "brewery.info-duration",
                    Map.of("duration", items.duration(p, settings.seconds(look.recipe(), quality, grand))))));
        } else {
            info.add(line(msg(p, "brewery.lore-unknown")));
        }
        info.add(line(msg(p, "brewery.info-drunk")));
        inv.setItem(41, decorate(new ItemStack(Material.BOOK), line(msg(p, "brewery.info-name")), info));
        inv.setItem(40, mugHelp(p));
    }

    private void onBarrelMenuClick(InventoryClickEvent event, BarrelMenu menu) {
        // Every click is cancelled, including clicks in the player's own inventory, and only
        // clicks in the barrel's top inventory are acted on.
        event.setCancelled(true);
        if (event.getClickedInventory() != menu.getInventory()) return;
        Player p = menu.viewer;
        Cask cask = casks.get(menu.spot);
        // An emptied cask closes the menu on any click unless the barrel is dressed, in which case
        // the empty layout stays.
        if (cask == null || cask.empty()) {
            if (!dressed.contains(menu.spot)) closeLater(p);
            return;
        }
        int slot = event.getSlot();
        // Read-only view: the cask can be seen, not drawn or emptied.
        if (menu.readOnly && (slot == 38 || slot == 39 || slot == 43)) {
            p.sendMessage(line(accessText(p, "brewery.read-only", "brewery.read-only-town", cask.brewer())));
            deny(p);
            return;
        }
        // Any click on another slot drops a pending confirmation, so emptying needs two clicks on
        // slot 43 with nothing in between.
        if (slot != 43 && menu.confirmEmpty) menu.confirmEmpty = false;
        switch (slot) {
            case 38 -> draw(p, menu.block, menu.spot, cask, 1);
            // MAX_VALUE means draw until the cask is empty or containers or room run out.
            case 39 -> draw(p, menu.block, menu.spot, cask, Integer.MAX_VALUE);
            case 43 -> {
                if (!menu.confirmEmpty) {
                    menu.confirmEmpty = true;
                    p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8F, 0.6F);
                } else {
                    // The second click clears and forgets the cask, then returns before the redraw
                    // because the menu is closing.
                    cask.clear();
                    forget(menu.spot);
                    p.sendMessage(line(msg(p, "brewery.emptied")));
                    p.playSound(menu.block.getLocation(), Sound.ITEM_BUCKET_EMPTY, 0.8F, 0.8F);
                    closeLater(p);
                    return;
                }
            }
            default -> { return; }
        }
        // draw may have emptied the cask and scheduled a close, so the menu is redrawn only while
        // the player still views this spot.
        if (viewing(p, menu.spot)) drawBarrel(menu);
    }

    /** Draws up to {@code wanted} mugs from the menu, with no held container. */
    private void draw(Player p, Block block, String spot, Cask cask, int wanted) {
        // A null held container tells the shared draw to fill big tankards first, as a menu click
        // does.
        draw(p, block, spot, cask, wanted, null);
    }

    /**
     * Shared barrel draw. With no {@code held} container, big tankards in the
     * inventory are filled first; then mugs go into the containers that
     * {@code pickContainer} finds.
     */
    private void draw(Player p, Block block, String spot, Cask cask, int wanted, ItemStack held) {
        long now = System.currentTimeMillis();
        long ferment = fermentOf(block, cask);
        long age = ageOf(block);
        // Both the menu and any held-container path are refused here unless the cask's phase
        // allows drawing at this moment.
        if (!cask.drawable(now, ferment, age)) {
            p.sendMessage(line(msg(p, "brewery.not-ready")));
            deny(p);
            return;
        }
        String brew = cask.brew();
        // The drawn beer is worked out once for this moment, so every mug and tankard in one draw
        // gets the same quality and mark.
        BrewItems.Wort drawnMug = drawnBeer(block, cask, now);
        BrewItems.Look look = look(p, brew);
        if (held == null) {
            // A single draw fills at most one tankard; any larger request lets the plan fill as
            // many as the cask allows.
            int filled = fillTankardsFromMenu(p, block, cask, drawnMug,
                    wanted == 1 ? 1 : Integer.MAX_VALUE);
            if (filled > 0) {
                changed();
                // The tankards took the last portions, so the cask is forgotten and the menu
                // closes before any mug is tried.
                if (cask.empty()) { forget(spot); closeLater(p); return; }
                // The tankards ate some of the gauge: show it before the mugs.
                gauge(spot, block, cask);
                if (wanted == 1) return; // one click fills one tankard, like a plain mug
            }
        }
        int drawn = 0;
        while (drawn < wanted && cask.mugs() > 0) {
            ItemStack container = pickContainer(p, held);
            if (container == null) {
                // The no-container and full-inventory messages fire only when nothing was drawn; a
                // partial draw just ends and reports its count below.
                if (drawn == 0) { p.sendMessage(line(msg(p, "brewery.no-bottle"))); deny(p); }
                break;
            }
            boolean inMug = items.isEmptyMug(container);
            // Every mug carries the origin mark of the barrel's wort.
            ItemStack mug = marks.marked(items.mug(p, look, drawnMug, settings, inMug), drawnMug.origin());
            // A free slot, or the container's own single-item slot, takes the mug.
            if (roomFor(p, container)) {
                // roomFor has checked that the mug fits, either in an empty slot or in the one
                // freed by removing a single-item container stack; one container is spent per mug.
                p.getInventory().removeItem(container.asOne());
                p.getInventory().addItem(mug);
                cask.draw(1);
                drawn++;
            } else {
                if (drawn == 0) { p.sendMessage(line(msg(p, "brewery.inventory-full"))); deny(p); }
                break;
            }
        }
        if (drawn > 0) {
            changed();
            p.playSound(block.getLocation(), Sound.ITEM_BOTTLE_FILL, 0.8F, 1.0F);
            p.sendMessage(line(msg(p, "brewery.drawn", Map.of("mugs", Integer.toString(drawn)))));
            if (cask.empty()) {
                forget(spot);
                closeLater(p);
            } else {
                gauge(spot, block, cask);
            }
        }
    }

    /** Fills this barrel's beer into empty big tankards and into big tankards of the same
     *  beer that still have room. Returns the portions taken. */
    private int fillTankardsFromMenu(Player p, Block block, Cask cask, BrewItems.Wort barrelBeer, int maxTankards) {
        // Candidates are empty big tankards, counted as 0 portions, and tankards of the same beer
        // below capacity; the two lists stay index-aligned with the storage slots.
        int capacity = settings.extras().bigTankardPortions();
        ItemStack[] contents = p.getInventory().getStorageContents();
        List<Integer> slots = new ArrayList<>();
        List<Integer> heldPortions = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            ItemStack s = contents[i];
            if (items.isEmptyBigTankard(s)) { slots.add(i); heldPortions.add(0); continue; }
            if (!items.isBigTankard(s)) continue;
            BrewItems.Wort in = items.mugOf(s);
            if (BigTankard.sameBeer(in, barrelBeer) && in.mugs() < capacity) {
                slots.add(i);
                heldPortions.add(in.mugs());
            }
        }
        if (slots.isEmpty()) return 0;

        int[] held = heldPortions.stream().mapToInt(Integer::intValue).toArray();
        // plan returns one take per candidate in the same order, bounded by each tankard's free
        // room, the cask's mugs and the tankard limit.
        int[] takes = BigTankard.plan(held, capacity, cask.mugs(), maxTankards);
        int total = 0;
        for (int k = 0; k < slots.size(); k++) {
            int take = takes[k];
            if (take <= 0) continue;
            int slot = slots.get(k);
            // The slot is read again and checked to still hold a tankard, since the stack can
            // differ from the earlier scan after items are added in previous iterations.
            ItemStack stack = p.getInventory().getItem(slot);
            if (stack == null || !(items.isEmptyBigTankard(stack) || items.isBigTankard(stack))) continue;
            // A top-up keeps the tankard's own wort and only raises its portions; an empty tankard
            // takes the barrel's beer.
            BrewItems.Wort beer = held[k] > 0 ? items.mugOf(stack) : barrelBeer;
            // A topped-up tankard merges its own mark with the barrel's.
            byte origin = held[k] > 0
                    ? DrinkMarks.merged(barrelBeer.origin(), marks.originOf(stack))
                    : barrelBeer.origin();
            ItemStack filled = marks.marked(items.bigTankard(p, look(p, barrelBeer.brew()),
                    beer, settings, held[k] + take), origin);
            // A stack of several empty tankards is split: one leaves the stack and the filled
            // tankard needs its own free slot.
            if (stack.getAmount() > 1) {
                // The rest of the stack keeps its slot; the filled one needs a free slot.
                if (p.getInventory().firstEmpty() < 0) {
                    p.sendMessage(line(msg(p, "brewery.inventory-full")));
                    // With no free slot this tankard is skipped before cask.draw, so the cask
                    // loses nothing for it.
                    continue;
                }
                stack.setAmount(stack.getAmount() - 1);
                p.getInventory().setItem(slot, stack);
                p.getInventory().addItem(filled);
            } else {
                p.getInventory().setItem(slot, filled);
            }
            // Portions leave the cask only after the filled tankard is in the inventory.
            cask.draw(take);
            total += take;
            p.sendMessage(line(msg(p, "brewery.big-tankard-filled",
                    Map.of("portions", Integer.toString(held[k] + take),
                            "max", Integer.toString(capacity)))));
        }
        if (total > 0) p.playSound(block.getLocation(), Sound.ITEM_BOTTLE_FILL, 0.8F, 0.8F);
        return total;
    }

    /**
     * There is room when an empty slot exists, or when a similar single-item stack exists whose
     * removal frees its slot for the mug.
     */
    private static boolean roomFor(Player p, ItemStack container) {
        if (p.getInventory().firstEmpty() >= 0) return true;
        for (ItemStack s : p.getInventory().getStorageContents()) {
            if (s != null && s.isSimilar(container) && s.getAmount() == 1) return true;
        }
        return false;
    }

}

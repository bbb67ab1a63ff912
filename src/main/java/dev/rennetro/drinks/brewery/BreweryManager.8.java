package dev.rennetro.drinks.brewery;
import dev.rennetro.drinks.host.DrinkHost;
import dev.rennetro.drinks.host.DrinkTown;
import dev.rennetro.drinks.host.TavernMove;
import dev.rennetro.drinks.text.DrinkMessages;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class BreweryManager implements Listener {

    private final JavaPlugin plugin;
    private final DrinkHost host;
    private final DrinkMarks marks;
    private final DrinkMessages messages;
    private final BrewItems items;

    private BrewSettings settings = BrewSettings.defaults();

    /** Casks by barrel spot. */
    private final Map<String, Cask> casks = new LinkedHashMap<>();

    private final Map<UUID, Giving> givings = new HashMap<>();
    private BukkitTask givingTask;

    private final NamespacedKey thrownKey;
    private final NamespacedKey tavernKey;
    private boolean journalsDirty;

    /**
     * Take {@code n} drams of one beer from the player's storage, handing the
     * empty containers back. The held slot goes first.
     */
    private void takeMugs(Player p, String brew, int n) {
        int left = n;
        int held = p.getInventory().getHeldItemSlot();
        ItemStack[] contents = p.getInventory().getStorageContents();
        List<Integer> order = new ArrayList<>();
        order.add(held);
        for (int i = 0; i < contents.length; i++) if (i != held) order.add(i);
        for (int i : order) {
            if (left <= 0) break;
            ItemStack s = contents[i];
            BrewItems.Wort m = items.mugOf(s);
            if (m == null || !m.brew().equals(brew)) continue;
            if (items.isBigTankard(s)) {
                int poured = BigTankard.take(m.mugs(), left);
                p.getInventory().setItem(i, bigAfter(p, m, m.mugs() - poured, marks.originOf(s)));
                left -= poured;
                continue;
            }
            int taken = Math.min(left, s.getAmount());
            ItemStack back = items.containerOf(s);
            s.setAmount(s.getAmount() - taken);
            p.getInventory().setItem(i, s.getAmount() <= 0 ? null : s);
            left -= taken;
            for (int k = 0; k < taken; k++) giveOrDrop(p, back.clone());
        }
    }

    private void throwFailed(Player p, ItemStack hand, BrewItems.Wort mug) {
        ItemStack splash = new ItemStack(org.bukkit.Material.SPLASH_POTION);
        PotionMeta meta = (PotionMeta) splash.getItemMeta();
        meta.setColor(org.bukkit.Color.fromRGB(0x8C7A5B));
        splash.setItemMeta(meta);
        ThrownPotion thrown = p.launchProjectile(ThrownPotion.class);
        thrown.setItem(splash);
        thrown.getPersistentDataContainer().set(thrownKey, PersistentDataType.BYTE, (byte) 1);
        if (items.isBigTankard(hand)) {
            p.getInventory().setItemInMainHand(
                    bigAfterOne(p, mug, mug.mugs(), marks.originOf(hand)));
        } else {
            hand.setAmount(hand.getAmount() - 1);
            p.getInventory().setItemInMainHand(hand.getAmount() <= 0 ? null : hand);
        }
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_SPLASH_POTION_THROW, 0.8f, 0.8f);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSplash(PotionSplashEvent event) {
        if (!event.getPotion().getPersistentDataContainer().has(thrownKey)) return;
        int ticks = settings.extras().throwSeconds() * 20;
        Player thrower = event.getPotion().getShooter() instanceof Player s ? s : null;

        // Players the thrower may not hurt are spared; everyone else hit
        // gets nausea and slowness scaled by the splash intensity.
        for (LivingEntity hit : new ArrayList<>(event.getAffectedEntities())) {
            if (hit instanceof Player victim && thrower != null && !host.mayHurt(thrower, victim)) {
                event.setIntensity(hit, 0);
                continue;
            }
            double intensity = event.getIntensity(hit);
            int t = Math.max(20, (int) Math.round(ticks * intensity));
            hit.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, t, 0));
            hit.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, t, 0));
        }
    }

    // --- giving another the cup ----------------------------------------------

    private static final class Giving {
        final UUID target;
        final GiveDrink state;
        final ItemStack mug;
        Giving(UUID target, GiveDrink state, ItemStack mug) {
            this.target = target; this.state = state; this.mug = mug;
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onOffer(PlayerInteractEntityEvent event) {
        if (!settings.enabled()) return;
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!(event.getRightClicked() instanceof Player target)) return;
        Player giver = event.getPlayer();
        ItemStack hand = giver.getInventory().getItemInMainHand();
        if (items.mugOf(hand) == null) return;
        event.setCancelled(true);

        long now = System.currentTimeMillis();
        Giving running = givings.get(giver.getUniqueId());
        if (running != null && running.target.equals(target.getUniqueId())) {
            running.state.touch(now);
            return;
        }
        if (target.equals(giver) || target.getGameMode() == GameMode.SPECTATOR
                || giver.getGameMode() == GameMode.SPECTATOR) return;
        boolean busy = target.isHandRaised();
        for (Giving g : givings.values()) busy |= g.target.equals(target.getUniqueId());
        if (busy) {
            giver.sendActionBar(line(msg(giver, "brewery.give-busy",
                    Map.of("player", target.getName()))));
            return;
        }
        givings.put(giver.getUniqueId(),
                new Giving(target.getUniqueId(),
                        new GiveDrink(now, settings.extras().giveDrinkMillis()),
                        hand.asOne()));
        if (givingTask == null) {
            givingTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickGivings, 2L, 2L);
        }
    }

    private void tickGivings() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Giving> e : new ArrayList<>(givings.entrySet())) {
            Player giver = Bukkit.getPlayer(e.getKey());
            Giving g = e.getValue();
            Player target = Bukkit.getPlayer(g.target);
            boolean ok = giver != null && target != null
                    && giver.isOnline() && target.isOnline()
                    && giver.getWorld().equals(target.getWorld())
                    && giver.getLocation().distanceSquared(target.getLocation()) <= 9.0
                    && g.mug.isSimilar(giver.getInventory().getItemInMainHand())
                    && target.equals(giver.getTargetEntity(4));
            GiveDrink.State state = g.state.tick(now, ok);
            if (state == GiveDrink.State.RUNNING) {
                String bar = "" + BrewRules.gauge(g.state.progress(now), 12);
                giver.sendActionBar(line(msg(giver, "brewery.give-progress",
                        Map.of("player", target.getName(), "bar", bar))));
                target.sendActionBar(line(msg(target, "brewery.give-progress-target",
                        Map.of("player", giver.getName(), "bar", bar))));
                continue;
            }
            givings.remove(e.getKey());
            if (state == GiveDrink.State.DONE) give(giver, target);
            else if (giver != null) giver.sendActionBar(line(msg(giver, "brewery.give-cancelled")));
        }
        if (givings.isEmpty() && givingTask != null) {
            givingTask.cancel();
            givingTask = null;
        }
    }

    private void give(Player giver, Player target) {
        ItemStack hand = giver.getInventory().getItemInMainHand();
        BrewItems.Wort mug = items.mugOf(hand);
        if (mug == null || mug.mugs() <= 0) return;
        if (!drinkAs(target, mug, false)) {
            giver.sendMessage(line(msg(giver, "brewery.give-refused",
                    Map.of("player", target.getName()))));
            return;
        }
        if (items.isBigTankard(hand)) {
            int remaining = BigTankard.afterSip(mug.mugs());
            giver.getInventory().setItemInMainHand(
                    bigAfter(giver, mug, remaining, marks.originOf(hand)));
            sayBigLeft(giver, remaining);
        } else {
            ItemStack left = items.containerOf(hand);
            hand.setAmount(hand.getAmount() - 1);
            giver.getInventory().setItemInMainHand(hand.getAmount() <= 0 ? null : hand);
            giveOrDrop(giver, left);
        }
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_GENERIC_DRINK, 1f, 1f);
        String stars = BrewRules.starBar(mug.quality());
        target.sendMessage(line(msg(target, "brewery.give-target",
                Map.of("player", giver.getName(),
                        "beer", look(target, mug.brew()).name(), "stars", stars))));
        giver.sendMessage(line(msg(giver, "brewery.give-giver",
                Map.of("player", target.getName(),
                        "beer", look(giver, mug.brew()).name(), "stars", stars))));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuitGiving(org.bukkit.event.player.PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        givings.remove(id);
        givings.values().removeIf(g -> g.target.equals(id));
    }

    // --- the horn of the brewery -----------------------------------------

    /**
     * Answer a horn wave. If enough loaded barrels in the town hold beer that
     * can be drawn, every participant online gets regeneration.
     */
    public void waveHorn(String townId, Collection<UUID> participants) {
        int seconds = settings.extras().moraleRegenSeconds();
        if (!settings.enabled() || seconds <= 0 || townId == null) return;
        long now = System.currentTimeMillis();
        int ready = 0;
        for (Map.Entry<String, Cask> e : casks.entrySet()) {
            Block block = blockAt(e.getKey());
            Cask cask = e.getValue();
            if (block == null || !loaded(block) || cask.empty()) continue;
            if (!cask.drawable(now, fermentOf(block, cask), ageOf(block))) continue;
            DrinkTown town = host.townAt(block.getLocation());
            if (town != null && townId.equals(town.id())) ready++;
        }
        if (ready < settings.extras().moraleBarrels()) return;
        for (UUID id : participants) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, seconds * 20, 0));
                p.sendActionBar(line(msg(p, "brewery.morale",
                        Map.of("count", Integer.toString(ready)))));
            }
        }
    }

    // --- the tavern -------------------------------------------------------

    public void spawnTavernKeeper(Player admin) {
        Villager keeper = (Villager) admin.getWorld().spawn(admin.getLocation(), Villager.class, v -> {
            v.setAI(false);
            v.setInvulnerable(true);
            v.setPersistent(true);
            v.setRemoveWhenFarAway(false);
            v.setCollidable(false);
            v.customName(line(messages.msg("brewery.tavern-name")));
            v.setCustomNameVisible(true);
            v.getPersistentDataContainer().set(tavernKey, PersistentDataType.BYTE, (byte) 1);
        });
        keeper.setRotation(admin.getLocation().getYaw() + 180f, 0f);
        dressKeeper(keeper);
    }

    private void dressKeeper(Entity keeper) {
        host.dressTavernKeeper(keeper);
    }

    public boolean removeTavernKeeper(Player admin) {
        for (Entity e : admin.getNearbyEntities(6, 6, 6)) {
            if (e.getPersistentDataContainer().has(tavernKey)) {
                e.remove();
                return true;
            }
        }
        return false;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTavern(PlayerInteractEntityEvent event) {
        if (!event.getRightClicked().getPersistentDataContainer().has(tavernKey)) return;
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND || !settings.enabled()) return;
        openTavern(event.getPlayer(), null);
    }

    /** The tavern keeper never transforms. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTavernTransform(org.bukkit.event.entity.EntityTransformEvent event) {
        if (event.getEntity().getPersistentDataContainer().has(tavernKey)) event.setCancelled(true);
    }

    public void openTavernFor(Player p) { openTavern(p, null); }

    public void openTavernFor(Player p, Object employer) {
        TavernMove move = host.tavernMove();
        openTavern(p, employer != null && move != null && move.mayMove(p, employer) ? employer : null);
    }

    private void openTavern(Player p, Object moveTown) {
        TavernMenu menu = new TavernMenu(p, moveTown);
        Inventory inv = Bukkit.createInventory(menu,
                menu.hasMove() ? 54 : 27,
                packTitle(p, "brewery.tavern-title",
                        menu.hasMove() ? "" : ""));
        menu.attach(inv);
        drawTavern(menu);
        p.openInventory(inv);
        p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_TRADE, 0.8f, 1f);
    }

    private void drawTavern(TavernMenu menu) {
        Inventory inv = menu.getInventory();
        Player p = menu.viewer;
        if (BreweryPack.enabled()) inv.clear(); else frame(inv, inv.getSize());

        int price = settings.extras().tavernPrice();
        boolean left = journal(p.getUniqueId()).nextRumor(settings.book(), n -> 0) != null;
        boolean money = p.getInventory().containsAtLeast(new ItemStack(Material.EMERALD), price);
        String reason = !left ? msg(p, "brewery.tavern-nothing")
                : msg(p, "brewery.tavern-no-money", Map.of("price", Integer.toString(price)));
        inv.setItem(14, button(left && money, Material.EMERALD,
                msg(p, "brewery.tavern-buy", Map.of("price", Integer.toString(price))),
                List.of(line(msg(p, "brewery.tavern-buy-lore"))), reason));
        drawDaily(inv, p);
        inv.setItem(16, decorate(new ItemStack(Material.WRITABLE_BOOK),
                line(msg(p, "brewery.journal-button")),
                List.of(line(msg(p, "brewery.journal-button-lore")))));

        // The sale panel, with what is left of today's sales allowance.
        BrewSettings.Tavern t = settings.tavern();
        Journal mine = journal(p.getUniqueId());
        int salesLeft = t.allowance(mine.salesOn(today()), Integer.MAX_VALUE);
        inv.setItem(10, button(salesLeft > 0, Material.EMERALD_BLOCK,
                msg(p, "brewery.tavern-sell"),
                List.of(line(msg(p, "brewery.tavern-sell-lore-1")),
                        line(msg(p, "brewery.tavern-sell-lore-2",
                                Map.of("star", Integer.toString(t.pricePerStar())))),
                        line(msg(p, "brewery.tavern-sell-left",
                                Map.of("left", Integer.toString(salesLeft),
                                        "max", Integer.toString(t.maxSalesPerDay()))))),
                msg(p, "brewery.tavern-sell-limit")));

        if (menu.hasMove()) {
            TavernMove move = host.tavernMove();
            inv.setItem(move.slot(), move.item(p));
        }
    }

    private static String today() { return LocalDate.now().toString(); }

    /**
     * Sell one mug, or the whole stack, to the tavern for emeralds, priced by
     * the recipe and the stars the journal can vouch for.
     */
    private void sell(Player p, Inventory from, int slot, boolean all) {
        ItemStack stack = from.getItem(slot);
        BrewItems.Wort mug = items.mugOf(stack);
        if (mug == null) return;
        if (items.isBigTankard(stack)) {
            p.sendMessage(line(msg(p, "brewery.big-tankard-tavern")));
            deny(p);
            return;
        }
        if (marks.originOf(stack) != 0) {
            p.sendMessage(line(msg(p, "brewery.tavern-refuse-generated")));
            deny(p);
            return;
        }
        Journal j = journal(p.getUniqueId());
        Journal.View view = j.view(mug.brew(), settings.book());
        if (!view.known()) {
            p.sendMessage(line(msg(p, view.sight() == Journal.Sight.FAILED
                    ? "brewery.tavern-refuse-failed" : "brewery.tavern-refuse-unknown")));
            deny(p);
            return;
        }
        // Stars are capped by how well the journal knows the recipe.
        int stars = view.match().cap(mug.quality());
        int price = settings.tavern().price(view.recipe(), stars, mug.grandCru());
        if (price <= 0) {
            p.sendMessage(line(msg(p, "brewery.tavern-refuse-unknown")));
            deny(p);
            return;
        }

        // The same daily allowance the sale panel shows.
        int n = settings.tavern().allowance(j.salesOn(today()), all ? stack.getAmount() : 1);
        if (n <= 0) {
            p.sendMessage(line(msg(p, "brewery.tavern-sell-limit")));
            deny(p);
            return;
        }

        ItemStack back = items.containerOf(stack);
        stack.setAmount(stack.getAmount() - n);
        from.setItem(slot, stack.getAmount() <= 0 ? null : stack);
        j.recordSales(today(), n);
        journalsDirty = true;
        for (int k = 0; k < n; k++) giveOrDrop(p, back.clone());
        for (int emeralds = price * n; emeralds > 0; ) {
            int part = Math.min(64, emeralds);
            giveOrDrop(p, new ItemStack(Material.EMERALD, part));
            emeralds -= part;
        }
        p.sendMessage(line(msg(p, "brewery.tavern-sold", Map.of(
                "count", Integer.toString(n),
                "beer", look(p, mug.brew()).name(),
                "price", Integer.toString(price * n)))));
        p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_YES, 0.8f, 1.1f);
    }

    private void onTavernClick(InventoryClickEvent event, TavernMenu menu) {
        event.setCancelled(true);
        Player p = menu.viewer;

        // Clicks out of the menu reach the player's own bag: that is where
        // the beer to be sold comes from.
        if (event.getClickedInventory() != null && event.getClickedInventory() != menu.getInventory()) {
            if (items.mugOf(event.getCurrentItem()) != null) {
                sell(p, event.getClickedInventory(), event.getSlot(), event.isShiftClick());
                drawTavern(menu);
            }
            return;
        }
        if (event.getClickedInventory() != menu.getInventory()) return;

        TavernMove move = host.tavernMove();
        if (menu.hasMove() && move != null && event.getSlot() == move.slot()) {
            if (move.lift(p, menu.moveTown)) p.closeInventory();
            return;
        }
        if (event.getSlot() == 16) {
            Bukkit.getScheduler().runTask(plugin, () -> openJournal(p, p.getUniqueId()));
            return;
        }
        if (event.getSlot() == 12) {
            buyDaily(p);
            drawTavern(menu);
            return;
        }
        if (event.getSlot() != 14) return;

        int price = settings.extras().tavernPrice();
        Journal j = journal(p.getUniqueId());
        Random random = new Random();
        Journal.Rumor rumor = j.nextRumor(settings.book(), random::nextInt);
        if (rumor == null) {
            p.sendMessage(line(msg(p, "brewery.tavern-nothing-chat")));
            deny(p);
            return;
        }
        if (!p.getInventory().containsAtLeast(new ItemStack(Material.EMERALD), price)) {
            deny(p);
            return;
        }
        p.getInventory().removeItem(new ItemStack(Material.EMERALD, price));
        j.addRumor(rumor);
        journalsDirty = true;
        p.sendMessage(line(msg(p, "brewery.tavern-says",
                Map.of("rumor", rumorText(p, rumor)))));
        p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_YES, 0.8f, 1f);
        drawTavern(menu);   // the slot turns to "nothing more" when the book is empty
    }
}

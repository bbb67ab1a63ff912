/*
 * Runs the brewing features as a Bukkit listener. Drinking goes through learn, which updates the
 * player's journal, and drink, which raises drunkenness, stores the new tier and refreshes the
 * HUD. Join, open and pickup events rebuild the text of drink items whose mark is out of date.
 * Barrel and cauldron spots in dressed get item-display overlays and barrel fill gauges, refreshed
 * by tickLooks. Other handlers keep empty mugs and big tankards from being used, dispensed,
 * damaged, mended or repaired, and sneak-using a known brew buys a round for nearby players.
 */
package dev.rennetro.drinks.brewery;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

/**
 * Owns brewing: casks, drinking, the journal, drunkenness, mug relabelling
 * and the overlays drawn on barrels and cauldrons.
 */
public final class BreweryManager implements Listener {

  private final JavaPlugin plugin;
  private final DrinkMarks marks;

  private final BrewItems items;
  private final PowerManager powers;
  /**
   * Starts from the defaults and is read on every drink, relabel and round, so later changes take
   * effect on the next event.
   */
  private BrewSettings settings = BrewSettings.defaults();

  /**
   * Keyed by spot string in insertion order; tickLooks looks up a barrel's cask here to decide
   * whether it gets a gauge.
   */
  private final Map<String, Cask> casks = new LinkedHashMap<>();

  /**
   * Created on a player's first counted drink and kept afterwards, so onJoin can find it and apply
   * a hangover.
   */
  private final Map<UUID, Drunkenness> drunk = new HashMap<>();

  // Effect names that do not exist on this server, warned about once rather
  // than on every drink.
  private final Set<String> unknownEffects = new HashSet<>();

  // Spots dressed with an overlay, which way each faces, and the display
  // entities drawn over them.
  private final Set<String> dressed = new LinkedHashSet<>();
  /**
   * Spot to the UUID of its overlay display; the entity is looked up again on every use and
   * respawned when it is gone.
   */
  private final Map<String, UUID> overlays = new HashMap<>();
  /**
   * Yaw in degrees per spot; spots with no entry face 0.
   */
  private final Map<String, Integer> facings = new HashMap<>();
  private final Map<String, UUID> gauges = new HashMap<>();

  /**
   * While a player has an entry here, onUseMug denies every right-click item use.
   */
  private final Map<UUID, Giving> givings = new HashMap<>();

  // Stamps each overlay display with its spot.
  private final NamespacedKey overlayTag;

  /**
   * Set only when a drink or taste changed a journal.
   */
  private boolean journalsDirty;

  // Each drinker's latest tier.
  private final Map<UUID, DrunkRules.Tier> chatTiers = new ConcurrentHashMap<>();

  /**
   * own picks drink for the player's own mug and taste for anything else, such as a round poured
   * by someone else.
   */
  private void learn(Player p, String brew, RecipeBook.Match match, boolean own) {
    Journal.Outcome outcome =
        own
            ? journal(p.getUniqueId()).drink(brew, settings.book())
            : journal(p.getUniqueId()).taste(brew, settings.book());

    // KNOWN and FAILED_KNOWN leave the dirty flag alone; every other outcome sets it.
    if (outcome != Journal.Outcome.KNOWN && outcome != Journal.Outcome.FAILED_KNOWN)
      journalsDirty = true;

    // Only the FAILED_NEW message uses this; the no-aroma text is the fallback passed in.
    String combo = BrewItems.aromaNames(brew, msg(p, "brewery.no-aroma"));

    switch (outcome) {
      case DISCOVERED -> {
        p.sendMessage(
            line(msg(p, "brewery.discovered", Map.of("beer", look(p, brew).name()))));
        p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.6F, 1.4F);
      }
      case NEW_COMBINATION ->
          p.sendMessage(
              line(
                  msg(
                      p,
                      "brewery.new-combination",
                      Map.of(
                          "beer",
                          look(p, brew).name(),
                          "stars",
                          BrewRules.starBar(match.maxQuality())))));
      case FAILED_NEW -> p.sendMessage(line(msg(p, "brewery.failed-noted", Map.of("aromas", combo))));
      case FAILED_KNOWN -> p.sendMessage(line(msg(p, "brewery.failed-again")));
      case TASTED ->
          p.sendMessage(line(msg(p, "brewery.tasted", Map.of("beer", look(p, brew).name()))));
      // KNOWN and any other outcome send nothing.
      default -> {}
    }
  }

  private void drink(Player p) {
    BrewSettings.Drunk cfg = settings.drunk();

    // With drunkenness off, nothing is recorded and no Drunkenness object is created.
    if (!cfg.enabled()) return;

    Drunkenness d = drunk.computeIfAbsent(p.getUniqueId(), id -> new Drunkenness());
    // Read before the drink is counted, so the message below can tell whether the tier moved.
    DrunkRules.Tier before = tierOf(p);

    // Passes wall-clock time with the decay length for fading and the world's full time, so the
    // state can track both real and game time.
    d.drink(
        System.currentTimeMillis(),
        settings.drunkDecayMs(),
        p.getWorld().getFullTime(),
        cfg.thresholds().drunk());

    DrunkRules.Tier tier = tierOf(p);
    // A concurrent map, so it can be read from other threads without locking.
    chatTiers.put(p.getUniqueId(), tier);

    String key =
        switch (tier) {
          case MERRY -> "brewery.drunk-merry";
          case TOASTED -> "brewery.drunk-toasted";
          case DRUNK -> "brewery.drunk-drunk";
          case WASTED -> "brewery.drunk-wasted";
          // The default covers SOBER and any remaining tier, so a drink that leaves the player
          // sober still shows the tipsy line.
          default -> "brewery.drunk-tipsy";
        };

    // Announce the tier only when it changes, or while still sober.
    if (tier != before || tier == DrunkRules.Tier.SOBER) p.sendActionBar(line(msg(p, key)));

    startDrunkTask();

    powers.refreshHud(p);
  }

  private PotionEffectType effectType(String id) {
    // Looks the id up in the minecraft namespace; an unknown id yields null.
    PotionEffectType type = Registry.MOB_EFFECT.get(NamespacedKey.minecraft(id));

    // Set.add is true only the first time, so each unknown id is logged once for the life of this
    // manager; callers must skip a null result.
    if (type == null && unknownEffects.add(id))
      plugin.getLogger().warning("Tavern & Vine brewery: no effect called '" + id + "' on this server; skipped.");

    return type;
  }

  // ---- join catch-up ----

  /**
   * Applies any hangover owed and refreshes the player's drink items.
   *
   * @param event The join.
   */
  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    Player p = event.getPlayer();
    Drunkenness d = drunk.get(p.getUniqueId());

    // A player with no drunkenness record owes no hangover.
    if (d != null) maybeHangover(p, d);

    // Refresh item models, then relabel inventory and ender chest.
    ItemStack[] contents = p.getInventory().getContents();

    // A changed stack is written back to its slot so the player's inventory gets the new model.
    for (int i = 0; i < contents.length; i++)
      if (items.refreshModel(contents[i])) p.getInventory().setItem(i, contents[i]);

    DrinkRelabel.sweep(p, p.getInventory(), this::relabel);
    DrinkRelabel.sweep(p, p.getEnderChest(), this::relabel);
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onOpenRelabel(InventoryOpenEvent event) {
    if (!(event.getPlayer() instanceof Player p)) return;

    // Other inventories opened are not swept; only the player's own stacks are.
    if (DrinkRelabel.worldContainer(event.getInventory()))
      DrinkRelabel.sweep(p, event.getInventory(), this::relabel);

    // The player's own stacks are relabelled on every open.
    DrinkRelabel.sweep(p, p.getInventory(), this::relabel);
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPickupRelabel(EntityPickupItemEvent event) {
    if (!(event.getEntity() instanceof Player p)) return;

    ItemStack stack = event.getItem().getItemStack();

    // The item entity is given the stack again so the new text is the one picked up.
    if (relabel(p, stack)) event.getItem().setItemStack(stack);
  }

  /**
   * Rewrites a drink item's text for the holder if its mark is out of date.
   *
   * @return whether the stack was changed
   */
  boolean relabel(Player holder, ItemStack stack) {
    // Stacks without meta carry no mark and are left alone.
    if (stack == null || !stack.hasItemMeta()) return false;

    // The origin is read from the old stack and stamped onto the rebuilt one, so relabelling keeps
    // where the drink came from.
    byte origin = marks.originOf(stack);

    if (marks.current(stack)) return false;

    ItemStack fresh = null;

    if (items.isMalt(stack)) {
      fresh = items.malt(1);
    } else if (items.isEmptyMug(stack)) {
      fresh = items.emptyMug(1);
    } else if (items.isEmptyBigTankard(stack)) {
      fresh = items.emptyBigTankard(holder, 1, settings.extras().bigTankardPortions());
    } else if (items.isMasterStick(stack)) {
      fresh = items.masterStick(holder);
    } else if (items.isBigTankard(stack)) {
      BrewItems.Wort beer = items.mugOf(stack);

      if (beer != null)
        fresh =
            items.bigTankard(
                holder,
                look(holder, beer.brew()),
                beer,
                settings,
                Math.max(1, items.portionsOf(stack)));
    } else if (items.isMug(stack)) {
      BrewItems.Wort mug = items.mugOf(stack);

      if (mug != null) fresh = items.mug(holder, look(holder, mug.brew()), mug, settings, false);
    } else if (items.isWort(stack)) {
      BrewItems.Wort wort = items.wortOf(stack);

      if (wort != null) fresh = items.wortBucket(holder, look(holder, wort.brew()), wort);
    }

    // Only the text of the fresh item is copied onto the original stack; the result is false when
    // no rebuild was possible or nothing changed.
    return fresh != null && BrewItems.adoptText(stack, marks.marked(fresh, origin));
  }

  // ---- cauldrons and barrels ----

  private static boolean soulFire(Block cauldron) {
    // Only a soul campfire directly below counts.
    return cauldron.getRelative(BlockFace.DOWN).getType() == Material.SOUL_CAMPFIRE;
  }

  private static int blueBoost(Block cauldron) {
    // Gives 1 only when the cauldron is heated and that fire is a soul campfire, otherwise 0.
    return hasFire(cauldron) && soulFire(cauldron) ? 1 : 0;
  }

  // A barrel is cool when the cellar rules say so, given the sky light above
  // it and whether any ice touches it.
  private static boolean cool(Block barrel) {
    boolean ice = false;

    // Checks all six neighbours and stops at the first ice block found.
    for (BlockFace face :
        new BlockFace[] {
          BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
        }) {
      Material m = barrel.getRelative(face).getType();

      if (m == Material.ICE || m == Material.PACKED_ICE || m == Material.BLUE_ICE) {
        ice = true;
        break;
      }
    }

    // Sky light is taken from the block above, since that is where daylight reaches the barrel.
    return BrewRules.coolCellar(barrel.getRelative(BlockFace.UP).getLightFromSky(), ice);
  }

  private long fermentOf(Block barrel, Cask cask) {
    // The brew's fermentation time is multiplied by the factor for a cool or warm cellar.
    return BrewRules.scaled(settings.fermentMs(cask.brew()), settings.cellarFactor(cool(barrel)));
  }

  private long ageOf(Block barrel) {
    return BrewRules.scaled(settings.ageMs(), settings.cellarFactor(cool(barrel)));
  }

  private BrewItems.Wort drawnBeer(Block barrel, Cask cask, long now) {
    String brew = cask.brew();

    // Aging uses the same cellar factor, and each quality the cask yields is passed through capped
    // for this brew.
    return CaskSpill.mug(cask, now, fermentOf(barrel, cask), ageOf(barrel), q -> capped(brew, q));
  }

  // ---- overlays ----

  private void dress(String spot, Block block) {
    // Only a newly added spot counts as a change; dressing it again just refreshes the overlay.
    if (dressed.add(spot)) changed();

    overlay(spot, block);
  }

  private void undress(String spot) {
    // Non-short-circuit so the facing is always dropped too.
    if (dressed.remove(spot) | facings.remove(spot) != null) changed();

    // Removing the map entries and the entities together keeps a stale UUID from being reused.
    removeEntity(overlays.remove(spot));
    removeEntity(gauges.remove(spot));
  }

  private void tickLooks() {
    // Iterates over a copy because undress removes entries from dressed during the loop.
    for (String spot : new ArrayList<>(dressed)) {
      Block block = blockAt(spot);

      // Unloaded spots are skipped but stay dressed until their chunk is loaded again.
      if (block == null || !loaded(block)) continue;

      Material m = block.getType();
      boolean cauldron =
          m == Material.CAULDRON
              || m == Material.WATER_CAULDRON
              || m == Material.LAVA_CAULDRON
              || m == Material.POWDER_SNOW_CAULDRON;

      // The block was replaced by something that is neither a cauldron nor a barrel, so its
      // overlay and gauge are taken down.
      if (!cauldron && m != Material.BARREL) {
        undress(spot);
        continue;
      }

      overlay(spot, block);

      Cask cask = casks.get(spot);

      // Only a barrel holding a non-empty cask keeps a gauge; cauldrons and empty barrels lose
      // theirs below.
      if (m == Material.BARREL && cask != null && !cask.empty()) {
        gauge(spot, block, cask);
        continue;
      }

      removeEntity(gauges.remove(spot));
    }
  }

  private void overlay(String spot, Block block) {
    // With the pack disabled the overlay entity is removed but the spot stays dressed, so the
    // overlay comes back once the pack is enabled.
    if (!BreweryPack.enabled()) {
      removeEntity(overlays.remove(spot));

      return;
    }

    boolean barrel = block.getType() == Material.BARREL;
    ItemStack look = BreweryPack.overlay(barrel ? "barrel" : "cauldron");

    // With no overlay item the existing display, if any, is left as it is.
    if (look == null) return;

    Entity live = liveEntity(overlays.get(spot));
    float yaw = facings.getOrDefault(spot, 0).intValue();

    // A live display is kept and only its light and facing are updated, and the rotation only when
    // it differs.
    if (live instanceof ItemDisplay shown) {
      if (barrel) shown.setBrightness(lightAbove(block));

      if (shown.getLocation().getYaw() != yaw) shown.setRotation(yaw, 0.0F);

      return;
    }

    // Spawned at the block's centre, not persistent so it is not saved with the chunk, and tagged
    // with its spot so it can be matched to the spot later.
    ItemDisplay display =
        block
            .getWorld()
            .spawn(
                block.getLocation().add(0.5, 0.5, 0.5),
                ItemDisplay.class,
                d -> {
                  d.setItemStack(look);
                  d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                  d.setTransformation(BreweryPack.overlayTransform());
                  d.setViewRange(0.6F);

                  if (barrel) d.setBrightness(lightAbove(block));

                  d.setRotation(yaw, 0.0F);
                  d.setPersistent(false);
                  d.getPersistentDataContainer().set(overlayTag, PersistentDataType.STRING, spot);
                });

    overlays.put(spot, display.getUniqueId());
  }

  // Draws the fill level of a barrel in the brew's colour.
  private void gauge(String spot, Block block, Cask cask) {
    if (!BreweryPack.enabled() || !dressed.contains(spot) || cask.empty()) {
      removeEntity(gauges.remove(spot));

      return;
    }

    // Fill is mugs over barrel capacity, capped at 1; for example 6 mugs in a capacity of 12 gives
    // 0.5, and a capacity of 0 is treated as 1 so nothing divides by zero.
    double fill = Math.min(1.0, (double) cask.mugs() / Math.max(1, capacityOf(block)));
    // The colour is resolved for the cask's brewer with no viewing player.
    BrewItems.Look look = look(null, uuid(cask.brewer()), cask.brew());
    ItemStack liquid = BreweryPack.gauge(look.rgb());

    // A fill of zero or no gauge item removes the gauge instead of drawing an empty one.
    if (liquid == null || fill <= 0.0) {
      removeEntity(gauges.remove(spot));

      return;
    }

    Entity live = liveEntity(gauges.get(spot));

    // A live gauge is redrawn in place each tick with the current liquid, height and light.
    if (live instanceof ItemDisplay shown) {
      shown.setItemStack(liquid);
      shown.setTransformation(BreweryPack.gaugeTransform(fill));
      shown.setBrightness(lightAbove(block));

      return;
    }

    ItemDisplay display =
        block
            .getWorld()
            .spawn(
                block.getLocation().add(0.5, 0.5, 0.5),
                ItemDisplay.class,
                d -> {
                  d.setItemStack(liquid);
                  d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                  d.setTransformation(BreweryPack.gaugeTransform(fill));
                  d.setBrightness(lightAbove(block));
                  d.setViewRange(0.6F);
                  d.setRotation(facings.getOrDefault(spot, 0).intValue(), 0.0F);
                  d.setPersistent(false);
                  d.getPersistentDataContainer()
                      .set(overlayTag, PersistentDataType.STRING, "g:" + spot);
                });

    gauges.put(spot, display.getUniqueId());
  }

  private static Display.Brightness lightAbove(Block block) {
    Block above = block.getRelative(BlockFace.UP);

    // The display takes the block and sky light of the block above.
    return new Display.Brightness(above.getLightFromBlocks(), above.getLightFromSky());
  }

  // ---- tankard protection ----

  /**
   * Empty mugs and tankards do nothing when used, except on a barrel.
   *
   * @param event The click.
   */
  @EventHandler(priority = EventPriority.LOW)
  public void onEmptyMug(PlayerInteractEvent event) {
    // Runs at LOW without ignoring cancelled events, so every click with an empty mug or tankard
    // passes through here.
    if (!items.isEmptyMug(event.getItem()) && !items.isEmptyBigTankard(event.getItem()))
      return;

    // Barrel clicks go through.
    Block clicked = event.getClickedBlock();
    if (clicked != null && clicked.getType() == Material.BARREL) return;

    // Clicks with the empty item anywhere but a barrel are cancelled.
    event.setCancelled(true);
  }

  /**
   * Empty mugs and tankards are never dispensed.
   *
   * @param event The dispense.
   */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onDispenseMug(BlockDispenseEvent event) {
    if (items.isEmptyMug(event.getItem()) || items.isEmptyBigTankard(event.getItem()))
      event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onTankardDamage(PlayerItemDamageEvent event) {
    // A big tankard never loses durability, and the next handler stops it being mended.
    if (items.isBigTankard(event.getItem())) event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onTankardMend(PlayerItemMendEvent event) {
    if (items.isBigTankard(event.getItem())) event.setCancelled(true);
  }

  /**
   * No anvil result when a big tankard is involved.
   *
   * @param event The anvil prepare.
   */
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onTankardAnvil(PrepareAnvilEvent event) {
    Inventory inv = event.getInventory();

    // Slots 0 and 1 are the anvil's two inputs; a tankard in either, or as the result, clears the
    // result.
    if (items.isBigTankard(inv.getItem(0))
        || items.isBigTankard(inv.getItem(1))
        || items.isBigTankard(event.getResult()))
      event.setResult(null);
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onTankardGrindstone(PrepareGrindstoneEvent event) {
    Inventory inv = event.getInventory();

    if (items.isBigTankard(inv.getItem(0))
        || items.isBigTankard(inv.getItem(1))
        || items.isBigTankard(event.getResult()))
      event.setResult(null);
  }

  // No crafting result when a big tankard is in the grid or would come out.
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onTankardRepairCraft(PrepareItemCraftEvent event) {
    boolean tankard = items.isBigTankard(event.getInventory().getResult());

    // A tankard in any slot of the grid clears the result, as does one in the result slot.
    for (ItemStack in : event.getInventory().getMatrix())
      tankard |= items.isBigTankard(in);

    if (tankard) event.getInventory().setResult(null);
  }

  // ---- buying a round ----

  /**
   * Sneak-using a known brew buys a round; a failed brew is thrown instead.
   * Sneaking at a barrel or cauldron is left alone.
   *
   * @param event Right-click with an item.
   */
  @EventHandler(priority = EventPriority.HIGH)
  public void onUseMug(PlayerInteractEvent event) {
    if (!settings.enabled()) return;

    // Off-hand and hand both fire; one round per click.
    if (event.getHand() != EquipmentSlot.HAND) return;

    Action action = event.getAction();
    if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;

    Player p = event.getPlayer();

    // Ignore item use while a giving is pending.
    if (givings.containsKey(p.getUniqueId())) {
      // Only using the held item is denied; the event itself is not cancelled.
      event.setUseItemInHand(Event.Result.DENY);

      return;
    }

    ItemStack hand = event.getItem();
    BrewItems.Wort mug = items.mugOf(hand);

    // Only a sneaking player holding a drink reaches the journal check.
    if (mug == null || !p.isSneaking()) return;

    // Barrels and cauldrons are handled elsewhere.
    Block clicked = event.getClickedBlock();

    // Every cauldron material name ends in CAULDRON, so one test covers water, lava and
    // powder-snow cauldrons.
    if (clicked != null
        && (clicked.getType() == Material.BARREL || clicked.getType().name().endsWith("CAULDRON")))
      return;

    Journal.View view = journal(p.getUniqueId()).view(mug.brew(), settings.book());

    // A failed brew is thrown and a known one poured as a round; a brew the journal doesn't know
    // leaves the event untouched.
    if (view.sight() == Journal.Sight.FAILED) {
      event.setCancelled(true);

      throwFailed(p, hand, mug);
    } else if (view.known()) {
      event.setCancelled(true);

      round(p, mug, view.recipe());
    }
  }

  private void round(Player p, BrewItems.Wort mug, Recipe recipe) {
    // Brews with a power can't be given as a round.
    if (recipe.hasPower()) {
      p.sendMessage(line(msg(p, "brewery.round-power")));

      deny(p);

      return;
    }

    int r = settings.extras().roundRadius();
    List<Player> drinkers = new ArrayList<>();

    // Counts players in the same world within roundRadius, compared on squared distance, so r = 8
    // admits anyone within 64; the giver is always in range and spectators never count.
    for (Player other : p.getWorld().getPlayers())
      if (other.getGameMode() != GameMode.SPECTATOR
          && other.getLocation().distanceSquared(p.getLocation()) <= (double) r * r)
        drinkers.add(other);

    // A cost of zero means there is nobody to serve.
    int cost = BrewRules.roundCost(drinkers.size(), settings.extras().roundMugs());

    if (cost == 0) {
      p.sendMessage(line(msg(p, "brewery.round-nobody")));

      deny(p);

      return;
    }

    // Not enough mugs: refuse rather than take some.
    if (countMugs(p, mug.brew()) < cost) {
      p.sendMessage(line(msg(p, "brewery.round-short", Map.of("count", Integer.toString(cost)))));

      deny(p);

      return;
    }

    // Mugs are taken only after the count check, so the giver pays the full cost or nothing.
    takeMugs(p, mug.brew(), cost);

    for (Player other : drinkers) {
      // The giver's own share counts as drinking their own mug; everyone else tastes it.
      drinkAs(other, mug, other.equals(p));

      other.sendMessage(
          line(
              msg(
                  other,
                  "brewery.round-drunk",
                  Map.of("player", p.getName(), "beer", look(other, mug.brew()).name()))));
    }

    p.getWorld().playSound(p.getLocation(), Sound.ENTITY_GENERIC_DRINK, 1.0F, 0.9F);

    p.sendMessage(
        line(
            msg(
                p,
                "brewery.round-given",
                Map.of("count", Integer.toString(drinkers.size()), "mugs", Integer.toString(cost)))));
  }

  // Mugs of this brew in storage; a big tankard counts its portions.
  private int countMugs(Player p, String brew) {
    int n = 0;

    // Only storage slots are counted, so armour and off-hand stacks never pay for a round.
    for (ItemStack s : p.getInventory().getStorageContents()) {
      BrewItems.Wort m = items.mugOf(s);

      // A stack of three mugs counts as 3, while a big tankard counts its stored portions whatever
      // its stack size.
      if (m != null && m.brew().equals(brew)) n += items.isBigTankard(s) ? m.mugs() : s.getAmount();
    }

    return n;
  }

}

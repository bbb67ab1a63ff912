/*
 * Stand-in server: what players do, acted out as the game would: each action fires its event, and
 * only an uncancelled event changes the world (a break clears the block and drops it, a consumed
 * potion leaves a glass bottle, a click moves items). Also the console's views of players,
 * blocks and entities.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;

final class Actions {
    private final Server server;
    private final World world;
    private final Physics physics;
    /** What each player was last shown of boss bars and sidebar, to print only changes. */
    private final Map<String, String> shownHud = new HashMap<>();

    Actions(Server server, World world) {
        this.server = server;
        this.world = world;
        this.physics = new Physics(server, world);
    }

    Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    private static void call(Event e) {
        Bukkit.getPluginManager().callEvent(e);
    }

    // ---- time

    void tick(int ticks, boolean realTime) {
        for (int i = 0; i < ticks; i++) {
            server.getScheduler().tick();
            physics.tick();
            printHudChanges();
            if (realTime) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void printHudChanges() {
        for (Player p : server.getOnlinePlayers()) {
            StringBuilder bars = new StringBuilder();
            for (BossBar bar : p.activeBossBars()) {
                bars.append(" [").append(Text.plain(bar.name())).append(' ').append(Math.round(bar.progress() * 100)).append("%]");
            }
            List<String> side = p.getScoreboard().sidebar().stream().map(Text::plain).toList();
            String now = bars + "|" + side;
            String before = shownHud.put(p.getName(), now);
            if (before == null) before = "|[]"; // nothing shown before the first tick
            if (before != null && !before.equals(now)) {
                if (!before.startsWith(bars + "|")) Text.print(p.getName(), "bossbars", bars.length() == 0 ? "(none)" : bars.toString().strip());
                if (!before.endsWith("|" + side)) Text.print(p.getName(), "sidebar", side.isEmpty() ? "(none)" : String.join(" / ", side));
            }
        }
    }

    // ---- players

    void join(String name, List<String> options) {
        boolean op = options.contains("op");
        Locale locale = options.stream().filter(o -> !o.equals("op")).findFirst()
                .map(o -> Locale.forLanguageTag(o.replace('_', '-'))).orElse(Locale.US);
        Player p = new Player(name, op, locale);
        p.teleport(new Location(world, 0.5, World.FLOOR_Y + 1, 0.5));
        server.addPlayer(p);
        world.add(p);
        call(new PlayerJoinEvent(p));
        Text.print(name, "joined", (op ? "op, " : "") + locale.toLanguageTag());
    }

    void quit(String name) {
        Player p = player(name);
        p.closeInventory();
        call(new PlayerQuitEvent(p));
        server.removePlayer(p);
        p.remove();
        p.setOnline(false);
        shownHud.remove(name);
        Text.print(name, "left", "");
    }

    void teleport(String name, Location to) {
        player(name).teleport(to);
    }

    void give(String name, String material, int amount) {
        Player p = player(name);
        p.getInventory().addItem(new ItemStack(StandinServer.material(material), amount)).values()
                .forEach(rest -> world.dropItemNaturally(p.getLocation(), rest));
    }

    void hold(String name, int slot) {
        Player p = player(name);
        PlayerItemHeldEvent e = new PlayerItemHeldEvent(p, slot);
        call(e);
        if (!e.isCancelled()) p.getInventory().setHeldItemSlot(slot);
    }

    void sneak(String name, boolean on) {
        Player p = player(name);
        PlayerToggleSneakEvent e = new PlayerToggleSneakEvent(p, on);
        call(e);
        if (!e.isCancelled()) p.setSneaking(on);
    }

    void jump(String name) {
        Player p = player(name);
        // Only the event fires; the player is not moved upward as in the game.
        call(new PlayerJumpEvent(p, p.getLocation()));
    }

    void chat(String name, String text) {
        Player p = player(name);
        AsyncChatEvent e = new AsyncChatEvent(p, Component.text(text));
        // The event runs here on the calling thread, while Paper fires AsyncChatEvent off the main
        // server thread for player chat.
        call(e);
        if (!e.isCancelled()) server.broadcast(Component.text("<" + name + "> ").append(e.message()));
    }

    void pack(String name, String status) {
        Player p = player(name);
        PlayerResourcePackStatusEvent.Status s = PlayerResourcePackStatusEvent.Status.valueOf(status.toUpperCase(Locale.ROOT));
        p.setResourcePackStatus(s);
        call(new PlayerResourcePackStatusEvent(p, s));
    }

    // ---- blocks

    void set(int[] at, String material, List<String> properties) {
        BlockData data = StandinServer.material(material).createBlockData();
        for (String kv : properties) {
            String[] p = kv.split("=", 2);
            BlockDataHandler.set(data, p[0], p[1]);
        }
        world.getBlockAt(at[0], at[1], at[2]).setBlockData(data);
    }

    void block(int[] at) {
        Block b = world.getBlockAt(at[0], at[1], at[2]);
        System.out.println("block " + b.getX() + " " + b.getY() + " " + b.getZ() + ": " + b.getBlockData().getAsString());
        if (b.getState() instanceof Container c) printSlots(c.getInventory(), 0);
    }

    /** A right click on a block face; with a block in hand and nothing claiming the click, it is placed. */
    void use(String name, int[] at, String face, double[] hit) {
        Player p = player(name);
        Block b = world.getBlockAt(at[0], at[1], at[2]);
        BlockFace f = BlockFace.valueOf(face.toUpperCase(Locale.ROOT));
        Location point = hit != null ? b.getLocation().add(hit[0], hit[1], hit[2])
                : b.getLocation().add(0.5 + f.getModX() * 0.5, 0.5 + f.getModY() * 0.5, 0.5 + f.getModZ() * 0.5);
        ItemStack hand = p.getInventory().getItemInMainHand();
        PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand.isEmpty() ? null : hand, b, f,
                EquipmentSlot.HAND, point);
        call(e);
        // A right-clicked bell rings.
        if (b.getType() == Material.BELL && e.useInteractedBlock() != Event.Result.DENY) call(new org.bukkit.event.block.BellRingEvent(b, p));
        if (e.useItemInHand() == Event.Result.DENY || hand.isEmpty() || !hand.getType().isBlock()) return;
        if (e.useInteractedBlock() != Event.Result.DENY && interactive(b.getType()) && !p.isSneaking()) return;
        Block into = b.getRelative(f);
        if (!into.getType().isAir()) return;
        BlockState replaced = into.getState();
        // The block is set by type alone, with no facing chosen from where the player looks, as
        // the game does when placing a furnace or chest.
        into.setType(hand.getType());
        BlockPlaceEvent place = new BlockPlaceEvent(into, hand, p);
        call(place);
        if (place.isCancelled()) {
            into.setBlockData(replaced.getBlockData());
            return;
        }
        // One item is used up in every game mode here, while the game keeps the stack whole in
        // creative mode.
        hand.setAmount(hand.getAmount() - 1);
        p.getInventory().setItemInMainHand(hand);
    }

    /**
     * Only these blocks take a plain right click before a held block is placed; in the game many
     * more do, such as doors, levers and anvils.
     */
    private static boolean interactive(Material m) {
        return m.name().endsWith("CAULDRON") || Set.of(Material.BARREL, Material.COMPOSTER, Material.CHISELED_BOOKSHELF,
                Material.DECORATED_POT, Material.CHEST, Material.CRAFTING_TABLE, Material.FURNACE, Material.SMOKER).contains(m);
    }

    void air(String name) {
        Player p = player(name);
        ItemStack hand = p.getInventory().getItemInMainHand();
        call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, hand.isEmpty() ? null : hand, null, null, EquipmentSlot.HAND, null));
    }

    /** The break event; if it stands, the block goes, its drops (and a container's contents) fall. */
    void breakBlock(String name, int[] at) {
        Player p = player(name);
        Block b = world.getBlockAt(at[0], at[1], at[2]);
        if (b.getType().isAir()) return;
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        call(e);
        if (e.isCancelled()) return;
        if (p.getGameMode() != org.bukkit.GameMode.CREATIVE) p.damageItemStack(EquipmentSlot.HAND, 1); // the tool in hand wears
        BlockState state = b.getState();
        List<ItemStack> drops = new ArrayList<>();
        Material loot = switch (b.getType()) { // the ores drop what the game's loot gives without silk touch
            case COAL_ORE -> Material.COAL;
            case IRON_ORE -> Material.RAW_IRON;
            case GOLD_ORE -> Material.RAW_GOLD;
            case DIAMOND_ORE -> Material.DIAMOND;
            default -> b.getType();
        };
        // Every other block drops itself and the tool is not checked, unlike the game, where stone
        // gives cobblestone and ores broken by hand give nothing.
        if (b.getType().isItem() && p.getGameMode() != org.bukkit.GameMode.CREATIVE) drops.add(new ItemStack(loot));
        if (state instanceof Container c) {
            for (ItemStack s : c.getInventory().getContents()) if (s != null) drops.add(s);
        }
        b.setType(Material.AIR);
        List<Item> items = new ArrayList<>();
        for (ItemStack s : drops) items.add(world.dropItem(b.getLocation().add(0.5, 0.5, 0.5), s));
        if (items.isEmpty()) return;
        BlockDropItemEvent drop = new BlockDropItemEvent(b, state, p, items);
        call(drop);
        if (drop.isCancelled()) items.forEach(Entity::remove);
    }

    // ---- entities

    private Entity target(String who) {
        Player p = server.getPlayerExact(who);
        if (p != null) return p;
        for (Entity e : world.getEntities()) if (e.getUniqueId().toString().startsWith(who)) return e;
        throw new IllegalArgumentException("no player or entity " + who);
    }

    void useOn(String name, String who) {
        call(new PlayerInteractEntityEvent(player(name), target(who), EquipmentSlot.HAND));
    }

    void hit(String name, String who) {
        Entity t = target(who);
        // Every hit deals 1 point here, whatever is held, while in the game the weapon sets the
        // damage.
        if (t instanceof LivingEntity living) living.damage(1, player(name));
    }

    /** Finishes eating or drinking the held item; if that stands, the item is used up as in the game. */
    void consume(String name) {
        Player p = player(name);
        ItemStack hand = p.getInventory().getItemInMainHand();
        // Only food and drinks can be consumed; an empty bottle or a block is not.
        if (hand.isEmpty() || !hand.getType().isEdible() && !Set.of(Material.POTION, Material.MILK_BUCKET).contains(hand.getType())) return;
        PlayerItemConsumeEvent e = new PlayerItemConsumeEvent(p, hand.clone(), EquipmentSlot.HAND);
        call(e);
        if (e.isCancelled()) return;
        ItemStack used = e.getItem();
        ItemStack rest;
        switch (used.getType()) {
            // The potion's effects are not applied here, though drinking one in the game gives
            // them.
            case POTION -> rest = new ItemStack(Material.GLASS_BOTTLE);
            case MILK_BUCKET -> {
                p.clearActivePotionEffects();
                rest = new ItemStack(Material.BUCKET);
            }
            // Honey here only leaves a bottle; in the game it also restores food and cures poison.
            case HONEY_BOTTLE -> rest = new ItemStack(Material.GLASS_BOTTLE);
            default -> {
                // Each food adds 4 points here, capped at 20, with no saturation; in the game each
                // food has its own values.
                org.bukkit.event.entity.FoodLevelChangeEvent food =
                        new org.bukkit.event.entity.FoodLevelChangeEvent(p, Math.min(20, p.getFoodLevel() + 4), used);
                call(food);
                if (!food.isCancelled()) p.setFoodLevel(food.getFoodLevel());
                ItemStack left = hand.clone();
                left.setAmount(left.getAmount() - 1);
                rest = left;
            }
        }
        if (e.getReplacement() != null) rest = e.getReplacement();
        ItemStack now = p.getInventory().getItemInMainHand();
        if (now.isSimilar(hand) && now.getAmount() == hand.getAmount()) p.getInventory().setItemInMainHand(rest);
        else p.getInventory().addItem(rest);
    }

    void entities(double radius) {
        for (Entity e : world.getEntities()) {
            if (radius >= 0 && server.getOnlinePlayers().stream().noneMatch(p -> p.getLocation().distance(e.getLocation()) <= radius)) continue;
            Location l = e.getLocation();
            StringBuilder sb = new StringBuilder(e.getUniqueId().toString().substring(0, 8)).append(' ')
                    .append(e.getClass().getSimpleName()).append(String.format(Locale.ROOT, " %.2f %.2f %.2f", l.getX(), l.getY(), l.getZ()));
            if (e instanceof Player p) sb.append(' ').append(p.getName());
            if (e.customName() != null) sb.append(" name=\"").append(Text.plain(e.customName())).append('"');
            if (e instanceof TextDisplay t) sb.append(" text=\"").append(Text.plain(t.text()).replace('\n', '/')).append('"');
            if (e instanceof ItemDisplay d && d.getItemStack() != null) {
                sb.append(" item=").append(describe(d.getItemStack()));
                Object model = d.getItemStack().getData(io.papermc.paper.datacomponent.DataComponentTypes.ITEM_MODEL);
                if (model != null) sb.append(" model=").append(model instanceof net.kyori.adventure.key.Key k ? k.asString() : model);
            }
            if (e instanceof Item i) sb.append(" item=").append(describe(i.getItemStack()));
            if (e instanceof LivingEntity le && !(e instanceof Player) && le.isInvisible()) sb.append(" invisible");
            System.out.println(sb);
        }
    }

    // ---- inventories

    void inventory(String name) {
        Player p = player(name);
        System.out.println(name + " holds slot " + p.getInventory().getHeldItemSlot() + ", health "
                + Math.round(p.getHealth()) + ", food " + p.getFoodLevel());
        printSlots(p.getInventory(), 0);
        for (PotionEffect e : p.getActivePotionEffects()) System.out.println("  effect " + e);
        for (PotionEffect e : p.clientEffects()) System.out.println("  client effect " + e);
        for (BossBar bar : p.activeBossBars()) {
            System.out.println("  bossbar " + Text.plain(bar.name()) + " [" + Math.round(bar.progress() * 100) + "%]");
        }
        for (Component line : p.getScoreboard().sidebar()) System.out.println("  sidebar " + Text.plain(line));
    }

    void view(String name) {
        InventoryView v = player(name).getOpenInventory();
        System.out.println("view " + v.getType() + " \"" + Text.plain(v.title()) + "\" " + v.getTopInventory().getSize() + " slots"
                + (v.getCursor() == null ? "" : ", cursor " + describe(v.getCursor())));
        printSlots(v.getTopInventory(), 0);
    }

    private static void printSlots(Inventory inv, int from) {
        ItemStack[] items = inv.getContents();
        for (int i = from; i < items.length; i++) if (items[i] != null) System.out.println("  " + i + ": " + describe(items[i]));
    }

    static String describe(ItemStack s) {
        StringBuilder sb = new StringBuilder().append(s.getAmount()).append(' ').append(s.getType());
        ItemMeta meta = s.getItemMeta();
        if (meta != null && meta.displayName() != null) sb.append(" \"").append(Text.plain(meta.displayName())).append('"');
        if (meta != null && meta.lore() != null) for (Component l : meta.lore()) sb.append(" | ").append(Text.plain(l));
        if (meta != null && meta.hasDamage()) sb.append(" (damage ").append(meta.getDamage()).append('/').append(meta.getMaxDamage()).append(')');
        return sb.toString();
    }

    /** A click on a raw slot of the open view; if it stands, the items move as in the game. */
    void click(String name, int raw, String how) {
        Player p = player(name);
        InventoryView v = p.getOpenInventory();
        // The open view's raw slots: the top inventory, then the player's 27 upper slots and the hotbar.
        int slots = v.getTopInventory().getSize() + 36;
        if (raw < 0 || raw >= slots) {
            System.out.println("! no raw slot " + raw + " in the open view (0-" + (slots - 1) + ")");
            return;
        }
        ClickType type = switch (how) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> ClickType.LEFT;
        };
        ItemStack current = v.getItem(raw);
        ItemStack cursor = v.getCursor();
        // Like items on cursor and slot are swapped here too, where the game would stack them into
        // the slot.
        InventoryAction action = type.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                : current == null && cursor == null ? InventoryAction.NOTHING
                : cursor == null ? (type == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL)
                : current == null ? (type == ClickType.RIGHT ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL)
                : InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent e = new InventoryClickEvent(v, raw, type, action, -1);
        call(e);
        if (!e.isCancelled() && p.getOpenInventory() == v) move(v, raw, action, current, cursor);
        if (p.getOpenInventory() == v) view(name);
    }

    private static void move(InventoryView v, int raw, InventoryAction action, ItemStack current, ItemStack cursor) {
        switch (action) {
            case PICKUP_ALL -> {
                v.setCursor(current);
                v.setItem(raw, null);
            }
            case PICKUP_HALF -> {
                int half = (current.getAmount() + 1) / 2;
                v.setCursor(current.asQuantity(half));
                v.setItem(raw, current.getAmount() - half == 0 ? null : current.asQuantity(current.getAmount() - half));
            }
            case PLACE_ALL -> {
                v.setItem(raw, cursor);
                v.setCursor(null);
            }
            case PLACE_ONE -> {
                v.setItem(raw, cursor.asOne());
                v.setCursor(cursor.getAmount() == 1 ? null : cursor.asQuantity(cursor.getAmount() - 1));
            }
            case SWAP_WITH_CURSOR -> {
                v.setItem(raw, cursor);
                v.setCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                if (current == null) return;
                Inventory other = raw < v.getTopInventory().getSize() ? v.getBottomInventory() : v.getTopInventory();
                Map<Integer, ItemStack> left = other.addItem(current);
                v.setItem(raw, left.isEmpty() ? null : left.get(0));
            }
            default -> {
            }
        }
    }
}

/*
 * Turns a felling request into block breaks in two steps. fellTree coalesces the request in a
 * static FellingQueue and schedules one task for the next tick. That task plans the connected logs
 * of the cut material, applies the sneak and canopy gate, then breaks the logs through the player.
 * CascadeMark brackets the breaking loop, and because fellTree refuses marked players, breaks
 * fired by the loop itself start no further fells.
 */
package dev.rennetro.tavernvine.felling;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Tree felling on a Bukkit server: plans the logs of a tree and breaks them as the player's hand
 * would, marking the player as cascading while it does.
 */
public final class CascadeBreaks {
    /**
     * Fells requested but not yet run. Requests for the same player and block before the scheduled
     * fell runs merge into one.
     */
    private static final FellingQueue<ItemStack> FELLINGS = new FellingQueue<>();

    private CascadeBreaks() {}

    /**
     * Queue a fell of the tree at {@code origin} for the next tick. Ignored while the player is already
     * cascading, when {@code cut} is no log or when {@code cap} is not positive.
     */
    public static void fellTree(Plugin plugin, Player player, Location origin, String cut,
            boolean sneaking, int cap, Predicate<ItemStack> keepGoing) {
        World world = origin.getWorld();
        if (world == null) return;
        UUID id = player.getUniqueId();
        // The mark test stops nested fells started from the break events of a cascade already
        // under way.
        if (CascadeMark.cascading(id) || !TreeFelling.isLog(cut) || cap <= 0) return;

        // Keyed by player and block, so repeated requests for the same log before the tick merge,
        // while different logs get separate fells.
        FellingQueue.Key key = new FellingQueue.Key(id, world.getName(), origin.getBlockX(),
                origin.getBlockY(), origin.getBlockZ());
        // False means a task is already scheduled for this key, and the merged request rides on
        // it.
        if (!FELLINGS.offer(key, new FellingQueue.Ask<>(cap, keepGoing))) return;
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // take empties the key, so a later request schedules a fresh task; null means nothing
            // is left to fell.
            FellingQueue.Ask<ItemStack> ask = FELLINGS.take(key);
            if (ask != null) fell(player, origin, cut, sneaking, ask);
        });
    }

    /** The scheduled half of {@link #fellTree}: re-check the world and player, then fell. */
    private static void fell(Player player, Location origin, String cut, boolean sneaking,
            FellingQueue.Ask<ItemStack> ask) {
        World world = origin.getWorld();
        // A tick has passed, so the world or player may be gone, and nothing is broken then.
        if (world == null || !player.isOnline()) return;
        List<BlockCascade.Pos> plan = plan(world, origin, ask.cap(),
                candidate -> TreeFelling.sameTree(cut, candidate));
        if (plan.isEmpty()) return;
        // The gate looks at the planned logs, so logs with no non-persistent leaves or nether
        // canopy beside them are not felled.
        if (!TreeFelling.fells(sneaking, canopyTouches(world, plan))) return;

        breakAsHand(player, world, plan, ask.keepGoing());
    }

    /**
     * Whether any planned log has a canopy block (non-persistent leaves or nether canopy) on one of its
     * six faces. Neighbours in unloaded chunks are ignored.
     */
    static boolean canopyTouches(World world, List<BlockCascade.Pos> plan) {
        final int[][] offsets = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (BlockCascade.Pos pos : plan) {
            for (int[] o : offsets) {
                int nx = pos.x() + o[0];
                int ny = pos.y() + o[1];
                int nz = pos.z() + o[2];
                // Shifting by 4 gives the chunk coordinate and floors negatives: x = -1 is in
                // chunk -1, x = 17 in chunk 1. A neighbour in an unloaded chunk is skipped instead
                // of read.
                if (!world.isChunkLoaded(nx >> 4, nz >> 4)) continue;
                Block neighbor = world.getBlockAt(nx, ny, nz);
                // Only Leaves data carries the persistence flag; any other block counts as not
                // persistent.
                boolean persistent = neighbor.getBlockData() instanceof Leaves leaves && leaves.isPersistent();
                if (TreeFelling.isCanopy(neighbor.getType().name(), persistent)) return true;
            }
        }
        return false;
    }

    /**
     * Flood from {@code origin} over blocks whose material name passes {@code isLog}, within the
     * world's height and loaded chunks only.
     */
    static List<BlockCascade.Pos> plan(World world, Location origin, int cap, Predicate<String> isLog) {
        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight();
        BlockCascade.Pos start = new BlockCascade.Pos(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ());
        return BlockCascade.plan(start, cap, pos -> {
            if (pos.y() < minY || pos.y() >= maxY) return false;
            if (!world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) return false;
            return isLog.test(world.getBlockAt(pos.x(), pos.y(), pos.z()).getType().name());
        });
    }

    /**
     * Break each position as the player's hand would, while the player stays online in this world and
     * the held tool passes {@code keepGoing} and has durability to spare.
     */
    static void breakAsHand(Player player, World world, List<BlockCascade.Pos> plan,
            Predicate<ItemStack> keepGoing) {
        UUID id = player.getUniqueId();
        // Marked before the first break so CascadeMark.cascading is true during each fired break,
        // and the finally clears the mark even if a break throws.
        CascadeMark.begin(id);
        try {
            for (BlockCascade.Pos pos : plan) {
                // Checked before every block, so logging out or changing world mid-loop stops the
                // rest of the plan.
                if (!player.isOnline() || !world.equals(player.getWorld())) break;
                ItemStack tool = player.getInventory().getItemInMainHand();
                // The tool is read again each step, since each break wears it and the held item
                // can change.
                if (!keepGoing.test(tool)) break;
                if (!BlockCascade.toolHolds(maxDamage(tool), damage(tool), unbreakable(tool))) break;
                // Chunks may have unloaded since the plan was made.
                if (!world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) continue;
                player.breakBlock(world.getBlockAt(pos.x(), pos.y(), pos.z()));   // fires BlockBreakEvent per member; consumes drops+durability
            }
        } finally {
            CascadeMark.end(id);
        }
    }

    /** The tool's durability ceiling: its meta max damage when it has one, else the material's. */
    static int maxDamage(ItemStack tool) {
        if (tool.getItemMeta() instanceof Damageable damageable && damageable.hasMaxDamage()) {
            return damageable.getMaxDamage();
        }
        // Materials without durability report 0 here, which toolHolds treats as never wearing out.
        return tool.getType().getMaxDurability();
    }

    /** The tool's current damage; 0 when it has no damageable meta. */
    static int damage(ItemStack tool) {
        return tool.getItemMeta() instanceof Damageable damageable ? damageable.getDamage() : 0;
    }

    static boolean unbreakable(ItemStack tool) {
        ItemMeta meta = tool.getItemMeta();
        return meta != null && meta.isUnbreakable();
    }
}

/*
 * The seam between this module and the plugin that hosts it. Towns, claims, PvP, generators, item
 * stamps, horde mobs, tree felling, fishing loot, ice and tavern keepers are all answered by the
 * host through these methods. plugin, brewery and vineyard hand back the host's own managers,
 * while stamp and tavernMove return helper objects for further calls. claimRefuses and claimAllows
 * are declared separately, so an implementation need not make one the negation of the other.
 * fishingTreasures is given the module's own list, so a host with no treasures can return it
 * unchanged.
 */
package dev.rennetro.drinks.host;

import dev.rennetro.drinks.brewery.BreweryManager;
import dev.rennetro.drinks.vineyard.VineyardManager;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Everything this module borrows from the plugin it is installed into.
 */
public interface DrinkHost {

    /** The plugin this module runs under. */
    JavaPlugin plugin();

    /** The brewery subsystem. */
    BreweryManager brewery();

    /** The vineyard subsystem. */
    VineyardManager vineyard();

    /** The town for {@code id}, as the host knows it. */
    DrinkTown townOf(UUID id);

    /** The town at {@code at}, as the host knows it. */
    DrinkTown townAt(Location at);

    /** Whether the host's claims refuse {@code player} on this block. */
    boolean claimRefuses(Player player, Block block);

    /** Whether the host's claims allow {@code player} on this block. */
    boolean claimAllows(Player player, Block block);

    /** Whether {@code attacker} may hurt {@code victim} under the host's rules. */
    boolean mayHurt(Player attacker, Player victim);

    // --- Generator world ---------------------------------------------

    /** Is the block one of the host's generators? */
    boolean isGenerator(Block block);

    // --- Origin stamp --------------------------------------------------

    /** The host's origin stamp on items, to read and write. */
    DrinkStamp stamp();

    // --- Harvest -------------------------------------------------------

    /**
     * Marks {@code stack} the way the host marks a drop of {@code block}.
     *
     * @return the marked stack
     */
    ItemStack markLikeDropOf(Block block, ItemStack stack);

    // --- Mobs ----------------------------------------------------------

    /** Does this mob belong to the host's horde? */
    boolean isHordeMob(LivingEntity mob);

    // --- Trees ---------------------------------------------------------

    /** Is {@code id} felling a tree right now? */
    boolean felling(UUID id);

    /** Is {@code material} a natural log? */
    boolean isNaturalLog(String material);

    /** Fells the tree at {@code at} with the host's feller. */
    void fellTree(
        Player player,
        Location at,
        String log,
        boolean sneaking,
        int maxBlocks,
        Predicate<ItemStack> keepGoing
    );

    // --- Fishing -------------------------------------------------------

    /**
     * The host's fishing treasures.
     *
     * @param fallback what to use when the host has none of its own
     */
    List<String> fishingTreasures(List<String> fallback);

    // --- Ice -----------------------------------------------------------

    boolean iceHit(World world, Location at, float volume, float pitch);

    /** Spawns the freezing particle; false when the caller should show its own. */
    boolean freezing(
        World world,
        Location at,
        int count,
        double dx,
        double dy,
        double dz,
        double speed
    );

    // --- Tavern keeper -------------------------------------------------

    /** Dresses a freshly-spawned tavern keeper in the host's look. */
    void dressTavernKeeper(Entity keeper);

    // --- Tavern move ---------------------------------------------------

    /** The host's tavern move. */
    TavernMove tavernMove();

}

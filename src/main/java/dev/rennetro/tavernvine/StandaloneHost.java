/*
 * Implements the DrinkHost contract for a server with no settlements. Town and claim queries
 * answer empty or open, and the other hooks forward to the felling package, the frost effects and
 * the plugin's keeper rig. The plugin constructs the host with itself and calls probe once during
 * enable. After that, fishingTreasures adjusts candidate lists using what probe found. Until probe
 * runs, the name tag counts as not craftable and no disc counts as present.
 */
package dev.rennetro.tavernvine;

import dev.rennetro.drinks.brewery.BreweryManager;
import dev.rennetro.drinks.host.DrinkHost;
import dev.rennetro.drinks.host.DrinkStamp;
import dev.rennetro.drinks.host.DrinkTown;
import dev.rennetro.drinks.host.TavernMove;
import dev.rennetro.drinks.vineyard.VineyardManager;
import dev.rennetro.tavernvine.felling.CascadeBreaks;
import dev.rennetro.tavernvine.felling.CascadeMark;
import dev.rennetro.tavernvine.felling.LateVanillaLoot;
import dev.rennetro.tavernvine.felling.TreeFelling;
import dev.rennetro.tavernvine.fx.IceFx;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The standalone edition's host: no towns, no land claims, no horde mobs. It provides tree felling,
 * the late vanilla fishing treasures, the keeper rig and the frost effects itself.
 */
final class StandaloneHost implements DrinkHost {
    private final TavernVinePlugin plugin;
    /** Probed once at enable: whether the server has a name tag recipe. */
    private boolean nameTagCraftable;
    /** The {@link LateVanillaLoot#DISCS} names that resolve to a real item on this server. */
    private Set<String> presentDiscs = Set.of();

    StandaloneHost(TavernVinePlugin plugin) {
        this.plugin = plugin;
    }

    /** Probe the running server once, at enable, for what the fishing treasures depend on. */
    void probe() {
        // A missing recipe key and an API without getRecipe both end as false instead of failing
        // the enable, because LinkageError is caught too.
        try {
            nameTagCraftable = Bukkit.getRecipe(NamespacedKey.minecraft("name_tag")) != null;
        } catch (RuntimeException | LinkageError ignored) {
            nameTagCraftable = false;
        }
        Set<String> discs = new LinkedHashSet<>();
        for (String name : LateVanillaLoot.DISCS) {
            try {
                // matchMaterial answers null for a name this server does not know, and isItem then
                // excludes materials that exist only as blocks.
                Material material = Material.matchMaterial(name);
                if (material != null && material.isItem()) discs.add(name);
            } catch (RuntimeException | LinkageError ignored) {
                // A server without the name: the disc simply is not in this server.
            }
        }
        // Set.copyOf freezes the result, so the set handed to LateVanillaLoot cannot change after
        // the probe.
        this.presentDiscs = Set.copyOf(discs);
    }

    @Override public JavaPlugin plugin() { return plugin; }
    @Override public BreweryManager brewery() { return plugin.brewery(); }
    @Override public VineyardManager vineyard() { return plugin.vineyard(); }

    // Standalone has no settlements: nobody belongs anywhere here.
    @Override public DrinkTown townOf(UUID player) { return null; }
    @Override public DrinkTown townAt(Location at) { return null; }

    // And no land claims either: nothing is anyone's, everything is open.
    @Override public boolean claimRefuses(Player player, Block block) { return false; }
    @Override public boolean claimAllows(Player player, Block block) { return true; }

    @Override public boolean mayHurt(Player attacker, Player victim) {
        // PvP wherever the victim's world allows it.
        return victim.getWorld().getPVP();
    }

    @Override public boolean isGenerator(Block block) { return false; }

    @Override public DrinkStamp stamp() { return null; }

    /**
     * The drop is returned as given; nothing is marked in this edition.
     */
    @Override public ItemStack markLikeDropOf(Block block, ItemStack drop) { return drop; }

    @Override public boolean isHordeMob(LivingEntity mob) { return false; }

    // Whether the player is in the middle of a felling cascade.
    @Override public boolean felling(UUID player) { return CascadeMark.cascading(player); }

    /**
     * The test works on the material name alone, so any string is judged by its suffix and prefix.
     */
    @Override public boolean isNaturalLog(String material) { return TreeFelling.isLog(material); }

    @Override
    public void fellTree(Player player, Location base, String wood, boolean sneaking, int maxBlocks,
            Predicate<ItemStack> keepGoing) {
        // Only queues the fell: CascadeBreaks runs it on the next tick, and ignores the request
        // while this player is already cascading.
        CascadeBreaks.fellTree(plugin, player, base, wood, sneaking, maxBlocks, keepGoing);
    }

    @Override
    public List<String> fishingTreasures(List<String> candidates) {
        // Reads both probe results; before probe, no name tag is dropped and no disc is added.
        return LateVanillaLoot.treasures(candidates, nameTagCraftable, presentDiscs);
    }

    @Override
    public boolean iceHit(World world, Location at, float volume, float pitch) {
        return IceFx.play(world, at, IceFx.Cue.ICE_HIT, volume, pitch);
    }

    @Override
    public boolean freezing(World world, Location at, int count, double dx, double dy, double dz,
            double speed) {
        return IceFx.freezing(world, at, count, dx, dy, dz, speed);
    }

    @Override
    public void dressTavernKeeper(Entity keeper) {
        // Null until the plugin's enable has built the rig, and the keeper is then left as it is.
        KeeperRig rig = plugin.keeperRig();
        if (rig != null) rig.dress(keeper);
    }

    // No taverns here, so no tavern moves.
    @Override public TavernMove tavernMove() { return null; }
}

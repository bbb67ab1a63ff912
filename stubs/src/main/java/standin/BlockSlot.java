/* Stand-in server: what a world holds at one block place: its data and, for containers, its state. */
package standin;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.ChiseledBookshelf;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public final class BlockSlot {
    public final BlockData data;
    /** The inventory of a container block, kept while the block stands. */
    public final Inventory inventory;

    public BlockSlot(BlockData data, Inventory inventory) {
        this.data = data;
        this.inventory = inventory;
    }

    /** A slot for new data; a container keeps its inventory when only its data changes. */
    public static BlockSlot of(BlockData data, BlockSlot old) {
        Material type = data.getMaterial();
        if (old != null && old.data.getMaterial() == type) return new BlockSlot(data, old.inventory);
        Inventory inv = switch (type) {
            case BARREL -> Bukkit.createInventory(null, 27);
            case CHISELED_BOOKSHELF -> Bukkit.createInventory(null, InventoryType.CHISELED_BOOKSHELF);
            default -> null;
        };
        return new BlockSlot(data, inv);
    }

    public BlockState state(Block block) {
        if (inventory == null) return new BlockState(block);
        BlockState state = data.getMaterial() == Material.BARREL ? new Barrel(block, inventory) : new ChiseledBookshelf(block, inventory);
        inventory.setHolder((org.bukkit.inventory.InventoryHolder) state);
        return state;
    }
}

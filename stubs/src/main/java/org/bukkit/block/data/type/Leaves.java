/* Stand-in for the Paper API: leaves, persistent when placed by a player. */
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Leaves extends BlockData {
    boolean isPersistent();

    void setPersistent(boolean persistent);
}

/* Stand-in for the Paper API: a block's type with its properties. */
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    String getAsString();

    BlockData clone();
}

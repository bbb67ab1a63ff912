/* Stand-in for the Paper API: a block with a fill level (cauldrons, composters, fluids). */
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();

    void setLevel(int level);

    int getMaximumLevel();
}

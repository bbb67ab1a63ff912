/* Stand-in for the Paper API: a fence's connections. */
package org.bukkit.block.data.type;

import org.bukkit.block.data.MultipleFacing;

public interface Fence extends MultipleFacing {
}

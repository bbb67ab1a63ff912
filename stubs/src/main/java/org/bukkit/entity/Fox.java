/* Stand-in for the Paper API: a fox. */
package org.bukkit.entity;

public class Fox extends Mob {
}

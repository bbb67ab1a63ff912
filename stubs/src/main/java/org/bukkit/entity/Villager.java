/* Stand-in for the Paper API: a villager. */
package org.bukkit.entity;

public class Villager extends Mob {
}

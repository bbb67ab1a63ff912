/* Stand-in for the Paper API: a creeper. */
package org.bukkit.entity;

public class Creeper extends Enemy {
}

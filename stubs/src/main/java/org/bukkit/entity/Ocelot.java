/* Stand-in for the Paper API: an ocelot. */
package org.bukkit.entity;

public class Ocelot extends Mob {
}

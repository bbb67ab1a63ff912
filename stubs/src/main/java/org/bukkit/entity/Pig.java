/* Stand-in for the Paper API: a pig. */
package org.bukkit.entity;

public class Pig extends Mob {
}

/* Stand-in for the Paper API: a boss creature. */
package org.bukkit.entity;

public interface Boss {
}

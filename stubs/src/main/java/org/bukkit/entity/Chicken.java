/* Stand-in for the Paper API: a chicken. */
package org.bukkit.entity;

public class Chicken extends Mob {
    private boolean adult = true;

    public void setBaby() { adult = false; }
}

/* Stand-in for the Paper API: a zombie. */
package org.bukkit.entity;

public class Zombie extends Enemy {
    private boolean burns = true;

    public void setShouldBurnInDay(boolean burns) { this.burns = burns; }
}

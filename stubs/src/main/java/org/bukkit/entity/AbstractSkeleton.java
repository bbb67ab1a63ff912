/* Stand-in for the Paper API: a skeleton of any kind. */
package org.bukkit.entity;

public class AbstractSkeleton extends Enemy {
    private boolean burns = true;

    public void setShouldBurnInDay(boolean burns) { this.burns = burns; }
}

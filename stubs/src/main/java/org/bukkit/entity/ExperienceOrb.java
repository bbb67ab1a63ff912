/* Stand-in for the Paper API: an experience orb. */
package org.bukkit.entity;

public class ExperienceOrb extends Entity {
    private int experience;

}

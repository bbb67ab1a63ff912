/* Stand-in for the Paper API: an experience orb. */
package org.bukkit.entity;

public class ExperienceOrb extends Entity {
    private int experience;

    public int getExperience() { return experience; }
    public void setExperience(int experience) { this.experience = experience; }
}

/* Stand-in for the Paper API: a cat, which can sit. */
package org.bukkit.entity;

public class Cat extends Mob implements Sittable {
    private boolean sitting;

    @Override public boolean isSitting() { return sitting; }
    @Override public void setSitting(boolean sitting) { this.sitting = sitting; }
}

/* Stand-in for the Paper API: the attributes this plugin reads or modifies, with their base values. */
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20), MOVEMENT_SPEED(0.1), ATTACK_SPEED(4), FOLLOW_RANGE(32), JUMP_STRENGTH(0.42), SCALE(1);

    private final double base;

    Attribute(double base) {
        this.base = base;
    }

    public double defaultValue() { return base; }
}

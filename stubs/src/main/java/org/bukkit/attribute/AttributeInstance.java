/* Stand-in for the Paper API: an entity's attribute: a base value and modifiers, computed as the game does. */
package org.bukkit.attribute;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.base = attribute.defaultValue();
    }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return base; }
    public AttributeModifier getModifier(NamespacedKey key) { return modifiers.get(key); }
    /**
     * A modifier whose key is already present replaces the old one; the game throws
     * IllegalArgumentException instead.
     */
    public void addModifier(AttributeModifier m) { modifiers.put(m.getKey(), m); }
    public void addTransientModifier(AttributeModifier m) { addModifier(m); }
    public void removeModifier(NamespacedKey key) { modifiers.remove(key); }
    public void removeModifier(AttributeModifier m) { modifiers.remove(m.getKey()); }

    /** Base plus flat additions, times one plus the scalar sum, times each multiplier. */
    public double getValue() {
        double v = base;
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) v += m.getAmount();
        double scalar = 1;
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scalar += m.getAmount();
        v *= scalar;
        for (AttributeModifier m : modifiers.values()) {
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) v *= 1 + m.getAmount();
        }
        // Returned unclamped; the game clamps the value to the attribute's allowed range.
        return v;
    }
}

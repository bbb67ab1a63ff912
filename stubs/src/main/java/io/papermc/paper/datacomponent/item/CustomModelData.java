/* Stand-in for the Paper API: the custom_model_data component (floats, flags, strings, colours). */
package io.papermc.paper.datacomponent.item;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Color;

/**
 * Paper's component also holds flags and strings; this stub keeps only floats and colours.
 */
public final class CustomModelData {
    private final List<Float> floats;
    private final List<Color> colors;

    private CustomModelData(List<Float> floats, List<Color> colors) {
        this.floats = List.copyOf(floats);
        this.colors = List.copyOf(colors);
    }

    public static Builder customModelData() { return new Builder(); }

    public List<Float> floats() { return floats; }
    public List<Color> colors() { return colors; }

    @Override
    public boolean equals(Object o) { return o instanceof CustomModelData c && c.floats.equals(floats) && c.colors.equals(colors); }

    @Override
    public int hashCode() { return floats.hashCode() * 31 + colors.hashCode(); }

    @Override
    public String toString() { return "floats=" + floats + " colors=" + colors; }

    /**
     * The builder only adds colours, so floats() is always empty here; Paper's builder can also
     * add floats, flags and strings.
     */
    public static final class Builder {
        private final List<Float> floats = new ArrayList<>();
        private final List<Color> colors = new ArrayList<>();

        public Builder addColor(Color c) { colors.add(c); return this; }
        public CustomModelData build() { return new CustomModelData(floats, colors); }
    }
}

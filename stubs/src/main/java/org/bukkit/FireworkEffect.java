/* Stand-in for the Paper API: one burst of a firework. */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final Type type;
    private final List<Color> colors;
    private final List<Color> fades;
    private final boolean flicker;
    private final boolean trail;

    private FireworkEffect(Type type, List<Color> colors, List<Color> fades, boolean flicker, boolean trail) {
        this.type = type;
        this.colors = List.copyOf(colors);
        this.fades = List.copyOf(fades);
        this.flicker = flicker;
        this.trail = trail;
    }

    public static Builder builder() { return new Builder(); }

    public Type getType() { return type; }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fades = new ArrayList<>();
        private boolean flicker;
        private boolean trail;

        public Builder with(Type type) { this.type = type; return this; }
        public Builder withColor(Color... c) { colors.addAll(List.of(c)); return this; }
        public Builder withFade(Color... c) { fades.addAll(List.of(c)); return this; }
        public Builder flicker(boolean flicker) { this.flicker = flicker; return this; }
        public Builder trail(boolean trail) { this.trail = trail; return this; }

        public FireworkEffect build() {
            // With no colours this throws IllegalStateException, where Paper throws
            // IllegalArgumentException.
            if (colors.isEmpty()) throw new IllegalStateException("a firework effect needs a colour");
            return new FireworkEffect(type, colors, fades, flicker, trail);
        }
    }
}

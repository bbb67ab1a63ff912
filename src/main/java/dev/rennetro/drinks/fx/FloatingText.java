/*
 * Spawns TextDisplay entities through world.spawn with a callback that sets the shadow, runs the
 * caller's setup, then applies tame. Every display therefore leaves spawn already styled. tame can
 * also be applied to displays that were obtained some other way.
 */
package dev.rennetro.drinks.fx;

import java.util.function.Consumer;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.TextDisplay;

/**
 * The one way this plugin spawns a {@link TextDisplay}, so that every
 * display is dressed the same way: shadowed, and without the default
 * background box.
 */
public final class FloatingText {

    /** Alpha 0: a fully transparent background. */
    public static final Color CLEAR = Color.fromARGB(0, 0, 0, 0);

    private FloatingText() {}

    /**
     * Spawns a text display, dressed to never draw a backdrop.
     *
     * <p>{@code setup} runs before the background settings, so a builder can
     * set alignment, size, shadow and translation; the background settings
     * land after it and win.
     */
    public static TextDisplay spawn(World world, Location at,
                                    Consumer<? super TextDisplay> setup) {
        return world.spawn(at, TextDisplay.class, display -> {
            // Set before the Consumer, so a call site can still turn the
            // shadow off in its builder.
            display.setShadowed(true);
            // A null setup is skipped, leaving only the shadow and the background settings.
            if (setup != null) setup.accept(display);
            // Runs last, so a background the setup chose is checked here: a partly transparent one
            // is replaced.
            tame(display);
        });
    }

    /**
     * Re-applies the background settings {@link #spawn} uses, to any display.
     */
    public static void tame(TextDisplay display) {
        if (display == null) return;
        display.setDefaultBackground(false);
        // Also force the background colour: a fully opaque backdrop chosen by
        // the caller is kept, anything else is made fully transparent.
        Color backing = display.getBackgroundColor();
        // A null colour, or any alpha below 255, becomes CLEAR. For example, a caller's alpha-128
        // grey is cleared, while an alpha-255 black is kept.
        if (backing == null || backing.getAlpha() != 255) display.setBackgroundColor(CLEAR);
    }
}

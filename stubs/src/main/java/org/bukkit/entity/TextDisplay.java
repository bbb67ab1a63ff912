/* Stand-in for the Paper API: a display showing text. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

public class TextDisplay extends Display {
    public enum TextAlignment { CENTER, LEFT, RIGHT }

    private Component text = Component.empty();
    private Color background;
    private boolean defaultBackground;
    private TextAlignment alignment = TextAlignment.CENTER;
    private boolean seeThrough;
    private boolean shadowed;
    private int lineWidth = 200;

    public Component text() { return text; }
    public void text(Component text) { this.text = text == null ? Component.empty() : text; }
    public Color getBackgroundColor() { return background; }
    public void setBackgroundColor(Color color) { this.background = color; }
    public void setDefaultBackground(boolean def) { this.defaultBackground = def; }
    /**
     * Unlike Paper, alignment, see-through and shadow have no getters here, and line width has no
     * setter.
     */
    public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }
    public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
    public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
}

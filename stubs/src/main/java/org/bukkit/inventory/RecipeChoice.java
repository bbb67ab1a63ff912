/* Stand-in for the Paper API: what a recipe slot accepts. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Tag;

public interface RecipeChoice {
    boolean test(ItemStack item);

    /** Any of some materials. */
    class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this.choices = List.of(choices);
        }

        public MaterialChoice(Tag<Material> tag) {
            this.choices = new ArrayList<>(tag.getValues());
        }

        @Override
        public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }
    }
}

/* Stand-in for the Paper API: a crafting recipe laid out in rows, with a choice per letter. */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private List<String> rows = List.of();
    private final Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    /**
     * Takes any rows, without Bukkit's checks on their count and length.
     */
    public ShapedRecipe shape(String... rows) {
        this.rows = List.of(rows);
        return this;
    }

    public ShapedRecipe setIngredient(char letter, Material material) {
        return setIngredient(letter, new RecipeChoice.MaterialChoice(material));
    }

    /**
     * Accepts letters absent from the shape, which Bukkit rejects.
     */
    public ShapedRecipe setIngredient(char letter, RecipeChoice choice) {
        ingredients.put(letter, choice);
        return this;
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
}

/* Stand-in for the Paper API: a furnace-like recipe: one input, a result, experience and time. */
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class CookingRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    /**
     * Input, experience and cooking time are kept but, unlike Bukkit, have no getters.
     */
    private final RecipeChoice input;
    private final float experience;
    private final int cookingTime;

    protected CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        this.key = key;
        this.result = result.clone();
        this.input = input;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
}

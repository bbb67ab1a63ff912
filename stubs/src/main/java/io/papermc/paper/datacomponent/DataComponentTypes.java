/* Stand-in for the Paper API: the item data components this plugin sets. */
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.CustomModelData;

import net.kyori.adventure.key.Key;

public final class DataComponentTypes {
    public static final DataComponentType<Key> ITEM_MODEL = new DataComponentType<>("item_model");
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = new DataComponentType<>("custom_model_data");

    private DataComponentTypes() {
    }
}

/* Stand-in for the Paper API: an item data component with a value of type T. */
package io.papermc.paper.datacomponent;

public final class DataComponentType<T> {
    private final String key;

    DataComponentType(String key) {
        this.key = key;
    }

    @Override
    public String toString() { return "minecraft:" + key; }
}

package dev.rennetro.drinks.store;

import com.google.gson.reflect.TypeToken;

import java.util.function.Supplier;

/**
 * Where the module's state is saved and loaded, by namespace.
 */
public interface DrinkStore {
    <T> void save(String namespace, T value);

    <T> T load(String namespace, Class<T> type, Supplier<T> fallback);

    <T> T load(String namespace, TypeToken<T> token, Supplier<T> fallback);
}

package dev.rennetro.drinks.host;

// A town as the host reports it: its id and its name.
public record DrinkTown(String id, String name) {
}

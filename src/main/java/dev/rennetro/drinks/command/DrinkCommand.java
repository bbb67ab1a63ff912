/*
 * The contract for one /drink subcommand. Only execute must be written; by default a subcommand
 * offers no tab suggestions and needs no permission.
 */
package dev.rennetro.drinks.command;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * One {@code /drink} subcommand: what runs, and what tab-completing
 * its arguments offers.
 */
public interface DrinkCommand {
    void execute(CommandSender sender, String[] args);

    default List<String> complete(CommandSender sender, String[] args) {
        // An immutable empty list, so callers must not add to it.
        return List.of();
    }

    /**
     * Who may run it, as a permission node; {@code null} = anyone.
     */
    default String permission() {
        return null;
    }
}

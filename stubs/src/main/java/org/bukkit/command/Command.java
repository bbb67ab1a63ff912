/* Stand-in for the Paper API: a command's name. */
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}

/* Stand-in for the Paper API: the server console; it holds every permission. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import standin.Text;

public class ConsoleCommandSender implements CommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void sendMessage(String message) { Text.print("console", "chat", message); }
    @Override public void sendMessage(Component message) { Text.print("console", "chat", Text.plain(message)); }
}

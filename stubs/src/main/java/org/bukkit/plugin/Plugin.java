/* Stand-in for the Paper API: a loaded plugin. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    Logger getLogger();

    Server getServer();

    File getDataFolder();

    boolean isEnabled();
}

/*
 * Stand-in for the Paper API: a plugin's base class. The stand-in server hands it its meta, data
 * folder and commands before enabling it; resources come from the classpath, as from the jar.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();
    private FileConfiguration config;
    private boolean enabled;

    /** Stand-in: what the server hands a plugin it loads. */
    public final void init(PluginMeta meta, File dataFolder, Map<String, PluginCommand> commands) {
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.commands = commands;
        this.logger = Logger.getLogger(meta.getName());
    }

    /** Stand-in: the server's switch. */
    public final void setEnabled(boolean enabled) {
        if (enabled == this.enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override public boolean isEnabled() { return enabled; }
    @Override public String getName() { return meta.getName(); }
    public PluginMeta getPluginMeta() { return meta; }
    @Override public Logger getLogger() { return logger; }
    @Override public Server getServer() { return Bukkit.getServer(); }
    @Override public File getDataFolder() { return dataFolder; }
    public PluginCommand getCommand(String name) { return commands.get(name); }

    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    /** Copies a bundled resource into the data folder; throws when the jar has none of that name. */
    public void saveResource(String name, boolean replace) {
        File out = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            // An existing file is kept silently here, while Paper logs a warning that it already
            // exists.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out + ": " + e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // No defaults are attached here, whereas Paper sets the bundled config.yml as the loaded
        // file's defaults.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }
}

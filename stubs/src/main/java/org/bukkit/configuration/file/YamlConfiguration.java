/* Stand-in for the Paper API: settings read from and written as YAML (with SnakeYAML). */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions out = new DumperOptions();
        out.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        out.setIndent(2);
        out.setWidth(120);
        return new Yaml(new org.yaml.snakeyaml.constructor.SafeConstructor(new LoaderOptions()), new org.yaml.snakeyaml.representer.Representer(out), out);
    }

    @Override
    public String saveToString() {
        return map.isEmpty() ? "" : yaml().dump(raw());
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object root = yaml().load(contents);
        // Paper reports a top level that is not a map as an InvalidConfigurationException, not an
        // IllegalArgumentException.
        if (root instanceof Map<?, ?> m) fill(m);
        else if (root != null) throw new IllegalArgumentException("top level is not a mapping");
    }

    /** Reads the file; an unreadable or broken file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (IOException | RuntimeException e) {
            // A missing file is logged here too, as a warning, while Paper skips it quietly and
            // logs other failures as severe.
            java.util.logging.Logger.getLogger("Minecraft").warning("Cannot load " + file + ": " + e.getMessage());
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
            c.loadFromString(sb.toString());
        } catch (IOException | RuntimeException e) {
            java.util.logging.Logger.getLogger("Minecraft").warning("Cannot load configuration: " + e.getMessage());
        }
        return c;
    }
}

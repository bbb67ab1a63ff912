/*
 * Stand-in for the Paper API: a tree of settings addressed by dotted paths. Nested maps are
 * sections; everything else is a value.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    /** Stand-in: the section's own entries, for saving. */
    protected Map<String, Object> raw() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.raw() : v));
        return out;
    }

    /** Stand-in: fills the section from parsed YAML, turning nested maps into sections. */
    protected void fill(Map<?, ?> values) {
        values.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) {
                ConfigurationSection s = new ConfigurationSection();
                s.fill(m);
                map.put(String.valueOf(k), s);
            } else {
                map.put(String.valueOf(k), v);
            }
        });
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            out.add(k);
            if (deep && v instanceof ConfigurationSection s) {
                for (String sub : s.getKeys(true)) out.add(k + "." + sub);
            }
        });
        return out;
    }

    /**
     * There are no defaults here, so a missing path gives null where Paper would first try the
     * root's defaults.
     */
    public Object get(String path) { return get(path, null); }

    public Object get(String path, Object def) {
        // An empty path is looked up as a key here, while Paper returns the section itself.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = map.get(path);
            return v == null ? def : v;
        }
        Object head = map.get(path.substring(0, dot));
        return head instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), def) : def;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) return;
            child = new ConfigurationSection();
            map.put(head, child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    /**
     * With no defaults, contains and isSet agree, while in Paper isSet ignores defaults and
     * contains does not.
     */
    public boolean contains(String path) { return get(path) != null; }
    public boolean isSet(String path) { return get(path) != null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) { return getList(path, null); }

    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> l ? l : def;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }
}

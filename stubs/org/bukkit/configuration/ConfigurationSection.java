// Stands in for the Paper server API.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A view on one map of a YAML tree, addressed by dotted paths relative to it; keys are strings.
 * Absent values and values of the wrong type give the default.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map;

    protected ConfigurationSection(Map<String, Object> map) {
        this.map = map;
    }

    /** The keys of this level in file order (deep is not supported). */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /** A number or boolean gives its text. */
    public String getString(String path, String def) {
        Object value = get(path);
        // A map or list gives the default here, while Bukkit gives the text of any value that is
        // present.
        return value == null || value instanceof Map || value instanceof List ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0D);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    /** Empty when absent; elements are turned to strings. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) if (value != null) list.add(value.toString());
        }
        return list;
    }

    /** Null when absent or not a map. */
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> child ? new ConfigurationSection((Map<String, Object>) child) : null;
    }

    /** Creates the maps on the way; null removes the key. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> current = map;
        for (int index = 0; index < keys.length - 1; index++) {
            Object next = current.get(keys[index]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                current.put(keys[index], next);
            }
            current = (Map<String, Object>) next;
        }
        if (value == null) current.remove(keys[keys.length - 1]);
        else current.put(keys[keys.length - 1], value);
    }

    private Object get(String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> current)) return null;
            value = current.get(key);
        }
        return value;
    }
}

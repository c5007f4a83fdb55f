// Stand-in for the Bukkit server API, holding only what EntitySpeedFix calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML file read into nested maps, with paths such as "Debug.all_debug_msgs". */
public class FileConfiguration {
    private final File file;
    private Map<String, Object> root;

    public FileConfiguration(File file) {
        this.file = file;
        try (FileReader in = new FileReader(file)) {
            root = new Yaml().load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (root == null) root = new LinkedHashMap<>();
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        return value;
    }

    public int getInt(String path) {
        // A missing key gives 0 here; Bukkit falls back first to the defaults, which a plug-in's
        // getConfig fills from its jar's config.yml.
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> map = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(map.get(keys[i]) instanceof Map)) map.put(keys[i], new LinkedHashMap<>());
            map = (Map<String, Object>) map.get(keys[i]);
        }
        map.put(keys[keys.length - 1], value);
    }

    public void save() throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(root));
    }
}

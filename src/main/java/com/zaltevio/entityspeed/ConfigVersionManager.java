/*
 * Upgrades the loaded config in place: a config without an integer config-version is marked
 * version -1 and saved, then each known version is migrated by setting keys, raising the version
 * and saving.
 */
package com.zaltevio.entityspeed;

import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

public class ConfigVersionManager {
    private JavaPlugin plugin;
    public ConfigVersionManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }
    public void fixConfig() throws IOException {

        boolean legacy = !plugin.getConfig().isInt("config-version");
        if (legacy) {
            System.out.println("EntitySpeedFix detected an outdated configuration!");
            plugin.getConfig().set("config-version", -1);
            plugin.saveConfig();
        }
        switch (plugin.getConfig().getInt("config-version")) {

            // Version -1 gets both Debug keys set to false and becomes version 0; any other
            // version, including 0, is left as it is.
            case -1:
                // fix debug messages
                plugin.getConfig().set("Debug.all_debug_msgs", false);
                plugin.getConfig().set("Debug.use_bukkit_scheduler", false);
                plugin.getConfig().set("config-version", 0);
                plugin.saveConfig();
            default:
                break;
        }
    }
}

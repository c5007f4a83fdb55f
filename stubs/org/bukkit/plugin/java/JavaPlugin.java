// Stand-in for the Bukkit server API, holding only what EntitySpeedFix calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    /** The plug-in's own folder, set by the server before onEnable. */
    public File folder;
    private FileConfiguration config;

    public abstract void onEnable();

    public abstract void onDisable();

    public abstract boolean onCommand(CommandSender sender, Command command, String label, String[] args);

    public Server getServer() {
        return Bukkit.getServer();
    }

    /** Copies the jar's config.yml into the plug-in's folder, unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(folder, "config.yml");
        if (file.exists()) return;
        folder.mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) config = new FileConfiguration(new File(folder, "config.yml"));
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

// Stand-in for the Bukkit server API, holding only what EntitySpeedFix calls.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;

public class Player extends Entity implements CommandSender {
    private final UUID id = UUID.randomUUID();
    public volatile boolean op;
    public final Set<String> permissions = ConcurrentHashMap.newKeySet();

    public UUID getUniqueId() {
        return id;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isOp() {
        return op;
    }

    public boolean hasPermission(String permission) {
        // Ops pass every check here, whatever default a registered permission declares.
        return op || permissions.contains(permission);
    }

    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }
}

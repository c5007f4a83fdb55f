// Stand-in for the Bukkit server API, holding only what EntitySpeedFix calls.
package org.bukkit.command;

public interface CommandSender {
    boolean isOp();

    boolean hasPermission(String permission);

    void sendMessage(String message);

    String getName();
}

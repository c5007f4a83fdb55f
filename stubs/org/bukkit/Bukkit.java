// Stand-in for the Bukkit server API, holding only what EntitySpeedFix calls.
package org.bukkit;

public final class Bukkit {
    static Server server;

    public static Server getServer() {
        return server;
    }
}

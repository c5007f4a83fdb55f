// Stand-in for the Bukkit server API, holding only what EntitySpeedFix calls.
package org.bukkit.event;

public interface Listener {
}

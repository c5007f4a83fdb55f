// Stand-in for the Bukkit server API, holding only what EntitySpeedFix calls.
package org.bukkit.block;

public class Block {
    public boolean liquid;

    public boolean isLiquid() {
        return liquid;
    }
}

// Stand-in for the Bukkit server API, holding only what EntitySpeedFix calls.
package org.bukkit.entity;

public class Pig extends Entity {
}

// Stand-in for the Bukkit server API, holding only what EntitySpeedFix calls.
package org.bukkit.potion;

public class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType();
}

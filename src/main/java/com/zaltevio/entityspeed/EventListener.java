/*
 * Removes a leaving player's stored vehicle positions from all three shared maps, so a later ride
 * by the same UUID starts without a previous sample.
 */
package com.zaltevio.entityspeed;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class EventListener implements Listener {

    private JavaPlugin pl;
    public EventListener(JavaPlugin pl) {
        this.pl = pl;
    }

    @EventHandler
    public void onLeave(PlayerQuitEvent e) {
        Main.horseSpeedMap.remove(e.getPlayer().getUniqueId());
        Main.pigSpeedMap.remove(e.getPlayer().getUniqueId());
        Main.boatSpeedMap.remove(e.getPlayer().getUniqueId());
    }
}

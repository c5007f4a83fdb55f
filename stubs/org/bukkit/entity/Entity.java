// Stand-in for the Bukkit server API, holding only what EntitySpeedFix calls.
package org.bukkit.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.potion.PotionEffect;

public class Entity {
    public String name;
    public World world;
    public volatile Location location;
    public volatile Entity vehicle;
    public final List<Entity> passengers = new CopyOnWriteArrayList<>();
    public final List<PotionEffect> effects = new CopyOnWriteArrayList<>();

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return location;
    }

    public List<Entity> getPassengers() {
        return passengers;
    }

    public String getName() {
        return name;
    }

    public void leaveVehicle() {
        if (vehicle == null) return;
        vehicle.passengers.remove(this);
        System.out.println(name + " got off the " + vehicle.name);
        vehicle = null;
    }

    public List<PotionEffect> getActivePotionEffects() {
        return effects;
    }

    /** The game loop owns entities, so damage from any other thread than the server's is refused. */
    public void damage(double amount) {
        if (!Thread.currentThread().getName().equals("Server thread")) throw new IllegalStateException("Asynchronous entity damage");
        System.out.println(name + " took " + (float) amount + " damage");
    }
}

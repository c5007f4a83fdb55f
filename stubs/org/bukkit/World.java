// Stand-in for the Bukkit server API, holding only what EntitySpeedFix calls.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;

public class World {
    private final String name;
    private final Map<List<Integer>, Block> blocks = new ConcurrentHashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        // Unset blocks are plain non-liquid blocks, not generated terrain.
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new Block());
    }
}

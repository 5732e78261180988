// Stand-in for the Paper API, not the real one: a flat world that holds the entities spawned in it
// and the chunks loaded in it; it has no blocks and no terrain generator.
package org.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class World {
    /** The top of the flat ground, the same at every x and z. */
    private static final int GROUND_LEVEL = 64;

    private final String name;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<String, Chunk> loadedChunks = new LinkedHashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public Chunk[] getLoadedChunks() { return loadedChunks.values().toArray(new Chunk[0]); }

    /** Loads the chunk when it is not loaded yet, as the server does. */
    public Chunk getChunkAt(int x, int z) {
        return loadedChunks.computeIfAbsent(x + "," + z, key -> new Chunk(x, z));
    }

    public int getHighestBlockYAt(int x, int z) { return GROUND_LEVEL; }

    /** Host's part: the entity lives in this world from now on, and its chunk is loaded. */
    public Entity spawnEntity(Location location, EntityType type) {
        location.getChunk();
        Entity entity = new Entity(type, location);
        entities.add(entity);
        return entity;
    }
}

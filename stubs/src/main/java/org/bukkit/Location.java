// Stand-in for the Paper API, not the real one: a point in a World.
package org.bukkit;

/**
 * Unlike Paper's Location, this holds no yaw or pitch and cannot be changed.
 */
public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The chunk that holds this point; 16 blocks a side, so block x 17 is in chunk 1. */
    public Chunk getChunk() {
        return world.getChunkAt((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }
}

// Stand-in for the Paper API, not the real one: a chunk of a stand-in World, known by its coordinates.
package org.bukkit;

/**
 * Paper's Chunk is an interface that also gives its World; this class holds only coordinates.
 */
public class Chunk {
    private final int x;
    private final int z;

    Chunk(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }
    public int getZ() { return z; }
}

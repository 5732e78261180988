// Stand-in for the Paper API, not the real one: an entity of some type at some location.
package org.bukkit.entity;

import org.bukkit.Location;

public class Entity {
    private final EntityType type;
    Location location;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public EntityType getType() { return type; }
    public Location getLocation() { return location; }
}

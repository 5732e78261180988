// Stand-in for the Paper API, not the real one: a player, who can be sent messages and teleported.
// Messages go to the player's client, which the stand-in has not: a subclass can read them.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends Entity implements CommandSender {
    public Player(Location location) {
        super(EntityType.PLAYER, location);
    }

    /**
     * Always true here, where Paper can refuse a teleport and return false.
     */
    public boolean teleport(Location destination) {
        this.location = destination;
        return true;
    }
}

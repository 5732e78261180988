// Stand-in for the Paper API, not the real one: the usual kinds of entity on a server.
package org.bukkit.entity;

public enum EntityType {
    ITEM, EXPERIENCE_ORB, ARROW, ITEM_FRAME, ARMOR_STAND, MINECART, BOAT, FALLING_BLOCK, TNT,
    ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, SLIME, WITCH,
    COW, PIG, SHEEP, CHICKEN, HORSE, WOLF, CAT, VILLAGER, IRON_GOLEM, PLAYER
}

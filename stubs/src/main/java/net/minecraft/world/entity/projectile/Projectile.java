// Stand-in for Minecraft's Projectile: an entity fired by its owner.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Projectile extends Entity {
    private final Entity owner;

    public Projectile(final Level level, final Entity owner) {
        super(level);
        this.owner = owner;
    }

    public Entity getOwner() {
        return owner;
    }
}

// Stand-in for the vehicle mod's bullet, known to the patch by its class name and damage getter.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class ProjectileEntity extends Projectile {
    private final float damage;

    public ProjectileEntity(final Level level, final Entity shooter, final float damage) {
        super(level, shooter);
        this.damage = damage;
    }

    public float getDamage() {
        return damage;
    }
}

// Stand-in for the vehicle mod's autocannon shell, known to the patch by its class name and
// damage getters.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class SmallCannonShellEntity extends Projectile {
    private final float damage;
    private final float explosionDamage;

    public SmallCannonShellEntity(final Level level, final Entity shooter, final float damage, final float explosionDamage) {
        super(level, shooter);
        this.damage = damage;
        this.explosionDamage = explosionDamage;
    }

    public float getDamageValue() {
        return damage;
    }

    public float getExplosionDamageValue() {
        return explosionDamage;
    }
}

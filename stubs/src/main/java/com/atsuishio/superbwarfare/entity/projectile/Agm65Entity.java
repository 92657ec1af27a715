// Stand-in for a projectile of the vehicle mod, known to the patch by its class name only.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class Agm65Entity extends Projectile {
    public Agm65Entity(final Level level, final Entity shooter) {
        super(level, shooter);
    }
}

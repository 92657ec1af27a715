// Stand-in for the vehicle mod's heavy cannon shell, known to the patch by its class name and
// its type field ("HE" or "AP").
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class CannonShellEntity extends Projectile {
    private final String type;

    public CannonShellEntity(final Level level, final Entity shooter, final String type) {
        super(level, shooter);
        this.type = type;
    }
}

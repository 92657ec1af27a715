// Stand-in for the vehicle mod's base vehicle class, which the patch looks up by name.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class VehicleEntity extends Entity {
    public VehicleEntity(final Level level) {
        super(level);
    }
}

// Stand-in for a vehicle of the vehicle mod, known to the patch by its class name only.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.level.Level;

public class LavAdEntity extends VehicleEntity {
    public LavAdEntity(final Level level) {
        super(level);
    }
}

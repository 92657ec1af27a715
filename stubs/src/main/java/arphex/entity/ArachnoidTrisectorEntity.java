// Stand-in for a boss of the rebalanced mod, known to the patch by its class name only.
package arphex.entity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArachnoidTrisectorEntity extends LivingEntity {
    public ArachnoidTrisectorEntity(final Level level) {
        super(level, 500.0);
    }
}

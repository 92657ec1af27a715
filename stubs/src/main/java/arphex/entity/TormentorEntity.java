// Stand-in for a boss of the rebalanced mod, known to the patch by its class name only.
package arphex.entity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class TormentorEntity extends LivingEntity {
    public TormentorEntity(final Level level) {
        super(level, 300.0);
    }
}

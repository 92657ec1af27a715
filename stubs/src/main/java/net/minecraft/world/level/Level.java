// Stand-in for Minecraft's Level: a server or client world that entities join.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class Level {
    public final boolean isClientSide;

    public Level(final boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    /** Posts the join event; the entity joins unless a listener cancels it. */
    public boolean addFreshEntity(final Entity entity) {
        return !MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity));
    }
}

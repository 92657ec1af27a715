// Stand-in for Minecraft's Entity: a numbered thing in a level that carries persistent data and
// may ride another entity.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();
    private final Level level;
    private final CompoundTag persistentData = new CompoundTag();
    private Entity vehicle;

    public Entity(final Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public void startRiding(final Entity vehicle) {
        this.vehicle = vehicle;
    }
}

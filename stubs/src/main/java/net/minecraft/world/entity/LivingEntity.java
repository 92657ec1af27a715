// Stand-in for Minecraft's LivingEntity: health bounded by the max health attribute, an armor
// attribute, and hits that go through LivingDamageEvent.
package net.minecraft.world.entity;

import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes;
    private float health;

    public LivingEntity(final Level level, final double maxHealth) {
        super(level);
        attributes = Map.of(Attributes.MAX_HEALTH, new AttributeInstance(maxHealth), Attributes.ARMOR, new AttributeInstance(0.0));
        health = (float) maxHealth;
    }

    public AttributeInstance getAttribute(final Attribute attribute) {
        return attributes.get(attribute);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(final float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return (float) getAttribute(Attributes.MAX_HEALTH).getValue();
    }

    /** Posts the damage event and, unless it is canceled, takes its final amount off the health. */
    public boolean hurt(final DamageSource source, final float amount) {
        final LivingDamageEvent event = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        setHealth(health - event.getAmount());
        return true;
    }
}

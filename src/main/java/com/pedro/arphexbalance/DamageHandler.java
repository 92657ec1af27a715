/*
 * Adds a capped bonus to damage dealt to configured entities on the logical server, then records
 * the health the entity should have after the hit. The handler reads the target's balance id and
 * the global BalanceConfig, and it leaves recognized vehicle weapon damage alone. It then scales
 * the amount by that id's multiplier and stores the expected post-hit health under a persistent
 * key.
 */
package com.pedro.arphexbalance;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = ArPhExBalancePatch.MOD_ID)
public final class DamageHandler {
    private DamageHandler() {
    }

    /**
     * LOW priority makes this run after BossDurabilityEvents at HIGHEST has already set boss
     * maximum health.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDamage(final LivingDamageEvent event) {
        final LivingEntity target = event.getEntity();
        if (target == null || !ReflectionBridge.isLogicalServer(target)) {
            return;
        }
        final String targetId = ReflectionBridge.balanceTargetId(target);
        // Entities without a balance id are ignored.
        if (targetId == null || targetId.isEmpty()) {
            return;
        }
        final BalanceConfig config = BalanceConfig.get();
        if (!config.enabled) {
            return;
        }
        final DamageSource source = event.getSource();
        // Recognized vehicle weapon damage is left to its own handler.
        if (config.vehicleWeaponDamageEnabled && VehicleCaliberDamageHandler.isRecognizedVehicleDamage(source)) {
            return;
        }
        final float originalDamage = event.getAmount();
        // NaN, infinite, zero or negative amounts return here without touching the checkpoint.
        if (!Float.isFinite(originalDamage) || originalDamage <= 0.0f) {
            return;
        }

        float adjustedDamage = originalDamage;
        if (config.damageMultipliersEnabled) {
            float multiplier = config.multiplierForEntityId(targetId);
            // A multiplier of 1 or less never lowers damage; it leaves the amount unchanged.
            if (multiplier > 1.0f) {
                final float maxHealth = ReflectionBridge.getMaxHealth(target);
                final float safeMaxHealth = Float.isFinite(maxHealth) && maxHealth > 0.0f ? maxHealth : 20.0f;
                float bonus = originalDamage * (multiplier - 1.0f);
                // Example: damage 10, multiplier 3, max health 200 and a percent of 0.05 give a
                // bonus of 20, capped at 10, so the hit deals 20. An unreadable maximum counts as
                // 20.
                final float cap = safeMaxHealth * config.maxBonusPercentOfMaxHealth;
                bonus = Math.min(bonus, cap);
                if (Float.isFinite(bonus) && bonus > 0.0f) {
                    adjustedDamage = originalDamage + bonus;
                }
            }
        }
        // The amount is written back only when it actually changed.
        if (Float.isFinite(adjustedDamage) && adjustedDamage >= 0.0f && adjustedDamage != originalDamage) {
            event.setAmount(adjustedDamage);
        }

        // Record the expected post-hit health as the health-loss checkpoint.
        synchronizeHealthLossCheckpoint(target, adjustedDamage);
    }

    /**
     * Stores current health minus damage, floored at 0; for example, 50 health and 20 damage
     * stores 30. Health that is unreadable or at most zero, and damage that is not positive, store
     * nothing.
     */
    static void synchronizeHealthLossCheckpoint(final Object living, final float acceptedDamage) {
        if (living == null || !Float.isFinite(acceptedDamage) || acceptedDamage <= 0.0f) {
            return;
        }
        final float currentHealth = ReflectionBridge.getHealth(living);
        if (!Float.isFinite(currentHealth) || currentHealth <= 0.0f) {
            return;
        }
        final double postDamageHealth = Math.max(0.0d, currentHealth - acceptedDamage);
        ReflectionBridge.putPersistentDouble(living, "health_loss_limit", postDamageHealth);
    }
}

/*
 * Pairs a category with projectile, vehicle and their ids; NONE holds nulls and empty ids.
 */
package com.pedro.arphexbalance;

record WeaponMatch(WeaponCategory category, Object projectile, Object vehicle, String projectileId,
                   String vehicleId) {
    static final WeaponMatch NONE = new WeaponMatch(WeaponCategory.NONE, null, null, "", "");
}

/*
 * Package-level categories, each carrying a config name; VehicleCaliberDamageHandler declares its
 * own nested enum with the same name.
 */
package com.pedro.arphexbalance;

enum WeaponCategory {
    NONE("unclassified"),
    INFANTRY_AUTOCANNON("infantry_autocannon"),
    GUIDED_MISSILE("guided_missile"),
    TANK_SHELL("tank_shell"),
    AIR_SALVO_ROCKET("air_salvo_rocket");

    final String configName;

    WeaponCategory(String configName) {
        this.configName = configName;
    }
}

/*
 * Marks the mod's entry class for Forge by its id and, when Forge constructs it, prints a fixed
 * load message tagged with the shared log prefix.
 */
package com.pedro.arphexbalance;

import net.minecraftforge.fml.common.Mod;

/**
 * ArPhEx Balance Patch mod entry point.
 */
@Mod(ArPhExBalancePatch.MOD_ID)
public final class ArPhExBalancePatch {
    public static final String MOD_ID = "arphex_balance_patch";

    public static final String LOG_PREFIX = "[ArPhEx Balance Patch]";

    public ArPhExBalancePatch() {
        System.out.println(LOG_PREFIX + " 1.7.5 loaded: 20/25/30 mm damage set to 1.50/1.75/2.00; Arachnoid 750, Diabolos 900, armor 32.");
    }
}

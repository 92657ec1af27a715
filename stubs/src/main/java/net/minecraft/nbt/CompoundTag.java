// Stand-in for Minecraft's CompoundTag: named values; a missing or other-typed key reads as 0 or
// false.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> values = new HashMap<>();

    public double getDouble(final String key) {
        return values.get(key) instanceof Double value ? value : 0.0;
    }

    public void putDouble(final String key, final double value) {
        values.put(key, value);
    }

    public boolean getBoolean(final String key) {
        return values.get(key) instanceof Boolean value && value;
    }

    public void putBoolean(final String key, final boolean value) {
        values.put(key, value);
    }
}

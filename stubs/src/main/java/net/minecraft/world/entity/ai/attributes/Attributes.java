// Stand-in for Minecraft's Attributes: the attributes the patch looks up by field name.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute();
    public static final Attribute ARMOR = new Attribute();

    private Attributes() {
    }
}

// Stand-in for Minecraft's Attribute: a key for one of an entity's attribute values.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}

// Stands in for Minecraft's BooleanProperty: a true/false block state value.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends Property<Boolean> {
    BooleanProperty(String name) { super(name); }
}

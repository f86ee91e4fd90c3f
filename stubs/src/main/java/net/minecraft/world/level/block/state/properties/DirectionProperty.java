// Stand-in for Minecraft 1.20.1's DirectionProperty: only the members needed.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name) {
        super(name, Direction.class);
    }

    public static DirectionProperty m_156003_(String name, Direction... values) {
        return new DirectionProperty(name);
    }
}

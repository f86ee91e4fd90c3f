// Stand-in for Minecraft 1.20.1's Property: only the members needed.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final Class<T> f_61686_;
    private final String f_61687_;

    protected Property(String name, Class<T> type) {
        this.f_61686_ = type;
        this.f_61687_ = name;
    }

    public Class<T> m_61709_() {
        return f_61686_;
    }

    /**
     * Just the name; Minecraft adds class and values.
     */
    @Override
    public String toString() {
        return f_61687_;
    }
}

// Stand-in for Minecraft 1.20.1's LevelResource: only the members this mod calls.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource(".");
    private final String f_78172_;

    private LevelResource(String id) {
        this.f_78172_ = id;
    }

    public String m_78187_() {
        return f_78172_;
    }
}

// Stand-in for Minecraft 1.20.1's DyeColor: the 16 dye colors in id order, with their names and firework colors.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE("white", 15790320), ORANGE("orange", 15435844), MAGENTA("magenta", 12801229),
    LIGHT_BLUE("light_blue", 6719955), YELLOW("yellow", 14602026), LIME("lime", 4312372),
    PINK("pink", 14188952), GRAY("gray", 4408131), LIGHT_GRAY("light_gray", 11250603),
    CYAN("cyan", 2651799), PURPLE("purple", 8073150), BLUE("blue", 2437522),
    BROWN("brown", 5320730), GREEN("green", 3887386), RED("red", 11743532), BLACK("black", 1973019);

    private final String name;
    private final int fireworkColor;

    DyeColor(String name, int fireworkColor) {
        this.name = name;
        this.fireworkColor = fireworkColor;
    }

    public String m_41065_() {
        return name;
    }

    public int m_41070_() {
        return fireworkColor;
    }

    public static DyeColor m_41053_(int id) {
        return id >= 0 && id < values().length ? values()[id] : WHITE;
    }
}

// Stand-in for Minecraft 1.20.1's DyeColor: the 16 dye colors in id order, with their names, texture and firework colors.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE("white", 0xF9FFFE, 15790320), ORANGE("orange", 0xF9801D, 15435844), MAGENTA("magenta", 0xC74EBD, 12801229),
    LIGHT_BLUE("light_blue", 0x3AB3DA, 6719955), YELLOW("yellow", 0xFED83D, 14602026), LIME("lime", 0x80C71F, 4312372),
    PINK("pink", 0xF38BAA, 14188952), GRAY("gray", 0x474F52, 4408131), LIGHT_GRAY("light_gray", 0x9D9D97, 11250603),
    CYAN("cyan", 0x169C9C, 2651799), PURPLE("purple", 0x8932B8, 8073150), BLUE("blue", 0x3C44AA, 2437522),
    BROWN("brown", 0x835432, 5320730), GREEN("green", 0x5E7C16, 3887386), RED("red", 0xB02E26, 11743532),
    BLACK("black", 0x1D1D21, 1973019);

    private final String name;
    private final float[] textureDiffuseColors;
    private final int fireworkColor;

    DyeColor(String name, int textureColor, int fireworkColor) {
        this.name = name;
        this.textureDiffuseColors = new float[]{(textureColor >> 16 & 255) / 255.0F, (textureColor >> 8 & 255) / 255.0F, (textureColor & 255) / 255.0F};
        this.fireworkColor = fireworkColor;
    }

    public int m_41060_() {
        return ordinal();
    }

    public String m_41065_() {
        return name;
    }

    public float[] m_41068_() {
        return textureDiffuseColors;
    }

    public int m_41070_() {
        return fireworkColor;
    }

    public static DyeColor m_41053_(int id) {
        return id >= 0 && id < values().length ? values()[id] : WHITE;
    }
}

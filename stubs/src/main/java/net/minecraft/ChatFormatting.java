// Stand-in for Minecraft 1.20.1's ChatFormatting: the legacy text colors and styles with their section-sign codes.
package net.minecraft;

public enum ChatFormatting {
    BLACK('0', 0), DARK_BLUE('1', 170), DARK_GREEN('2', 43520), DARK_AQUA('3', 43690), DARK_RED('4', 11141120),
    DARK_PURPLE('5', 11141290), GOLD('6', 16755200), GRAY('7', 11184810), DARK_GRAY('8', 5592405), BLUE('9', 5592575),
    GREEN('a', 5635925), AQUA('b', 5636095), RED('c', 16733525), LIGHT_PURPLE('d', 16733695), YELLOW('e', 16777045),
    WHITE('f', 16777215), OBFUSCATED('k', null), BOLD('l', null), STRIKETHROUGH('m', null), UNDERLINE('n', null),
    ITALIC('o', null), RESET('r', null);

    private final char code;

    /**
     * This stub drops the color, unlike Minecraft, which keeps it for getColor.
     */
    ChatFormatting(char code, Integer color) {
        this.code = code;
    }

    public String toString() {
        return "\u00a7" + code;
    }
}

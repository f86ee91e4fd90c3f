// Stand-in for Minecraft 1.20.1's GuiGraphics: records every draw call (with the pose applied) in a plain list.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** One recorded draw: kind (fill, blit, text, item, tooltip, scissor, color), box x1,y1-x2,y2, ARGB colour, detail. */
    public record Drawn(String kind, int x1, int y1, int x2, int y2, int color, String detail) {
        @Override
        public String toString() {
            return String.format("%s [%d,%d..%d,%d] #%08X %s", kind, x1, y1, x2, y2, color, detail);
        }
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private int tint = 0xFFFFFFFF;

    private void add(String kind, float x1, float y1, float x2, float y2, int color, String detail) {
        drawn.add(new Drawn(kind, pose.x(x1), pose.y(y1), pose.x(x2), pose.y(y2), color, detail));
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        add("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, "");
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        add("blit", x, y, x + width, y + height, tint, texture + " uv " + u + "," + v);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        add("text", x, y, x + font.m_92895_(text), y + font.f_92710_, color, (shadow ? "shadow " : "") + text);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        if (!stack.m_41619_()) add("item", x, y, x + 16, y + 16, tint, stack.toString());
    }

    /**
     * The box always sits 12 px right of and above the point; the game's positioner also moves it
     * back inside the screen, which this stub does not.
     */
    public void m_280666_(Font font, List<Component> lines, int x, int y) {
        if (lines.isEmpty()) return;
        int width = lines.stream().mapToInt(font::m_92852_).max().orElse(0);
        add("tooltip", x + 12, y - 12, x + 12 + width, y - 12 + lines.size() * 10, 0xF0100010,
                lines.stream().map(Component::getString).collect(Collectors.joining(" | ")));
    }

    /**
     * The image argument is dropped here; the game draws it as an extra tooltip part.
     */
    public void m_280677_(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        m_280666_(font, lines, x, y);
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
        drawn.add(new Drawn("scissor", pose.x(x1), pose.y(y1), pose.x(x2), pose.y(y2), 0, "on"));
    }

    public void m_280618_() {
        drawn.add(new Drawn("scissor", 0, 0, 0, 0, 0, "off"));
    }

    /**
     * Empty here, where the game draws its buffered geometry.
     */
    public void m_280262_() {
    }

    public void m_280246_(float r, float g, float b, float a) {
        tint = Math.round(a * 255) << 24 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
        drawn.add(new Drawn("color", 0, 0, 0, 0, tint, ""));
    }
}

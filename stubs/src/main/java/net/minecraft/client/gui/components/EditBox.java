// Stand-in for Minecraft 1.20.1's EditBox: a one-line text field with cursor, selection, filter and responder.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int frame;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94120_() {
        frame++;
    }

    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        m_94201_();
        m_94208_(cursorPos);
        onValueChange();
    }

    public String m_94155_() {
        return value;
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange();
        }
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94186_(boolean editable) {
        this.isEditable = editable;
    }

    public void m_94202_(int color) {
        this.textColor = color;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void m_94201_() {
        moveCursorTo(value.length());
    }

    public void m_94208_(int position) {
        highlightPos = Math.max(0, Math.min(value.length(), position));
    }

    private void moveCursorTo(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
        highlightPos = cursorPos;
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    private void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String inserted = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String result = value.substring(0, start) + inserted + value.substring(end);
        if (!filter.test(result)) return;
        value = result;
        moveCursorTo(start + inserted.length());
        onValueChange();
    }

    private void delete(int direction) {
        if (cursorPos != highlightPos) insertText("");
        else {
            int other = Math.max(0, Math.min(value.length(), cursorPos + direction));
            m_94208_(other);
            insertText("");
        }
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_() && isEditable;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only this subset of keys is handled: shift does not extend the selection, Ctrl does not
        // jump or delete by word, and Ctrl+C, Ctrl+V and Ctrl+X do nothing, all of which the game
        // supports.
        switch (keyCode) {
            case 259 -> delete(-1);
            case 261 -> delete(1);
            case 262 -> moveCursorTo(cursorPos + 1);
            case 263 -> moveCursorTo(cursorPos - 1);
            case 268 -> moveCursorTo(0);
            case 269 -> m_94201_();
            default -> {
                if (keyCode == 65 && (modifiers & 2) != 0) {
                    m_94201_();
                    m_94208_(0);
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint == '\u00a7' || codePoint < ' ' || codePoint == 127) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_) return false;
        boolean inside = mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_
                && mouseY >= m_252907_() && mouseY < m_252907_() + f_93619_;
        m_93692_(inside);
        if (!inside || button != 0) return false;
        int offset = (int) Math.floor(mouseX) - m_252754_() - (bordered ? 4 : 0);
        // The offset counts from the first character because this stub never scrolls; the game
        // adds its scroll position.
        moveCursorTo(font.m_92834_(value, offset).length());
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        if (bordered) {
            graphics.m_280509_(x - 1, y - 1, x + f_93618_ + 1, y + f_93619_ + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, 0xFF000000);
        }
        int textX = bordered ? x + 4 : x, textY = bordered ? y + (f_93619_ - 8) / 2 : y;
        int inner = bordered ? f_93618_ - 8 : f_93618_;
        // Text is always cut from its start to the inner width, so the cursor can sit past the
        // visible end; the game scrolls the shown text to keep the cursor in view.
        if (value.isEmpty() && !m_93696_() && hint != null)
            graphics.m_280056_(font, font.m_92834_(hint.getString(), inner), textX, textY, 0xFF808080, true);
        else graphics.m_280056_(font, font.m_92834_(value, inner), textX, textY, isEditable ? textColor : 0x707070, true);
        if (cursorPos != highlightPos) {
            int from = textX + font.m_92895_(value.substring(0, Math.min(cursorPos, highlightPos)));
            int to = textX + font.m_92895_(value.substring(0, Math.max(cursorPos, highlightPos)));
            graphics.m_280509_(from, textY - 1, Math.min(to, textX + inner), textY + 10, 0xFF0000FF);
        }
        if (m_93696_() && isEditable && frame / 6 % 2 == 0) {
            int cx = textX + font.m_92895_(value.substring(0, cursorPos));
            graphics.m_280509_(cx, textY - 1, cx + 1, textY + 10, 0xFFD0D0D0);
        }
    }
}

// Stand-in for Minecraft 1.20.1's AbstractContainerScreen: a screen over a menu, with slot hover, labels and item tooltips,
// sending the menu clicks as the game's screen does (pickup, shift, number key swap, double-click pick-all, drag).
package net.minecraft.client.gui.screens.inventory;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97728_;
    protected int f_97729_;
    protected int f_97730_;
    protected int f_97731_;
    protected final T f_97732_;
    protected final Component f_97733_;
    protected Slot f_97734_;
    protected int f_97735_;
    protected int f_97736_;
    private final Set<Slot> quickCraftSlots = new LinkedHashSet<>();
    private boolean isQuickCrafting, skipNextRelease, doubleclick;
    private int quickCraftingButton, lastClickButton;
    private Slot lastClickSlot;
    private long lastClickTime;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_97733_ = Component.m_237115_("container.inventory");
        this.f_97728_ = 8;
        this.f_97729_ = 6;
        this.f_97730_ = 8;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0);
        this.f_97734_ = null;
        // Only slot items and the hover highlight are drawn; the game also draws the carried stack
        // at the cursor and previews drag-spread amounts.
        for (Slot slot : f_97732_.f_38839_) {
            if (!slot.m_6659_()) continue;
            graphics.m_280480_(slot.m_7993_(), slot.f_40220_, slot.f_40221_);
            if (hovering(slot, mouseX, mouseY)) {
                this.f_97734_ = slot;
                graphics.m_280509_(slot.f_40220_, slot.f_40221_, slot.f_40220_ + 16, slot.f_40221_ + 16, 0x80FFFFFF);
            }
        }
        this.m_280003_(graphics, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        if (f_97732_.m_142621_().m_41619_() && f_97734_ != null && f_97734_.m_6657_()) {
            ItemStack stack = f_97734_.m_7993_();
            // No tooltip image is passed; the game passes the stack's own.
            graphics.m_280677_(f_96547_, m_280152_(f_96541_, stack), Optional.empty(), mouseX, mouseY);
        }
    }

    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280056_(f_96547_, f_96539_.getString(), f_97728_, f_97729_, 0x404040, false);
        graphics.m_280056_(f_96547_, f_97733_.getString(), f_97730_, f_97731_, 0x404040, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        Slot slot = findSlot(mouseX, mouseY);
        long now = System.nanoTime() / 1_000_000L;
        // A second press of the same button on the same slot within 250 ms is a double-click.
        doubleclick = lastClickSlot == slot && now - lastClickTime < 250 && lastClickButton == button;
        skipNextRelease = false;
        // A press over no slot sends nothing; the game sends slot -999 outside the window to drop
        // the carried stack, and clones on the pick-item button in creative.
        if (slot != null && !isQuickCrafting && (button == 0 || button == 1)) {
            if (f_97732_.m_142621_().m_41619_()) {
                m_6597_(slot, slot.f_40219_, button, m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
                skipNextRelease = true;
            } else {
                // With a stack carried, the press starts a drag; the release places it or spreads it.
                isQuickCrafting = true;
                quickCraftingButton = button;
                quickCraftSlots.clear();
            }
        }
        lastClickSlot = slot;
        lastClickTime = now;
        lastClickButton = button;
        return slot != null;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        Slot slot = findSlot(mouseX, mouseY);
        ItemStack carried = f_97732_.m_142621_();
        if (isQuickCrafting && slot != null && !carried.m_41619_() && carried.m_41613_() > quickCraftSlots.size()
                && AbstractContainerMenu.m_38899_(slot, carried, true) && slot.m_5857_(carried) && f_97732_.m_5622_(slot))
            quickCraftSlots.add(slot);
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        Slot slot = findSlot(mouseX, mouseY);
        // With shift held the game instead quick-moves each matching stack from the same inventory
        // on a double-click; this stub always sends PICKUP_ALL.
        if (doubleclick && slot != null && button == 0 && f_97732_.m_5882_(ItemStack.f_41583_, slot)) {
            m_6597_(slot, slot.f_40219_, button, ClickType.PICKUP_ALL);
            doubleclick = false;
            lastClickTime = 0;
        } else if (isQuickCrafting && quickCraftingButton != button) {
            isQuickCrafting = false;
            quickCraftSlots.clear();
            skipNextRelease = true;
            return true;
        } else if (skipNextRelease) {
            skipNextRelease = false;
            return true;
        } else if (isQuickCrafting && !quickCraftSlots.isEmpty()) {
            // A drag: start, one click per slot passed, end; the menu spreads the carried stack over them.
            m_6597_(null, -999, AbstractContainerMenu.m_38930_(0, quickCraftingButton), ClickType.QUICK_CRAFT);
            for (Slot passed : quickCraftSlots) m_6597_(passed, passed.f_40219_, AbstractContainerMenu.m_38930_(1, quickCraftingButton), ClickType.QUICK_CRAFT);
            m_6597_(null, -999, AbstractContainerMenu.m_38930_(2, quickCraftingButton), ClickType.QUICK_CRAFT);
        } else if (!f_97732_.m_142621_().m_41619_() && slot != null) {
            m_6597_(slot, slot.f_40219_, button, m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
        }
        if (f_97732_.m_142621_().m_41619_()) lastClickTime = 0;
        isQuickCrafting = false;
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) return true;
        // A hotbar key (1-9) over a slot swaps it with that hotbar slot.
        if (f_97732_.m_142621_().m_41619_() && f_97734_ != null && keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
            m_6597_(f_97734_, f_97734_.f_40219_, keyCode - GLFW.GLFW_KEY_1, ClickType.SWAP);
            return true;
        }
        // The game also handles the inventory key (close), the drop key and the offhand swap key
        // here, and reads hotbar keys from the bindings rather than fixed 1-9.
        return false;
    }

    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : f_97732_.f_38839_) if (slot.m_6659_() && hovering(slot, mouseX, mouseY)) return slot;
        return null;
    }

    private boolean hovering(Slot slot, double mouseX, double mouseY) {
        return mouseX >= f_97735_ + slot.f_40220_ - 1 && mouseX < f_97735_ + slot.f_40220_ + 17
                && mouseY >= f_97736_ + slot.f_40221_ - 1 && mouseY < f_97736_ + slot.f_40221_ + 17;
    }

    protected void m_6597_(Slot slot, int slotId, int button, ClickType type) {
        // The slot argument is ignored; the game swaps slotId for that slot's index when one is
        // given.
        f_96541_.f_91072_.m_171799_(f_97732_.f_38840_, slotId, button, type, f_96541_.f_91074_);
    }

    @Override
    public void m_7379_() {
        f_96541_.f_91074_.m_6915_();
        super.m_7379_();
    }

    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    public int getGuiLeft() {
        return f_97735_;
    }

    public int getGuiTop() {
        return f_97736_;
    }

    @Override
    public T m_6262_() {
        return f_97732_;
    }
}

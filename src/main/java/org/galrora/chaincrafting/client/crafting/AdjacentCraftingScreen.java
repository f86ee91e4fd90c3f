/*
 * Client screen for AdjacentCraftingMenu. It reuses the crafting-table screen but widens it by 126
 * pixels, drawing a storage panel on the left and shifting the table, a label and the recipe book
 * button right. Page buttons send a direction to the server, and updateButtons repositions and
 * enables them on every frame. Hovering a storage slot whose stored count is above the shown
 * stack's m_41741_ value adds the full count to the tooltip.
 */
package org.galrora.chaincrafting.client.crafting;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.galrora.chaincrafting.ChainCraftingMod;
import org.galrora.chaincrafting.common.crafting.AdjacentCraftingMenu;

@Mod.EventBusSubscriber(modid = ChainCraftingMod.ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AdjacentCraftingScreen extends CraftingScreen {
    /**
     * Drawn as the right-hand half of the screen at x offset 126.
     */
    private static final ResourceLocation TABLE = new ResourceLocation("textures/gui/container/crafting_table.png");
    /**
     * Only an 18x18 square at (7,17) of this texture is used, as a frame behind each storage slot.
     */
    private static final ResourceLocation CHEST = new ResourceLocation("textures/gui/container/generic_54.png");
    /**
     * All three buttons are looked up or created anew in m_7856_, so they are only valid after
     * init.
     */
    private Button previous;
    private Button next;
    private ImageButton recipeButton;

    public AdjacentCraftingScreen(CraftingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The adjacent storage panel sits to the left of the vanilla crafting table
        this.f_97726_ = 176 + 126;
        // Shifts this label right by the panel width so it stays over the table half.
        this.f_97730_ += 126;
    }

    @SubscribeEvent
    public static void register(FMLClientSetupEvent event) {
        // enqueueWork runs the screen binding on the main thread after parallel setup, as
        // MenuScreens registration requires.
        event.enqueueWork(() -> MenuScreens.m_96206_(AdjacentCraftingMenu.TYPE.get(), (menu, inventory, title) -> new AdjacentCraftingScreen(menu, inventory, title)));
    }

    private AdjacentCraftingMenu attached() {
        // The cast holds because the factory in register binds this screen only to
        // AdjacentCraftingMenu.TYPE.
        return (AdjacentCraftingMenu) this.f_97732_;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // A second label is shifted after super init, which would otherwise reset it.
        this.f_97728_ += 126;
        // Locate the vanilla recipe book button by its default position and size
        this.recipeButton = this.m_6702_().stream()
                .filter(child -> child instanceof ImageButton button &&
                        button.m_252754_() == this.f_97735_ + 5 && button.m_252907_() == this.f_96544_ / 2 - 49 &&
                        button.m_5711_() == 20 && button.m_93694_() == 18)
                .map(ImageButton.class::cast)
                .findFirst()
                .orElseThrow();
        // Both 20x20 buttons sit at y+140 under the storage panel, previous at x+7 and next at
        // x+93, with the page label between them.
        this.previous = this.m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> changePage(0))
                .m_252987_(this.f_97735_ + 7, this.f_97736_ + 140, 20, 20).m_253136_());
        this.next = this.m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> changePage(1))
                .m_252987_(this.f_97735_ + 93, this.f_97736_ + 140, 20, 20).m_253136_());
        this.updateButtons();
    }

    private void changePage(int direction) {
        // Sends the menu's f_38840_ value with the direction, 0 for back and 1 for forward,
        // through m_105208_, so the page change itself happens on the server.
        this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, direction);
    }

    private void updateButtons() {
        // Repeated each frame so the buttons follow any change of f_97735_. At left+131 the recipe
        // button sits 5 pixels inside the table half, which starts at +126.
        this.recipeButton.m_252865_(this.f_97735_ + 131);
        this.previous.m_264152_(this.f_97735_ + 7, this.f_97736_ + 140);
        this.next.m_264152_(this.f_97735_ + 93, this.f_97736_ + 140);
        // The buttons are hidden only when m_100385_ is true and the screen is under 505 pixels
        // wide.
        boolean visible = !this.m_5564_().m_100385_() || this.f_96543_ >= 505;
        this.previous.f_93624_ = this.next.f_93624_ = visible;
        // previous needs page > 0, and next needs page + 1 < pages. With 3 pages on page index 2
        // (shown as 3/3), next is disabled.
        this.previous.f_93623_ = visible && this.f_97732_.m_142621_().m_41619_() && attached().page() > 0;
        this.next.f_93623_ = visible && this.f_97732_.m_142621_().m_41619_() && attached().page() + 1 < attached().pages();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Refreshing before drawing keeps the enabled state in step with the current page and the
        // menu's m_142621_ stack.
        this.updateButtons();
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Slot indices from 46 upward are the storage slots, the same range the background loop
        // frames. For example, 200 stored against an m_41741_ of 64 takes this branch.
        if (this.f_97734_ != null && this.f_97734_.f_40219_ >= 46 &&
                this.f_97732_.m_142621_().m_41619_() && this.f_97734_.m_6657_() &&
                attached().storedCount(this.f_97734_.f_40219_) > this.f_97734_.m_7993_().m_41741_()) {
            var lines = new ArrayList<>(this.m_280152_(this.f_96541_, this.f_97734_.m_7993_()));
            lines.add(Component.m_237110_("galrora.chain.stored_count",
                    String.format(Locale.ROOT, "%,d", attached().storedCount(this.f_97734_.f_40219_))));
            graphics.m_280677_(this.f_96547_, lines, Optional.empty(), mouseX, mouseY);
        } else super.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(TABLE, this.f_97735_ + 126, this.f_97736_, 0, 0, 176, this.f_97727_);
        ChainCraftingTheme.panel(graphics, this.f_97735_, this.f_97736_, 122, 166);
        var title = Component.m_237115_("galrora.chain.adjacent");
        // The title is clipped to 108 pixels to fit inside the 122-wide panel.
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(title.getString(), 108), this.f_97735_ + 7, this.f_97736_ + 6, 0x404040, false);
        for (Slot slot : this.f_97732_.f_38839_.subList(46, this.f_97732_.f_38839_.size())) {
            // Slots failing m_6659_ get no frame, so their cells stay blank.
            if (slot.m_6659_()) {
                // The -1 offsets center the 18x18 frame on the slot's 16x16 item area.
                graphics.m_280218_(CHEST, this.f_97735_ + slot.f_40220_ - 1,
                        this.f_97736_ + slot.f_40221_ - 1, 7, 17, 18, 18);
            }
        }
        // page is zero-based and shown one higher, so the first of 3 pages reads 1/3.
        graphics.m_280137_(this.f_96547_, attached().page() + 1 + "/" + attached().pages(),
                this.f_97735_ + 60, this.f_97736_ + 146, 0x404040);
    }
}

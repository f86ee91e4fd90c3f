// Stand-in for Minecraft 1.20.1's ItemStack (with Forge's additions): item, count and NBT tag, with vanilla's copy/compare rules.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.common.extensions.IForgeItemStack;

public final class ItemStack extends CapabilityProvider<ItemStack> implements IForgeItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
        if (this.item != null && this.item.m_41465_()) m_41721_(m_41773_());
    }

    private ItemStack(CompoundTag saved) {
        this.item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(saved.m_128461_("id")));
        this.count = saved.m_128445_("Count");
        // Forge's ItemStack also reads capability data from a ForgeCaps entry when loading, and
        // its save writes that data back. This stub does neither.
        if (saved.m_128425_("tag", Tag.TAG_COMPOUND)) this.tag = saved.m_128469_("tag").m_6426_();
        if (this.item.m_41465_()) m_41721_(m_41773_());
    }

    public static ItemStack m_41712_(CompoundTag saved) {
        try {
            return new ItemStack(saved);
        } catch (RuntimeException invalid) {
            return f_41583_;
        }
    }

    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", BuiltInRegistries.f_257033_.m_7981_(m_41720_()).toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public boolean m_204117_(TagKey<Item> key) {
        return BuiltInRegistries.f_257033_.isInTag(key, m_41720_());
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack split = m_255036_(taken);
        m_41774_(taken);
        return split;
    }

    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    public boolean m_41753_() {
        return m_41741_() > 1 && (!m_41763_() || m_41773_() <= 0);
    }

    public boolean m_41763_() {
        return !m_41619_() && item.m_41465_() && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    public void m_41721_(int damage) {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    public int m_41776_() {
        return m_41720_().m_41462_();
    }

    public boolean isRepairable() {
        return m_41720_().isRepairable(this);
    }

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
        if (m_41720_().m_41465_()) m_41721_(m_41773_());
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, Tag.TAG_COMPOUND) ? tag.m_128469_(key) : null;
    }

    public CompoundTag m_41698_(String key) {
        CompoundTag element = m_41737_(key);
        if (element == null) m_41784_().m_128365_(key, element = new CompoundTag());
        return element;
    }

    public void m_41749_(String key) {
        if (tag != null && tag.m_128441_(key)) {
            tag.m_128473_(key);
            if (tag.m_128456_()) tag = null;
        }
    }

    public ListTag m_41785_() {
        return tag == null ? new ListTag() : tag.m_128437_("Enchantments", Tag.TAG_COMPOUND);
    }

    public boolean m_41793_() {
        return !m_41785_().isEmpty();
    }

    /**
     * Forge's default goes through EnchantmentHelper, which gives 0 for an empty stack. This stub
     * reads the tag whatever the count, so a zero-count stack with enchantments still reports a
     * level.
     */
    public int getEnchantmentLevel(Enchantment enchantment) {
        ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(enchantment);
        for (Tag entry : m_41785_()) {
            CompoundTag compound = (CompoundTag) entry;
            if (id != null && id.equals(ResourceLocation.m_135820_(compound.m_128461_("id"))))
                return Math.max(0, Math.min(255, compound.m_128451_("lvl")));
        }
        return 0;
    }

    public boolean m_41788_() {
        CompoundTag display = m_41737_("display");
        return display != null && display.m_128425_("Name", Tag.TAG_STRING);
    }

    public Component m_41786_() {
        if (m_41788_()) {
            try {
                // Only a translate key, a text field or a bare JSON string is read. Vanilla parses
                // the full text-component JSON, so styling, extra parts and translation arguments
                // are lost here.
                JsonElement json = JsonParser.parseString(m_41737_("display").m_128461_("Name"));
                if (json.isJsonObject() && json.getAsJsonObject().has("translate"))
                    return Component.m_237115_(json.getAsJsonObject().get("translate").getAsString());
                return Component.m_237113_(json.isJsonObject() ? json.getAsJsonObject().get("text").getAsString() : json.getAsString());
            } catch (RuntimeException invalid) {
                m_41737_("display").m_128473_("Name");
            }
        }
        return m_41720_().m_7626_(this);
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        // Unlike Forge's copy, no capability data or pop-time value carries over to the copy.
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    public static boolean m_41728_(ItemStack a, ItemStack b) {
        return a == b || a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_());
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        // Forge also requires the two stacks' capabilities to be compatible. This stub compares
        // only the item and the tag.
        return a.m_150930_(b.m_41720_()) && (a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag));
    }

    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}

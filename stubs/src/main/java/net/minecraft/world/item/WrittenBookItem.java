// Stand-in for Minecraft 1.20.1's WrittenBookItem: a signed book whose copy generation is in its tag.
package net.minecraft.world.item;

public class WrittenBookItem extends Item {
    public WrittenBookItem(Item.Properties properties) {
        super(properties);
    }

    public static int m_43473_(ItemStack stack) {
        return stack.m_41783_() == null ? 0 : stack.m_41783_().m_128451_("generation");
    }
}

// Stand-in for Minecraft 1.20.1's TooltipComponent (a marker interface).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}

// Stand-in for JEI 15 (Minecraft 1.20.1)'s ImmutablePoint2i: only the members this mod calls, doing the plain real thing.
package mezz.jei.common.util;

public record ImmutablePoint2i(int x, int y) {
}

// Stand-in for JEI 15 (Minecraft 1.20.1)'s Internal: only the members this mod calls, doing the plain real thing.
package mezz.jei.common;

import java.util.Objects;

import mezz.jei.common.input.IInternalKeyMappings;

public final class Internal {
    private static IInternalKeyMappings keyMappings;

    private Internal() {
    }

    public static IInternalKeyMappings getKeyMappings() {
        return Objects.requireNonNull(keyMappings, "Key Mappings have not been created yet.");
    }

    public static void setKeyMappings(IInternalKeyMappings keyMappings) {
        Internal.keyMappings = keyMappings;
    }
}

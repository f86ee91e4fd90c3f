// Stand-in for Minecraft 1.20.1's RegistryAccess: the dynamic registries a level sees; here they are the built-in ones.
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess.Frozen f_243945_ = new RegistryAccess.Frozen() {
    };

    interface Frozen extends RegistryAccess {
    }
}

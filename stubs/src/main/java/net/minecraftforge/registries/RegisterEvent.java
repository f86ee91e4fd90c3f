// Stand-in for Forge's RegisterEvent: posted on the mod bus once per registry so DeferredRegisters fill it.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    private final IForgeRegistry<?> registry;

    public RegisterEvent(IForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public IForgeRegistry<?> getForgeRegistry() {
        return registry;
    }
}

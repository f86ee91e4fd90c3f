// Stand-in for EMI's EmiPlugin: the register hook this mod implements.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}

// Stand-in for GTCEu's ConfigHolder: only the machine setting this mod reads, at its default value.
package com.gregtechceu.gtceu.config;

public class ConfigHolder {
    public static ConfigHolder INSTANCE = new ConfigHolder();
    public MachineConfigs machines = new MachineConfigs();

    public static class MachineConfigs {
        public int energyUsageMultiplier = 100;
    }
}

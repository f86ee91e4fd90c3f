// Stand-in for EMI's EmiConfig: only the enabled switch this mod reads.
package dev.emi.emi.config;

public class EmiConfig {
    public static boolean enabled = true;
}

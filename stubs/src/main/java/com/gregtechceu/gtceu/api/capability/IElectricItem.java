// Stand-in for GTCEu's IElectricItem: discharging an electric item.
package com.gregtechceu.gtceu.api.capability;

public interface IElectricItem {
    long discharge(long amount, int dischargerTier, boolean ignoreTransferLimit, boolean externally, boolean simulate);
}

package com.elvevo.core;

import java.io.Serializable;
import java.util.List;

/**
 * Tips the app offers on the reader in place of the gateway's: up to three of each kind.
 */
public class CoreCustomTips implements Serializable {
    private List<CoreTip> percentages;
    private List<CoreTip> amounts;

    public CoreCustomTips(List<CoreTip> percentages, List<CoreTip> amounts) {
        this.percentages = percentages;
        this.amounts = amounts;
    }

    public List<CoreTip> getPercentages() {
        return percentages;
    }

    public List<CoreTip> getAmounts() {
        return amounts;
    }
}

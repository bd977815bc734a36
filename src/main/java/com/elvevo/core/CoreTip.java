/*
 * A tip option the terminal offers, kept in CoreSettings' tip list and handed out as a
 * CoreSetting. It cannot change once built, since it has no setters.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.TipType;

import java.math.BigDecimal;

/**
 * A tip: a fixed amount, or a percentage of the sale.
 */
public class CoreTip extends CoreSetting {
    private TipType tipType;
    private BigDecimal amount;
    /**
     * Nothing ties amount or percentage to tipType; the constructor takes both as given.
     */
    private BigDecimal percentage;

    public CoreTip(TipType tipType, BigDecimal amount, BigDecimal percentage) {
        this.tipType = tipType;
        this.amount = amount;
        this.percentage = percentage;
    }

    public TipType getTipType() {
        return tipType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }
}

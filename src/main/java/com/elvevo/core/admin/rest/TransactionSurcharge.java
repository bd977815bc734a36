package com.elvevo.core.admin.rest;

import java.math.BigDecimal;

class TransactionSurcharge extends Amount {
    @Override
    public String calcHash() {
        // Five decimals keep fractional percentages: 3.5 becomes "350000". This value comes before
        // the Amount fields.
        appendNumberToHash(percentage, 5);
        return super.calcHash();
    }

    protected BigDecimal percentage;

    /**
     * Gets the value of the percentage property.
     * @return
     *     possible object is
     *     {@link BigDecimal}
     */
    public BigDecimal getPercentage() {
        return percentage;
    }

    /**
     * Sets the value of the percentage property.
     * @param value
     *     allowed object is
     *     {@link BigDecimal}
     */
    public void setPercentage(BigDecimal value) {
        this.percentage = value;
    }

}

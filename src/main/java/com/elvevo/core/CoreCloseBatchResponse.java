package com.elvevo.core;

import java.math.BigDecimal;

/**
 * Answer of the gateway to a batch close: the batch closed and what it held.
 */
public class CoreCloseBatchResponse extends CoreResponse {
    private String batchNumber;
    private int transactionCount;
    private BigDecimal totalAmount;

    public CoreCloseBatchResponse(String batchNumber, int transactionCount, BigDecimal totalAmount) {
        this.batchNumber = batchNumber;
        this.transactionCount = transactionCount;
        this.totalAmount = totalAmount;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public int getTransactionCount() {
        return transactionCount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }
}

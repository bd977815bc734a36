package com.elvevo.core;

import java.util.ArrayList;

/**
 * Transactions the gateway holds for a settlement date that match the report's criterion.
 */
public class CoreTransactionReports extends CoreResponse {
    private ArrayList<CoreSaleResponse> transactions = new ArrayList<>();

    public ArrayList<CoreSaleResponse> getTransactions() {
        return transactions;
    }
}

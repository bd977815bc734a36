package com.elvevo.core;

import java.io.Serializable;

/**
 * A list of transactions from the gateway.
 */
public class CoreTransactions implements Serializable {
}

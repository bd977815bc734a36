package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A wallet sale. It carries no card data of its own.
 */
public class CoreAndroidWallet extends CoreSale {

    public CoreAndroidWallet(BigDecimal amount) {
        super(amount);
    }
}

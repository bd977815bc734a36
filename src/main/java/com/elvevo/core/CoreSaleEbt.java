package com.elvevo.core;

import java.math.BigDecimal;

/**
 * An EBT sale. It carries no card data of its own.
 */
public class CoreSaleEbt extends CoreSale {

    public CoreSaleEbt(BigDecimal amount) {
        super(amount);
    }
}

package com.elvevo.core;

import java.io.Serializable;

/**
 * Loyalty card data read by a reader.
 */
public class CoreLoyaltyCardData implements Serializable {
}

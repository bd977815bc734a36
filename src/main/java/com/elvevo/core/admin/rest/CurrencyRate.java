package com.elvevo.core.admin.rest;

/**
 * Conversion rate of a sale in another currency.
 */
class CurrencyRate extends WNObject {
}

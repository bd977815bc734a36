package com.elvevo.core.admin.rest;

/**
 * Details of the merchant in the terminal configuration.
 */
class MerchantDetails extends WNObject {
}

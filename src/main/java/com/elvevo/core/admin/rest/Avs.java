package com.elvevo.core.admin.rest;

/**
 * Address verification data of a sale.
 */
class Avs extends WNObject {
}

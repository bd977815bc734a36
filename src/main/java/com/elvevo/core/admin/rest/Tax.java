package com.elvevo.core.admin.rest;

/**
 * A tax on a transaction.
 */
class Tax extends WNObject {
}

package com.elvevo.core.admin.rest;

/**
 * Account of a transaction to reverse.
 */
class Account extends WNObject {
}

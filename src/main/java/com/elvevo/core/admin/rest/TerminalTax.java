package com.elvevo.core.admin.rest;

/**
 * A tax of the terminal configuration.
 */
class TerminalTax extends WNObject {
}

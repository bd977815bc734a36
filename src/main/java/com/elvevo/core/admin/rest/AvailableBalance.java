package com.elvevo.core.admin.rest;

/**
 * Balance left on a card.
 */
class AvailableBalance extends WNObject {
}

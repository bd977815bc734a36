package com.elvevo.core.admin.rest;

/**
 * An extra field of a transaction answer.
 */
class AdditionalField extends WNObject {
}

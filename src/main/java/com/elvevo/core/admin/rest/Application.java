package com.elvevo.core.admin.rest;

/**
 * A card application in the terminal configuration.
 */
class Application extends WNObject {
}

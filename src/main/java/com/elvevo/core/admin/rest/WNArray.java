package com.elvevo.core.admin.rest;

import java.util.ArrayList;

/**
 * A list of gateway objects. Each item adds its own hash, in list order.
 */
class WNArray<T extends WNObject> extends ArrayList<T> {
}

package com.elvevo.core;

/**
 * Answer of the gateway to a refund.
 */
public class CoreRefundResponse extends CoreResponse {
}

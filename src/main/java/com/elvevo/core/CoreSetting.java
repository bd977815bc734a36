package com.elvevo.core;

import java.io.Serializable;

/**
 * A setting of the terminal that comes in a list, such as a tip.
 */
public abstract class CoreSetting implements Serializable {
}

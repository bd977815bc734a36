package com.elvevo.core;

import java.io.Serializable;

/**
 * The cardholder's signature for a sale, handed back through AndroidTerminal.submitSignature.
 */
public class CoreSignature implements Serializable {
}

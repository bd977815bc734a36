package com.elvevo.core;

import java.io.Serializable;

/**
 * The card data of a secure card: chip data or swiped data, one of the two.
 */
public class CoreTokenMethod implements Serializable {
    private CoreEmvSecureCard emvSecureCard;
    private CoreTrackSecureCard trackSecureCard;

    public CoreTokenMethod(CoreEmvSecureCard emvSecureCard) {
        this.emvSecureCard = emvSecureCard;
    }

    public CoreTokenMethod(CoreTrackSecureCard trackSecureCard) {
        this.trackSecureCard = trackSecureCard;
    }

    public CoreEmvSecureCard getEmvSecureCard() {
        return emvSecureCard;
    }

    public CoreTrackSecureCard getTrackSecureCard() {
        return trackSecureCard;
    }
}

package com.elvevo.core.admin.rest;

/**
 * An EMV tag of the host's answer for the card, its value in hex.
 */
class EmvTag extends WNObject {
    protected String tag;
    protected String value;

    @Override
    public String calcHash() {
        appendStringToHash(this.tag);
        appendStringToHash(this.value);
        return super.calcHash();
    }

    public String getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }
}

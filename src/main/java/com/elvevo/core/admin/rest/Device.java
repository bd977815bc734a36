package com.elvevo.core.admin.rest;

/**
 * The reader a sale was taken on: its type (WISEPAD, NOMAD, ...), serial and firmware.
 */
class Device extends WNObject {
    protected String type;
    protected String serial;
    protected String firmware;

    Device(String type, String serial, String firmware) {
        this.type = type;
        this.serial = serial;
        this.firmware = firmware;
    }

    @Override
    public String calcHash() {
        appendStringToHash(this.type);
        appendStringToHash(this.serial);
        appendStringToHash(this.firmware);
        return super.calcHash();
    }
}

package com.bbpos.bbdevice;

/**
 * Stand-in for the CAPK type of the BBPOS card-reader SDK (com.bbpos.bbdevice), which cannot be
 * had here. One certification authority public key held by the reader, as returned by
 * BBDeviceController.getCAPKList() and written back by updateCAPK(CAPK). Only the fields that the
 * callers use.
 */
public class CAPK {

    public String location;
    public String rid;
    public String index;
    public String exponent;
    public String size;
    public String modulus;
    public String checksum;

    public CAPK() {
    }
}

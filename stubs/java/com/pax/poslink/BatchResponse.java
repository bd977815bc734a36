package com.pax.poslink;

/** Stand-in for the PAX POSLink SDK's batch response: "OK" and the number of the batch closed. */
public class BatchResponse {

    public String ResultTxt = "";
    public String BatchNum = "";
}

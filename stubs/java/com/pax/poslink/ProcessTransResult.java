package com.pax.poslink;

/**
 * Stand-in for the PAX POSLink SDK's outcome of one ProcessTrans call: whether the exchange with
 * the terminal itself worked. The terminal's answer is in the response object.
 */
public class ProcessTransResult {

    /** Printed and compared by name: "OK", "ERROR", "TimeOut". */
    public enum ProcessTransResultCode { OK, ERROR, TimeOut }

    public ProcessTransResultCode Code;
    public String Msg = "";
}

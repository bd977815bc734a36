package com.pax.poslink;

/**
 * Stand-in for the PAX POSLink SDK's communication setting (the link between the app and the PAX
 * payment terminal). The stand-in terminal lives in this JVM, so the values are only kept.
 */
public class CommSetting {

    String type = "";
    String timeOut = "";
    boolean enableProxy;

    /** "USB" (E500, E700, E800 through the proxy) or "AIDL" (the other PAX models). */
    public void setType(String type) {
        this.type = type;
    }

    /** Milliseconds, as text ("60000"). */
    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }

    public void setEnableProxy(boolean enableProxy) {
        this.enableProxy = enableProxy;
    }
}

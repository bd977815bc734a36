package com.pax.poslink;

/**
 * Stand-in for the PAX POSLink SDK's log setting. The stand-in terminal prints each exchange to
 * standard output when the system property pax.log is "true".
 */
public class LogSetting {

    public static boolean isLoggable() {
        return Boolean.getBoolean("pax.log");
    }

    public static String getLevel() {
        return isLoggable() ? "DEBUG" : "OFF";
    }
}

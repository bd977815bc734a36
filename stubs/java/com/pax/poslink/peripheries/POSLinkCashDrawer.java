package com.pax.poslink.peripheries;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for the PAX POSLink SDK's cash drawer (the drawer wired to the PAX terminal). Opening
 * it is recorded as a line in the stand-in printer's output file (system property
 * pax.printer.out, default target/pax-printer.txt).
 */
public class POSLinkCashDrawer {

    private static POSLinkCashDrawer instance;

    public static synchronized POSLinkCashDrawer getInstance(Context context) {
        if (instance == null) {
            instance = new POSLinkCashDrawer();
        }
        return instance;
    }

    public ProcessResult open() {
        try {
            POSLinkPrinter.append("---- cash drawer opened " + POSLinkPrinter.now() + " ----\n");
            return new ProcessResult("0", "OK");
        } catch (IOException e) {
            return new ProcessResult("-1", e.getMessage());
        }
    }
}

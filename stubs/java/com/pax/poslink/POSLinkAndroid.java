package com.pax.poslink;

import android.content.Context;

/**
 * Stand-in for the PAX POSLink SDK's Android entry point. init keeps the comm setting that
 * POSLinkCreator.createPoslink then gives each new PosLink.
 */
public class POSLinkAndroid {

    static CommSetting commSetting;

    public static void init(Context context, CommSetting setting) {
        commSetting = setting;
    }
}

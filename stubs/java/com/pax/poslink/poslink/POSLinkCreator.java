package com.pax.poslink.poslink;

import android.content.Context;

import com.pax.poslink.PosLink;

/**
 * Stand-in for the PAX POSLink SDK's factory of PosLink objects. The new link starts with the comm
 * setting given to POSLinkAndroid.init.
 */
public class POSLinkCreator {

    public static PosLink createPoslink(Context context) {
        return new PosLink();
    }
}

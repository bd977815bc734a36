package com.elvevo.core.admin;

import android.content.Context;

/**
 * Base of the reader plugins that run on Android: they keep the app's context.
 */
public abstract class AndroidPlugin extends Plugin {
    protected Context context;

    public AndroidPlugin(Context context) {
        this.context = context;
    }
}

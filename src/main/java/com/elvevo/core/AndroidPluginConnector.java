package com.elvevo.core;

import android.content.Context;

import java.lang.reflect.Constructor;

/**
 * Creates reader plugins through their constructors. It lives in the plugins' package so that
 * package-private plugin classes can be created.
 */
public class AndroidPluginConnector {

    public static Object getPluginInstanceWithContext(Constructor<?> constructor, Context context) throws Exception {
        return constructor.newInstance(context);
    }

    public static Object getPluginInstance(Constructor<?> constructor) throws Exception {
        return constructor.newInstance();
    }
}

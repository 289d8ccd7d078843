package com.pelvolin.warframemobile;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag made of a prefix and a name, the way MainActivity's
 * TAG is made ("Evolution-MainActivity").
 */
public class Logger
{
    private final String tag;

    public Logger(String prefix, String name)
    {
        tag = prefix + "-" + name;
    }

    public void verbose(String message)
    {
        Log.v(tag, message);
    }

    public void debug(String message)
    {
        Log.d(tag, message);
    }

    public void info(String message)
    {
        Log.i(tag, message);
    }

    public void error(String message)
    {
        Log.e(tag, message);
    }

    public void error(String message, Throwable throwable)
    {
        Log.e(tag, message, throwable);
    }
}

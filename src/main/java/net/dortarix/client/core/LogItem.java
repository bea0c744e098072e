package net.dortarix.client.core;

import android.content.Context;

/**
 * One log entry: either a string resource with its arguments or a plain text.
 */
public class LogItem {
    final long mLogtime;
    final int mResId;
    final Object[] mArgs;
    final String mMessage;

    LogItem(long logtime, int resId, Object[] args, String message) {
        mLogtime = logtime;
        mResId = resId;
        mArgs = args;
        mMessage = message;
    }

    public String getString(Context context) {
        return mResId != 0 ? context.getString(mResId, mArgs) : mMessage;
    }

    public long getLogtime() {
        return mLogtime;
    }
}

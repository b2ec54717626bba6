/*
 * Implements ILogger by passing messages to android.util.Log at the matching priority, but only
 * when this logger's own level is at or below the method's threshold; otherwise the call returns 0
 * and nothing is written. The level starts at DEV and setLogLevel can only switch between DEV and
 * OFF, so with the code shown the d, e, i, v, w and wtf methods never pass their check and only
 * dev writes. println, getStackTraceString and the tag-based isLoggable go straight to Log and
 * ignore the level.
 */
package at.privatra.sdk.core;

import android.util.Log;

/**
 * A default implementation of {@link ILogger} interface forwarding all logs
 * to {@link android.util.Log}
 *
 */
public class Logger implements ILogger {

    /**
     * DEV sits above every other threshold except OFF, so a level of DEV lets only the dev methods
     * through; VERBOSE to ASSERT use the same numbers as android.util.Log priorities.
     */
    public static final int DEV = 8;
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    /**
     * WTF shares the value 7 with ASSERT, so both name the same threshold.
     */
    public static final int WTF = 7;
    /**
     * OFF is above every threshold the methods test, so every gated method returns 0.
     */
    public static final int OFF = 9;

    // current logging level
    private int level = DEV;

    @Override
    public int d(String tag, String msg) {
        // Every gated method uses this test: with level DEV (8) the check 8 <= 3 is false, so 0 is
        // returned and Log is not called.
        if (level <= DEBUG) {
            return Log.d(tag, msg);
        } else {
            return 0;
        }

    }

    @Override
    public int dev(String tag, String msg) {
        if (level <= DEV) {
            // Developer messages are written at error priority through Log.e.
            return Log.e(tag, msg);
        } else {
            return 0;
        }
    }

    @Override
    public int e(String tag, String msg) {
        if (level <= ERROR) {
            return Log.e(tag, msg);
        } else {
            return 0;
        }
    }

    @Override
    public int i(String tag, String msg) {
        if (level <= INFO) {
            return Log.i(tag, msg);
        } else {
            return 0;
        }
    }

    @Override
    public boolean isLoggable(int level) {
        // Compares against this logger's level, not Log's per-tag settings: with level DEV (8),
        // isLoggable(8) and isLoggable(9) are true, isLoggable(6) is false.
        return this.level <= level;
    }

    /**
     * Sets the logging level for this logger implementation.
     * OFF turns logging off; any other value selects DEV.
     */
    public void setLogLevel(int level) {
        // Only OFF is honoured; asking for DEBUG, for instance, still leaves the level at DEV.
        if (level == OFF) {
            this.level = OFF;
        } else {
            this.level = DEV;
        }
    }

    @Override
    public int v(String tag, String msg) {
        if (level <= VERBOSE) {
            return Log.v(tag, msg);
        } else {
            return 0;
        }
    }

    @Override
    public int w(String tag, String msg) {
        if (level <= WARN) {
            return Log.w(tag, msg);
        } else {
            return 0;
        }
    }

    @Override
    public int wtf(String tag, String msg) {
        if (level <= WTF) {
            return Log.wtf(tag, msg);
        } else {
            return 0;
        }
    }

    @Override
    public int d(String tag, String msg, Throwable tr) {
        if (level <= DEBUG) {
            return Log.d(tag, msg, tr);
        } else {
            return 0;
        }
    }

    @Override
    public int dev(String tag, String msg, Throwable tr) {
        if (level <= DEV) {
            return Log.e(tag, msg, tr);
        } else {
            return 0;
        }
    }

    @Override
    public int e(String tag, String msg, Throwable tr) {
        if (level <= ERROR) {
            return Log.e(tag, msg, tr);
        } else {
            return 0;
        }
    }

    @Override
    public int i(String tag, String msg, Throwable tr) {
        if (level <= INFO) {
            return Log.i(tag, msg, tr);
        } else {
            return 0;
        }
    }

    @Override
    public boolean isLoggable(String tag, int level) {
        // Unlike isLoggable(int), this delegates to Log's per-tag check and ignores the level set
        // here.
        return Log.isLoggable(tag, level);
    }

    @Override
    public int v(String tag, String msg, Throwable tr) {
        if (level <= VERBOSE) {
            return Log.v(tag, msg, tr);
        } else {
            return 0;
        }
    }

    @Override
    public int w(String tag, String msg, Throwable tr) {
        if (level <= WARN) {
            return Log.w(tag, msg, tr);
        } else {
            return 0;
        }
    }

    @Override
    public int wtf(String tag, String msg, Throwable tr) {
        if (level <= WTF) {
            return Log.wtf(tag, msg, tr);
        } else {
            return 0;
        }
    }

    @Override
    public int w(String tag, Throwable tr) {
        if (level <= WARN) {
            return Log.w(tag, tr);
        } else {
            return 0;
        }
    }

    @Override
    public int wtf(String tag, Throwable tr) {
        if (level <= WTF) {
            return Log.wtf(tag, tr);
        } else {
            return 0;
        }
    }

    @Override
    public String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    @Override
    public int println(int priority, String tag, String msg) {
        // println skips the level check and is passed to Log unchanged.
        return Log.println(priority, tag, msg);
    }
}

/*
 * Filters and routes log messages by a bitmask level. Each DEBUG_LEVEL_* constant is a cumulative
 * mask of the single-bit LOGE..LOGV flags, and a logging method writes only if its bit overlaps
 * the current DEBUG_LEVEL. A message that passes gets the project prefix added to its tag, then
 * goes to the installed LogClient if there is one, otherwise to android.util.Log when
 * mEnableLogcat is true. setUp sets the prefix, the mask and optionally the client; getLogLevel
 * and getAndroidLogLevel translate between Android priorities and these masks.
 */
package com.evnoza.tools;

import android.util.Log;

public class BXLogUtils {
    /**
     * While a LogClient is installed, this flag matters only to logMonitorInfo, which always
     * writes to logcat.
     */
    public static boolean mEnableLogcat = true;
    /**
     * Prefix placed before every tag; setUp replaces it with the given name plus a hyphen.
     */
    private static String strProjectName = "Bench-";
    private static String AUTO_TEST_MONITOR = "monitorInfo";
    /**
     * Optional sink; while it is non-null, messages go here instead of to logcat.
     */
    private static LogClient mLogOutput;

    /**
     * Masks are cumulative: each level sets its own bit plus all more severe bits, e.g. W = 0x03 =
     * LOGE|LOGW, I = 0x07 adds LOGI, and V = 0x1F enables all five; N = 0 disables everything.
     */
    public static final byte DEBUG_LEVEL_N = 0x00000000;
    public static final byte DEBUG_LEVEL_E = 0x00000001;
    public static final byte DEBUG_LEVEL_W = 0x00000003;
    public static final byte DEBUG_LEVEL_I = 0x00000007;
    public static final byte DEBUG_LEVEL_D = 0x0000000F;
    public static final byte DEBUG_LEVEL_V = 0x0000001F;
    /**
     * The default mask lets only errors and warnings through until setUp changes it.
     */
    private static byte DEBUG_LEVEL = DEBUG_LEVEL_W;

    /**
     * Single-bit flags, one per message kind, ANDed with DEBUG_LEVEL and handed to LogClient as
     * the level.
     */
    private static byte LOGE = 0x00000001;
    private static byte LOGW = 0x00000002;
    private static byte LOGI = 0x00000004;
    private static byte LOGD = 0x00000008;
    private static byte LOGV = 0x00000010;

    /**
     * A null or empty name keeps the previous prefix, while the level is always replaced. The byte
     * becomes the mask directly, so pass a DEBUG_LEVEL_* constant, not an Android priority.
     */
    public static void setUp(String strProjectName, byte eLogLevel) {
        if (strProjectName != null && strProjectName.length() > 0) {
            BXLogUtils.strProjectName = strProjectName + "-";
        }
        DEBUG_LEVEL = eLogLevel;
    }

    /**
     * Takes an Android priority such as Log.WARN and converts it with getLogLevel; any other
     * number maps to DEBUG_LEVEL_N and silences all output.
     */
    public static void setUp(String strProjectName, int eLogLevel) {
        setUp(strProjectName, getLogLevel(eLogLevel));
    }

    /**
     * A null client routes output back to logcat; enableLogCat only matters in that case and for
     * logMonitorInfo.
     */
    public static void setUp(String strProjectName, int eLogLevel, LogClient logOutPut, boolean enableLogCat) {
        setUp(strProjectName, eLogLevel);
        mLogOutput = logOutPut;
        mEnableLogcat = enableLogCat;
    }

    /**
     * Gated on the debug bit, but written straight to logcat under the fixed monitor tag as "key =
     * value", never to the LogClient.
     */
    public static void logMonitorInfo(String strKey, Object obj) {
        if ((byte)(LOGD & DEBUG_LEVEL) != 0x00000000) {
            if (mEnableLogcat) {
                Log.d(AUTO_TEST_MONITOR, strKey + " = " + obj.toString());
            }
        }
    }

    /**
     * With the default mask 0x03, LOGI 0x04 & 0x03 is 0, so the message is dropped; after setUp
     * with DEBUG_LEVEL_I (0x07) it passes. The client receives the tag and message joined with no
     * separator.
     */
    public static void i(String strTag, String strMsg) {
        if (((byte)(LOGI & DEBUG_LEVEL) != 0x00000000)) {
            strTag = strProjectName + strTag;
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.i(strTag, strMsg);
                }
            } else {
                mLogOutput.Log(LOGI, strTag + strMsg);
            }
        }
    }

    public static void d(String strTag, String strMsg) {
        if (((byte)(LOGD & DEBUG_LEVEL) != 0x00000000)) {
            strTag = strProjectName + strTag;
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.d(strTag, strMsg);
                }
            } else {
                mLogOutput.Log(LOGD, strTag + strMsg);
            }
        }
    }

    public static void w(String strTag, String strMsg) {
        if (((byte)(LOGW & DEBUG_LEVEL) != 0x00000000)) {
            strTag = strProjectName + strTag;
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.w(strTag, strMsg);
                }
            } else {
                mLogOutput.Log(LOGW, strTag + strMsg);
            }
        }
    }

    /**
     * With a client, the throwable is flattened into the text as its message plus the full stack
     * trace, because LogClient takes only a string.
     */
    public static void w(String strTag, String strMsg, Throwable throwable) {
        if (((byte)(LOGW & DEBUG_LEVEL) != 0x00000000)) {
            strTag = strProjectName + strTag;
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.w(strTag, strMsg, throwable);
                }
            } else {
                final String strStackTrace = Log.getStackTraceString(throwable);
                mLogOutput.Log(LOGW, strTag + strMsg + throwable.getMessage() + "stack: " + strStackTrace);
            }
        }
    }

    public static void e(String strTag, String strMsg) {
        if (((byte)(LOGE & DEBUG_LEVEL) != 0x00000000)) {
            strTag = strProjectName + strTag;
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.e(strTag, strMsg);
                }
            } else {
                mLogOutput.Log(LOGE, strTag + strMsg);
            }
        }
    }

    public static void v(String strTag, String strMsg) {
        if (((byte)(LOGV & DEBUG_LEVEL) != 0x00000000)) {
            strTag = strProjectName + strTag;
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.v(strTag, strMsg);
                }
            } else {
                mLogOutput.Log(LOGV, strTag + strMsg);
            }
        }
    }

    /**
     * nLevel may be any mask and passes if any of its bits overlaps DEBUG_LEVEL. The logcat
     * priority comes from toPriority, which knows only the single bits, so DEBUG_LEVEL_W (0x03)
     * passes but is printed as VERBOSE.
     */
    public static void log(byte nLevel, String strTag, String strMsg) {
        if (((byte)(nLevel & DEBUG_LEVEL) != 0x00000000)) {
            strTag = strProjectName + strTag;
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.println(toPriority(nLevel), strTag, strMsg);
                }
            } else {
                mLogOutput.Log(nLevel, strTag + strMsg);
            }
        }
    }

    /**
     * The Class overloads use the simple class name as the tag suffix, e.g. prefix Bench- and
     * class Foo give the tag Bench-Foo.
     */
    public static void v(Class<?> clazz, String strMsg) {
        if (((byte)(LOGV & DEBUG_LEVEL) != 0x00000000)) {
            String strTag = strProjectName + clazz.getSimpleName();
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.v(strTag, strMsg);
                }
            } else {
                mLogOutput.Log(LOGV, strTag + strMsg);
            }
        }
    }

    public static void d(Class<?> clazz, String strMsg) {
        if (((byte)(LOGD & DEBUG_LEVEL) != 0x00000000)) {
            String strTag = strProjectName + clazz.getSimpleName();
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.d(strTag, strMsg);
                }
            } else {
                mLogOutput.Log(LOGD, strTag + strMsg);
            }
        }
    }

    public static void w(Class<?> clazz, String strMsg) {
        if (((byte)(LOGW & DEBUG_LEVEL) != 0x00000000)) {
            String strTag = strProjectName + clazz.getSimpleName();
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.w(strTag, strMsg);
                }
            } else {
                mLogOutput.Log(LOGW, strTag + strMsg);
            }
        }
    }

    public static void w(Class<?> clazz, String strMsg, Throwable throwable) {
        if (((byte)(LOGW & DEBUG_LEVEL) != 0x00000000)) {
            String strTag = strProjectName + clazz.getSimpleName();
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.w(strTag, strMsg, throwable);
                }
            } else {
                final String strStackTrace = Log.getStackTraceString(throwable);
                mLogOutput.Log(LOGW, strTag + strMsg + throwable.getMessage() + "stack: " + strStackTrace);
            }
        }
    }

    public static void e(Class<?> clazz, String strMsg) {
        if ((byte)(LOGE & DEBUG_LEVEL) != 0x00000000) {
            String strTag = strProjectName + clazz.getSimpleName();
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.e(strTag, strMsg);
                }
            } else {
                mLogOutput.Log(LOGE, strTag + strMsg);
            }
        }
    }

    public static void log(byte nLevel, Class<?> clazz, String strMsg) {
        if (((byte)(nLevel & DEBUG_LEVEL) != 0x00000000)) {
            String strTag = strProjectName + clazz.getSimpleName();
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.println(toPriority(nLevel), strTag, strMsg);
                }
            } else {
                mLogOutput.Log(nLevel, strTag + strMsg);
            }
        }
    }

    /**
     * Maps a single LOG* bit to an Android priority; anything else, including zero and combined
     * masks, falls back to VERBOSE.
     */
    private static int toPriority(byte nLevel) {
        if (nLevel == LOGE) return Log.ERROR;
        if (nLevel == LOGW) return Log.WARN;
        if (nLevel == LOGI) return Log.INFO;
        if (nLevel == LOGD) return Log.DEBUG;
        return Log.VERBOSE;
    }

    public static void e(String strTag, String strMsg, Throwable throwable) {
        if ((byte)(LOGE & DEBUG_LEVEL) != 0x00000000) {
            strTag = strProjectName + strTag;
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.e(strTag, strMsg, throwable);
                }
            } else {
                final String strStackTrace = Log.getStackTraceString(throwable);
                mLogOutput.Log(LOGE, strTag + strMsg + throwable.getMessage() + "stack: " + strStackTrace);
            }
        }
    }

    public static void e(Class<?> clazz, String strMsg, Throwable throwable) {
        if ((byte)(LOGE & DEBUG_LEVEL) != 0x00000000) {
            String strTag = strProjectName + clazz.getSimpleName();
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.e(strTag, strMsg, throwable);
                }
            } else {
                final String strStackTrace = Log.getStackTraceString(throwable);
                mLogOutput.Log(LOGE, strTag + strMsg + throwable.getMessage() + "stack: " + strStackTrace);
            }
        }
    }

    /**
     * The Throwable is created here, so the trace shows the current call stack with this method on
     * top.
     */
    public static String getStackTraceString() {
        return Log.getStackTraceString(new Throwable());
    }

    /**
     * Reverse of getLogLevel for the six mask constants; N and any unknown value give 0, which is
     * not an Android priority.
     */
    public static int getAndroidLogLevel(byte nLevel){
        switch (nLevel) {
        case DEBUG_LEVEL_N:
            return 0;
        case DEBUG_LEVEL_E:
            return android.util.Log.ERROR;
        case DEBUG_LEVEL_W:
            return android.util.Log.WARN;
        case DEBUG_LEVEL_I:
            return android.util.Log.INFO;
        case DEBUG_LEVEL_D:
            return android.util.Log.DEBUG;
        case DEBUG_LEVEL_V:
            return Log.VERBOSE;
        }
        return 0;
    }

    /**
     * Converts an Android priority into the mask covering it and everything more severe, e.g.
     * Log.INFO gives 0x07; unlisted numbers, Log.ASSERT among them, give DEBUG_LEVEL_N.
     */
    public static byte getLogLevel(int nLevel) {
        switch (nLevel) {
            case Log.ERROR:
                return DEBUG_LEVEL_E;
            case Log.WARN:
                return DEBUG_LEVEL_W;
            case Log.INFO:
                return DEBUG_LEVEL_I;
            case Log.DEBUG:
                return DEBUG_LEVEL_D;
            case Log.VERBOSE:
                return DEBUG_LEVEL_V;
        }
        return DEBUG_LEVEL_N;
    }

    /**
     * Receives the LOG* bit, or the mask given to log(), and the prefixed tag joined directly to
     * the message.
     */
    public interface LogClient {
        public void Log(byte nLevel, String strMsg);
    }
}

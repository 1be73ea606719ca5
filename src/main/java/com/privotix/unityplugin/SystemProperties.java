package com.privotix.unityplugin;

public class SystemProperties {
    private static final String TAG = "SystemProperties";
    /**
     * Resolved once when the class loads. If the lookup fails this stays null, and every getter
     * then fails inside its try and returns the default.
     */
    private static final Class<?> SP = getSystemPropertiesClass();

    /**
     * Get the value for given key.
     * @return an empty string if the key isn't found
     */
    public static String get(String key) {
        return get(key, "");
    }

    /**
     * Get the value for given key.
     * @return if the key isn't found returns @p def
     */
    public static String get(String key, String def) {
        try {
            // The class is not in the public SDK, so it is reached by reflection. Any failure,
            // including a null SP or a missing method, returns def rather than throwing.
            return (String) SP.getMethod("get", String.class, String.class).invoke(null, key, def);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "get, Throwable: " + e.toString());
            }
            return def;
        }
    }

    /**
     * Get the value for given key and returns the value as an @p int.
     * @return if the key isn't found or cannot be parsed, @p def is returned.
     */
    public static int getInt(String key, int def) {
        try {
            // The boxed result is unboxed here. A failed lookup, call or cast falls to the catch
            // and yields def.
            return (Integer) SP.getMethod("getInt", String.class, int.class).invoke(null, key, def);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "getInt, Throwable: " + e.toString());
            }
            return def;
        }
    }

    /**
     * Get the value for given key and returns the value as a @p long.
     * @return if the key isn't found or cannot be parsed, @p def is returned.
     */
    public static long getLong(String key, long def) {
        try {
            return (Long) SP.getMethod("getLong", String.class, long.class).invoke(null, key, def);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "getLong, Throwable: " + e.toString());
            }
            return def;
        }
    }

    /**
     * Get the value for given key and returns the value as a @p bool.
     * @return if the key isn't found or cannot be parsed, @p def is returned.
     */
    public static boolean getBoolean(String key, boolean def) {
        try {
            return (Boolean) SP.getMethod("getBoolean", String.class, boolean.class).invoke(null, key, def);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "getBoolean, Throwable: " + e.toString());
            }
            return def;
        }
    }

    /**
     * Returns null instead of throwing, so that loading this class never fails.
     */
    private static Class<?> getSystemPropertiesClass() {
        try {
            return Class.forName("android.os.SystemProperties");
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "getSystemPropertiesClass, Throwable: " + e.toString());
            }
            return null;
        }
    }
}

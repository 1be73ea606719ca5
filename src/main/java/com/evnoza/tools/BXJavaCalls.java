package com.evnoza.tools;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflective calls to members that the SDK cannot link against, such as hidden platform classes.
 */
public class BXJavaCalls {
    private static final String TAG = "BXJavaCalls";

    /**
     * Calls the static method of that name whose parameters take the arguments (a primitive
     * parameter takes its boxed value). Returns its result, or null when the class or method is
     * missing or the call throws, which is only logged.
     */
    public static Object callStaticMethod(String className, String methodName, Object... args) {
        try {
            for (Method method : Class.forName(className).getDeclaredMethods()) {
                if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                        && accepts(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
            BXLogUtils.w(TAG, "no " + className + "." + methodName + " for these arguments");
        } catch (Throwable t) {
            BXLogUtils.w(TAG, "callStaticMethod " + className + "." + methodName, t);
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i].isPrimitive() ? boxed(types[i]) : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == short.class) return Short.class;
        return Character.class;
    }
}

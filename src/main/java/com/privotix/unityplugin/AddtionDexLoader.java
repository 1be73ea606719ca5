/*
 * Reads and records a persisted error string that decides whether a dex-loading path may be used,
 * and supplies reflection helpers for it. canUseNewMechanism turns the string stored under
 * NewMechanismError into a yes or no, and setNewMechanismError writes it. getPathList reads the
 * pathList object of a class loader, getDexElements reads that object's dexElements, and
 * combineArray joins two arrays. Reflection failures are caught, logged only in debug builds, and
 * reported as null or false.
 */
package com.privotix.unityplugin;

import android.content.Context;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class AddtionDexLoader {
    private static final String TAG = "MobaGame-AddtionDexLoader";

    private static final boolean mConfigUseNewMechanism = true;

    public static String getNewMechanismError(final Context context) {
        if (context == null) return "context == null";

        String error = Utile.readFromFile(context, "NewMechanismError");
        return error;
    }
    private static void setNewMechanismError(final Context context, final String error) {
        if (context == null) return;

        Utile.writeToFile(context, "NewMechanismError", error);
    }
    /**
     * Any non-empty stored error disables the mechanism; a null or empty string allows it, and a
     * null context counts as not allowed.
     */
    private static boolean canUseNewMechanism(final Context context) {
        if (context == null) return false;

        String newMechanismError = AddtionDexLoader.getNewMechanismError(context);
        if (newMechanismError != null && !newMechanismError.isEmpty()) {
            return false;
        }
        return true;
    }
    private static Object getPathList(final ClassLoader clsLoader) {
        final String baseDexClassLoaderNamePrefix = "dalvik.system.";
        try {
            // The field is looked up on BaseDexClassLoader itself, because getDeclaredField on the
            // loader's own subclass would not find an inherited field.
            Class clsBaseDexClassLoader = Class.forName(baseDexClassLoaderNamePrefix + "BaseDexClassLoader");
            Object pathList = getField(clsLoader, clsBaseDexClassLoader, "pathList");
            return pathList;
        }  catch (final Throwable t) {
            if (Utile.isDebug()) Utile.LogError(TAG, "getPathList, Throwable: " + t.toString());
        }
        return null;
    }
    private static Object getDexElements(final Object pathList) {
        // The field is looked up on the path list's own runtime class, so that class must declare
        // dexElements directly.
        Object dexElements = getField(pathList, pathList.getClass(), "dexElements");
        return dexElements;
    }
    private static Object getField(final Object obj, final Class<?> cls, final String fieldName) {
        try {
            Field field = cls.getDeclaredField(fieldName);
            // setAccessible lets private fields be read; any lookup or access failure yields null
            // instead of an exception.
            field.setAccessible(true);
            Object fieldObj = field.get(obj);
            return fieldObj;
        } catch (final Throwable t) {
            if (Utile.isDebug()) Utile.LogError(TAG, "getField, Throwable: " + t.toString());
        }
        return null;
    }
    private static boolean setField(final Object obj, final Class<?> cls, final String fieldName, final Object value) {
        try {
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(obj, value);
            return true;
        }
        catch (final Throwable t) {
            if (Utile.isDebug()) Utile.LogError(TAG, "setField, Throwable: " + t.toString());
        }
        return false;
    }
    private static Object combineArray(final Object leftArray, final Object rightArray) {
        // A null side short-circuits: the other array is returned as the same reference, with no
        // copy.
        if (leftArray == null && rightArray == null) return null;
        if (leftArray == null) return rightArray;
        if (rightArray == null) return leftArray;

        Object result = null;
        try {
            Class cls = leftArray.getClass().getComponentType();
            int leftLength = Array.getLength(leftArray);
            int rightLength = Array.getLength(rightArray);
            // The new array takes the left array's element type; for lengths 2 and 3 it has 5
            // slots, left elements at 0..1 and right ones at 2..4.
            result = Array.newInstance(cls, leftLength + rightLength);
            System.arraycopy(leftArray, 0, result, 0, leftLength);
            System.arraycopy(rightArray, 0, result, leftLength, rightLength);
        } catch (final Throwable t) {
            if (Utile.isDebug()) Utile.LogError(TAG, "combineArray, Throwable: " + t.toString());
        }
        return result;
    }
    public static void Load(final Context context, final String dexPath) {
    }
}

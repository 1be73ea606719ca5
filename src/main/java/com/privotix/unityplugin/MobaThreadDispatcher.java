/*
 * Dynamic-proxy InvocationHandler that forwards each interface call to target. When handler is
 * null the call runs at once on the caller's thread; otherwise it is posted to handler and runs
 * later. NewProxyInstance builds the proxy for a single interface.
 */
package com.privotix.unityplugin;

import android.os.Handler;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MobaThreadDispatcher implements
		InvocationHandler {
    private final static String TAG = "MobaThreadDispatcher";

	private Object target;
    private Handler handler;

    public MobaThreadDispatcher(Handler handler, Object target) {
		super();
		this.target = target;
        this.handler = handler;
	}	
	
	@Override
	public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
        final boolean logEnable = Utile.isDebug();
        // Without a handler the call is synchronous and returns the target's result. Any
        // Throwable, including the InvocationTargetException that wraps the target's own
        // exception, is logged in debug and turns into null (or zero/false for a primitive return
        // type).
        if(handler == null) {
            try {
                if (logEnable) {
                    Log.d(TAG, "invoke, method:" + method.getName() + " start");
                }
                Object result = method.invoke(target, args);
                if (logEnable) {
                    Log.d(TAG, "invoke, method:" + method.getName() + " end");
                }
                return result;
            } catch (Throwable t) {
                if (logEnable) {
                    Log.d(TAG, "invoke, Exception:" + t);
                }
                return defaultValue(method.getReturnType());
            }
        } else {
            // With a handler the call runs later on the handler's thread, so the caller always
            // gets null (or zero/false for a primitive return type) and never sees the result or
            // any exception. The same args array is read only when the runnable runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (logEnable) {
                            Log.d(TAG, "invoke, method:" + method.getName() + " start.");
                        }
                        method.invoke(target, args);
                        if (logEnable) {
                            Log.d(TAG, "invoke, method:" + method.getName() + " end.");
                        }
                    } catch (Throwable t) {
                        if (logEnable) {
                            Log.d(TAG, "invoke, Exception:" + t);
                        }
                    }
                }
            });
            return defaultValue(method.getReturnType());
        }
	}

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return Boolean.FALSE;
        if (type == char.class) return Character.valueOf('\0');
        if (type == byte.class) return Byte.valueOf((byte) 0);
        if (type == short.class) return Short.valueOf((short) 0);
        if (type == int.class) return Integer.valueOf(0);
        if (type == long.class) return Long.valueOf(0L);
        if (type == float.class) return Float.valueOf(0f);
        if (type == double.class) return Double.valueOf(0d);
        return null;
    }

    /**
     * Proxy.newProxyInstance accepts only interfaces, so clz must be one, and on any failure this
     * method returns null. For example, NewProxyInstance(Runnable.class, h, r) returns an object
     * whose run() posts r.run() to h.
     */
    public static Object NewProxyInstance(Class<?> clz, Handler handler, Object target) {
        Object obj = null;

        try {
            InvocationHandler handler1 = new MobaThreadDispatcher(handler, target);
            obj = Proxy.newProxyInstance(
                    MobaThreadDispatcher.class.getClassLoader(),
                    new Class[] {clz},
                    handler1);
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.e(TAG, "newProxyInstance, Exception:" + t);
            }
        }

        return obj;
    }
}

/*
 * Static entry point keeping at most one TracRoute. TraceStop cancels it and clears the reference.
 */
package com.privotix.unityplugin.traceroute;

public class TraceRouteMgr {
	private static boolean sDebug = false;
	private static TracRoute trac = null;

	public static void SetDebug(boolean aDebug) {
		sDebug = aDebug;
		if (trac == null) {
			return;
		}
		
		trac.setDebug(sDebug);
	}

	/**
	 * Ignored while a TracRoute exists, even after its trace has ended, until TraceStop clears it.
	 */
	public static void TraceRt(String url, int ttl, String unityMessageObj) {
		if (trac == null) {
			trac = new TracRoute();
		} else {
			return;
		}
		trac.setDebug(sDebug);
		trac.UnityMessageObj = unityMessageObj;
		trac.StartTrac(url, ttl);
	}

	public static void TraceStop(boolean mayInterruptIfRunning) {
		if (trac != null) {
			trac.StopTrac(mayInterruptIfRunning);
			trac = null;
		}
	}
}

/*
 * Supplies the crash name, reason and stack that `CrashService` packs into JSON.
 */
package com.bytedance.ttgame.module.crash;

public interface IScriptCallback {
	String getCrashName();
	String getCrashReason();
	String getCrashStack();
}

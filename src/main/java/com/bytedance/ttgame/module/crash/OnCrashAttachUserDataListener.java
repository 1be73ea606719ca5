package com.bytedance.ttgame.module.crash;

import com.bytedance.crash.CrashType;

import java.util.Map;

/**
 * Supplied to addUserDataWhenCrash. The returned map becomes the extra crash data for that type.
 */
public interface OnCrashAttachUserDataListener {

	/**
	 * crash时候的附加信息回调
	 *
	 * @param type crash的类型
	 * @return 自定义的参数
	 */
	Map<String, String> getAttachUserData(CrashType type);
}
